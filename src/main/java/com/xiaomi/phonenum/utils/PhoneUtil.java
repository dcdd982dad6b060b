/*
 * Device abstraction the obtainers use to check permissions, query SIM slots and networks, and
 * send or receive SMS, with slot-specific methods taking a slotId. Receiving is bracketed:
 * startReciveSms returns an SmsWaiter whose waitSms blocks for the next message, and stopReciveSms
 * releases it. The blocking waits declare InterruptedException and report expiry through
 * TimeoutException or a false result.
 */
package com.xiaomi.phonenum.utils;

import android.app.PendingIntent;
import android.net.Network;
import android.support.annotation.NonNull;

import com.xiaomi.phonenum.bean.Sim;

import java.util.concurrent.TimeoutException;

public interface PhoneUtil {
    boolean checkPermission(@NonNull String permission);

    Sim getSim(int slotId);

    int getPhoneCount();

    boolean isSimStateReady(int slotId);

    int getPhoneType(int slotId);

    String getNetworkMccMnc(int slotId);

    boolean waitForService(int slotId, long timeout) throws InterruptedException;

    boolean getDataEnabled(int slotId);

    boolean isNetWorkTypeMobile();

    Network waitForCellular(int slotId, long timeout) throws InterruptedException, TimeoutException;

    boolean isNetworkRoaming(int slotId);

    SmsWaiter startReciveSms();

    void stopReciveSms(SmsWaiter waiter);

    interface SmsWaiter {
        /**
         * SmsReceiveObtainer passes the milliseconds left in its overall budget, which may be 0.
         */
        String waitSms(long timeout) throws InterruptedException, TimeoutException;
    }

    void sendSms(int slotId, String number, String text, PendingIntent sentIntent) throws InterruptedException;

    /**
     * SmsObtainer treats only true as sent, and it treats false, a timeout or an interruption all
     * as a failed send.
     */
    boolean sendSmsAndWait(int slotId, String number, String text, long timeout) throws TimeoutException, InterruptedException;

    String getImei();
}
