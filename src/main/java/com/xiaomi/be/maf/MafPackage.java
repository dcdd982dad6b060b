/*
 * The ReactPackage that React asks for the app's three native modules, each given the shared
 * ReactApplicationContext; it adds no view managers. MainApplication.getPackages lists it.
 */
package com.xiaomi.be.maf;

import com.brirotix.PassportModule;
import com.calrorex.identification.IdentificationModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.RNMistatisticsModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's own native modules. */
public class MafPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates new module instances.
        return Arrays.<NativeModule>asList(
                new PassportModule(reactContext),
                new IdentificationModule(reactContext),
                new RNMistatisticsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list because the package supplies no native views.
        return Collections.emptyList();
    }
}
