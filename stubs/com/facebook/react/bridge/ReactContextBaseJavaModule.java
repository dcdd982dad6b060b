// Stand-in for the React Native bridge: base of the modules, bound to the host's context.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactContext.getCurrentActivity();
    }
}
