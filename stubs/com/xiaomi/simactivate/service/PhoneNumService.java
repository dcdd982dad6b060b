// Stand-in for the phone maker's system phone-number service: a bound service whose binder
// obtains, verifies (by the server's SMS) and invalidates SIM numbers for apps, keeping them in
// the number cache. A run or test registers it with Robolectric.
package com.xiaomi.simactivate.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.bean.Sim;
import com.xiaomi.phonenum.db.PhoneNumDBHelper;
import com.xiaomi.phonenum.http.UrlConnHttpFactory;
import com.xiaomi.phonenum.obtain.ObtainHandler;
import com.xiaomi.phonenum.obtain.ObtainerFactoryImpl;
import com.xiaomi.phonenum.utils.PhoneUtil;
import com.xiaomi.phonenum.utils.PhoneUtilImpl;

import java.io.IOException;

public class PhoneNumService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Stub's asInterface takes this object straight from queryLocalInterface, so each call
        // here runs as a plain method call on the caller's own thread and hands back this very
        // Bundle. A service in another process would instead get its calls on a binder thread and
        // return a parcelled copy.
        return new IPhoneNumService.Stub() {
            @Override
            public Bundle blockObtainPhoneNum(int version, String appId, int slotId, boolean needVerify) {
                PhoneUtil phoneUtil = new PhoneUtilImpl(PhoneNumService.this);
                Sim sim = phoneUtil.getSim(slotId);
                PhoneNum phoneNum = sim == null ? null : db().queryPhoneNum(sim.iccid);
                if (phoneNum == null || needVerify && !phoneNum.isVerified) {
                    try {
                        phoneNum = new ObtainHandler(PhoneNumService.this, appId, new ObtainerFactoryImpl(),
                                phoneUtil, new UrlConnHttpFactory(phoneUtil)).obtainPhoneNumber(slotId, needVerify, null);
                    } catch (IOException e) {
                        phoneNum = Error.IO_EXCEPTION.result(e.getMessage());
                    }
                    if (phoneNum.errorCode == Error.NONE.code) {
                        db().updatePhoneNum(phoneNum);
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("errorCode", phoneNum.errorCode);
                bundle.putString("errorMsg", phoneNum.errorMsg);
                bundle.putString("number", phoneNum.number);
                bundle.putString("numberHash", phoneNum.numberHash);
                bundle.putString("iccid", phoneNum.iccid);
                bundle.putString("token", phoneNum.token);
                bundle.putString("copywriter", phoneNum.copywriter);
                bundle.putString("operatorLink", phoneNum.operatorLink);
                bundle.putBoolean("isVerified", phoneNum.isVerified);
                return bundle;
            }

            @Override
            public boolean invalidatePhoneNum(int version, String appId, int slotId) {
                Sim sim = new PhoneUtilImpl(PhoneNumService.this).getSim(slotId);
                return sim != null && db().deletePhoneNum(sim.iccid);
            }

            @Override
            public boolean invalidateVerifiedToken(int version, String appId, int slotId) {
                Sim sim = new PhoneUtilImpl(PhoneNumService.this).getSim(slotId);
                return sim != null && db().invalidateVerifiedToken(sim.iccid);
            }
        };
    }

    private PhoneNumDBHelper db() {
        return PhoneNumDBHelper.getInstance(this);
    }
}
