/*
 * Ties this activity to the shared React context: onCreate fetches the context from
 * MainApplication, onResume makes this the modules' current activity, and onActivityResult passes
 * results on to the modules.
 */
package com.xiaomi.be.maf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

/** Hosts the React screens: it is the modules' current activity and passes its results on to them. */
public class MainActivity extends Activity {
    private ReactApplicationContext mReactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application.onCreate runs before any activity is created, so the context already exists
        // here.
        mReactContext = ((MainApplication) getApplication()).getReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so after the user returns from another activity the modules see
        // this one again.
        mReactContext.setCurrentActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mReactContext.onActivityResult(this, requestCode, resultCode, data);
    }
}
