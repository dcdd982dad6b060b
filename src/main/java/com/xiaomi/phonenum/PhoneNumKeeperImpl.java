/*
 * Keeper that works without the system service. A lookup checks the phone-state permission, then
 * reads the local database keyed by the SIM's ICCID, and only on a miss asks the network through
 * ObtainHandler. Verified lookups return a not-supported error result. The invalidate methods
 * change entries in the same database, and dispose cancels the signals that were handed to network
 * lookups. setUp reports success at once, so calls need no waiting.
 */
package com.xiaomi.phonenum;

import android.content.Context;
import android.support.annotation.NonNull;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.bean.Sim;
import com.xiaomi.phonenum.db.PhoneNumDBHelper;
import com.xiaomi.phonenum.http.HttpFactory;
import com.xiaomi.phonenum.http.UrlConnHttpFactory;
import com.xiaomi.phonenum.obtain.ObtainHandler;
import com.xiaomi.phonenum.obtain.ObtainerFactory;
import com.xiaomi.phonenum.obtain.ObtainerFactoryImpl;
import com.xiaomi.phonenum.utils.CancellationSignal;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.phonenum.utils.PhoneUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneNumKeeperImpl extends PhoneNumKeeper {

    public static final String TAG = "PhoneNumKeeperImpl";
    private static final int VERSION_CODE = 3;
    private Logger logger = LoggerManager.getLogger();
    private Context mContext;
    /**
     * Weak references let the signals of finished lookups be collected. The copy-on-write list
     * lets dispose iterate while lookup threads add entries. Entries are not removed, and cleared
     * ones are skipped.
     */
    private List<WeakReference<CancellationSignal>> mSignals = new CopyOnWriteArrayList<>();
    private String appId;

    public PhoneNumKeeperImpl(Context context, String appId, PhoneUtil phoneUtil) {
        super(phoneUtil);
        mContext = context;
        this.appId = appId;
    }

    @Override
    public void setUp(SetupFinishedListener listener) {
        listener.onSetupFinished(Error.NONE);
    }

    @Override
    public PhoneNum blockObtainPhoneNum(int slotId, boolean needVerify, CancellationSignal signal) throws IOException {
        PhoneNum phoneNum;
        // Checked before needVerify, so a verified lookup without the permission reports the
        // permission error, not NOT_SUPPORT.
        if (!phoneUtil.checkPermission("android.permission.READ_PHONE_STATE")) {
            phoneNum = Error.NO_READ_PHONE_STATE_PERMISSION.result();
        } else if (needVerify) {
            phoneNum = Error.NOT_SUPPORT.result();
        } else {
            //从数据库获取
            phoneNum = null;
            // When getSim returns null the database is skipped and the number is requested from
            // the network.
            Sim sim = phoneUtil.getSim(slotId);

            if (sim != null) {
                phoneNum = queryPhoneNum(sim.iccid);
            }
            if (phoneNum == null) {
                // 向线上请求。

                if (signal != null) {
                    // Signals are registered only on the network path, so dispose can cancel only
                    // network lookups.
                    mSignals.add(new WeakReference<>(signal));
                }

                // Fresh HTTP, obtainer and handler objects are built for each network lookup.
                // Nothing is shared between calls.
                HttpFactory httpFactory = new UrlConnHttpFactory(phoneUtil);
                ObtainerFactory obtainerFactory = new ObtainerFactoryImpl();
                ObtainHandler obtainHandler = new ObtainHandler(mContext, appId, obtainerFactory, phoneUtil,
                        httpFactory);
                // false is passed for verification because needVerify true has already returned an
                // error above.
                phoneNum = obtainHandler.obtainPhoneNumber(slotId, false, signal);
            }
        }
        return phoneNum;
    }

    @Override
    public boolean invalidatePhoneNum(int slotId) {
        Sim sim = phoneUtil.getSim(slotId);
        // Short-circuits: with no SIM it returns false without touching the database.
        return sim != null && PhoneNumDBHelper.getInstance(mContext).deletePhoneNum(sim.iccid);
    }

    @Override
    public boolean invalidateVerifiedToken(int slotId) {
        Sim sim = phoneUtil.getSim(slotId);
        return sim != null && PhoneNumDBHelper.getInstance(mContext).invalidateVerifiedToken(sim.iccid);
    }

    @Override
    public void dispose() {
        // Only live, not yet cancelled signals are cancelled. Futures held by the base class are
        // left as they are.
        for (WeakReference<CancellationSignal> reference : mSignals) {
            CancellationSignal signal = reference.get();
            if (signal != null && !signal.isCanceled()) {
                signal.cancel();
            }
        }
    }

    /**
     * Callers pass only the ICCID of a non-null Sim.
     */
    private PhoneNum queryPhoneNum(@NonNull String iccid) {
        return PhoneNumDBHelper.getInstance(mContext).queryPhoneNum(iccid);
    }

}
