/*
 * Picks a keeper for an app. It builds the service-backed MiuiPhoneNumKeeper when the device
 * resolves a service for the bind action and the permission check passes, and PhoneNumKeeperImpl
 * otherwise.
 */
package com.xiaomi.phonenum;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.xiaomi.phonenum.miui.MiuiReflPhoneUtil;
import com.xiaomi.phonenum.utils.PhoneUtil;
import com.xiaomi.phonenum.utils.PhoneUtilImpl;

import java.util.List;

public class PhoneNumKeeperFactory {

    public PhoneNumKeeper createPhoneNumKeeper(Context context, String appId) {
        Context applicationContext = context.getApplicationContext();
        PhoneUtil phoneUtil;
        // The PhoneUtil receives the context as passed, while both keepers receive the application
        // context.
        if (PhoneUtilImpl.isMIUIRom()) {
            phoneUtil = new MiuiReflPhoneUtil(context);
        } else {
            phoneUtil = new PhoneUtilImpl(context);
        }
        PhoneNumKeeper phoneNumKeeper;
        // Both tests must pass. If either fails, the local keeper is used.
        if (isSupportService(applicationContext) && phoneUtil.checkPermission("com.xiaomi.permission.CLOUD_MANAGER")) {
            phoneNumKeeper = new MiuiPhoneNumKeeper(applicationContext, appId, phoneUtil);
        } else {
            phoneNumKeeper = new PhoneNumKeeperImpl(applicationContext, appId, phoneUtil);
        }
        return phoneNumKeeper;
    }

    /**
     * 当queryIntentServices返回的List长度大于0，表示当前设备存在相关服务。
     */
    private boolean isSupportService(Context context) {
        Intent intent = new Intent("com.xiaomi.simactivate.service.ACTION_BIND_SYSTEM_PHONE_SERVICE");
        PackageManager packageManager = context.getPackageManager();
        // Flags of 0 ask for matching services with no extra filtering.
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
