package com.xiaomi.phonenum;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.utils.CancellationSignal;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.phonenum.utils.PhoneUtil;
import com.xiaomi.simactivate.service.IPhoneNumService;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Keeper that asks a bound system service for numbers. Every lookup and invalidate call waits
 * until that service has connected at least once, or its binding has failed.
 */
public class MiuiPhoneNumKeeper extends PhoneNumKeeper {
    public static final String TAG = "MiuiPhoneNumKeeper";
    private Logger logger = LoggerManager.getLogger();
    private IPhoneNumService mService;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private Context mContext;
    private String mAppId;
    private ServiceConnection mServiceConnection;
    /**
     * Released on the first connection, a failed bind or dispose. checkSetUp waits on it, so a
     * call made before setUp completes blocks instead of failing.
     */
    private CountDownLatch setUpLatch = new CountDownLatch(1);

    MiuiPhoneNumKeeper(Context context, String appId, PhoneUtil phoneUtil) {
        super(phoneUtil);
        this.mContext = context.getApplicationContext();
        this.mAppId = appId;
    }

    @Override
    public void setUp(SetupFinishedListener listener) {
        // Once connected, a repeat setUp reports success at once and does not bind again.
        if (this.mSetupDone) {
            listener.onSetupFinished(Error.NONE);
        } else {
            Intent intent = new Intent("com.xiaomi.simactivate.service.ACTION_BIND_SYSTEM_PHONE_SERVICE");
            intent.setPackage("com.xiaomi.simactivate.service");
            // mService and mSetupDone are written before the latch is released, so a caller woken
            // in checkSetUp sees both set.
            this.mServiceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MiuiPhoneNumKeeper.this.mService = IPhoneNumService.Stub.asInterface(service);
                    MiuiPhoneNumKeeper.this.mSetupDone = true;
                    MiuiPhoneNumKeeper.this.setUpLatch.countDown();
                    listener.onSetupFinished(Error.NONE);
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // BIND_AUTO_CREATE starts the service if it is not running.
            boolean connected = this.mContext.bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
            // On success the listener is called later, from onServiceConnected. On failure it is
            // called here and the latch is released, so waiting calls fail instead of hanging.
            if (!connected) {
                this.setUpLatch.countDown();
                listener.onSetupFinished(Error.UNKNOW);
            }
        }

    }

    @Override
    public PhoneNum blockObtainPhoneNum(int slotId, boolean needVerify, CancellationSignal signal) throws IOException {
        this.checkSetUp();

        try {
            Bundle bundle = this.mService.blockObtainPhoneNum(1, this.mAppId, slotId, needVerify);
            return new PhoneNum.Builder().bundle(bundle).build();
        } catch (RemoteException e) {
            // A binder failure becomes an error result instead of an exception.
            return Error.UNKNOW.result();
        }
    }

    @Override
    public boolean invalidatePhoneNum(int slotId) {
        this.checkSetUp();

        try {
            return this.mService.invalidatePhoneNum(1, this.mAppId, slotId);
        } catch (RemoteException e) {
            this.logger.e(TAG, "invalidatePhoneNum", e);
            return false;
        }
    }

    @Override
    public boolean invalidateVerifiedToken(int slotId) {
        this.checkSetUp();

        try {
            return this.mService.invalidateVerifiedToken(1, this.mAppId, slotId);
        } catch (RemoteException e) {
            this.logger.e(TAG, "invalidateVerifiedToken", e);
            return false;
        }
    }

    private void waitSetUp() throws InterruptedException {
        this.setUpLatch.await();
    }

    /**
     * Waits for the first connection or a failed bind, then throws IllegalStateException if setup
     * is unset, the keeper was disposed or no service is held.
     */
    private void checkSetUp() {
        try {
            this.waitSetUp();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!this.mSetupDone || this.mDisposed || this.mService == null) {
            throw new IllegalStateException("MpHelper is not setup.");
        }
    }

    @Override
    public void dispose() {
        // The latch is released, so waiting and later calls reach checkSetUp's test; mDisposed
        // stays true afterwards, so it rejects this instance.
        this.setUpLatch.countDown();
        this.mSetupDone = false;
        // Unbinds only while a connection and context are still held, so a second dispose leaves
        // the service alone.
        if (this.mServiceConnection != null && this.mContext != null) {
            this.mContext.unbindService(this.mServiceConnection);
        }

        this.mDisposed = true;
        this.mContext = null;
        this.mServiceConnection = null;
        this.mService = null;
    }
}
