package com.xiaomi.be.maf;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.xiaomi.passport.interfaces.PassportInterface;

/**
 * The device's SIM cards as the account screens see them: a slot holds a SIM when it has an active
 * subscription; uplink registration needs an inserted SIM.
 */
class SimPassportInterface implements PassportInterface {
    private final Context mContext;

    SimPassportInterface(Context context) {
        mContext = context;
    }

    @Override
    public boolean useUplinkRegister() {
        return getSimCount() > 0;
    }

    @Override
    public int getSimCount() {
        int count = 0;
        for (int slot = 0; slot < getSlotCount(); slot++) {
            if (isSimInserted(slot)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getSlotCount() {
        return mContext.getSystemService(TelephonyManager.class).getPhoneCount();
    }

    @Override
    public boolean isSimInserted(int slotId) {
        return sim(slotId) != null;
    }

    @Override
    public CharSequence getSimOperatorName(int slotId) {
        return sim(slotId).getCarrierName();
    }

    private SubscriptionInfo sim(int slotId) {
        return mContext.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(slotId);
    }
}
