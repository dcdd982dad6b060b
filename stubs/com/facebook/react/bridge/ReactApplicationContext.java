// Stand-in for the React Native bridge: the application's context as the modules see it. It knows the
// host's current activity and passes the host's activity results to the listeners the modules add.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArraySet<ActivityEventListener> mListeners = new CopyOnWriteArraySet<>();
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        mListeners.remove(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
