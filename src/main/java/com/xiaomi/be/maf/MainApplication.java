package com.xiaomi.be.maf;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.xiaomi.passport.PassportExternal;

import java.util.Arrays;
import java.util.List;

import pushservice.PushRegistrar;
import team.fe.utils.RNUtilsPackager;

/**
 * Holds the React context that the native modules share and the packages that create them, gives
 * the account screens the device's SIM state, and registers for push at start.
 */
public class MainApplication extends Application {
    private ReactApplicationContext mReactContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mReactContext = new ReactApplicationContext(this);
        PassportExternal.setPassportInterface(new SimPassportInterface(this));
        reInitPush(this);
    }

    public ReactApplicationContext getReactContext() {
        return mReactContext;
    }

    public List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new RNUtilsPackager(), new MafPackage());
    }

    /** Registers with the push service; the new id reaches MessageReceiver. */
    public static void reInitPush(Context context) {
        PushRegistrar.register(context);
    }
}
