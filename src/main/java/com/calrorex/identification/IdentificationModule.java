/*
 * Runs a liveness capture from JavaScript and settles one promise with its result. startMegLive
 * registers an activity-result listener, takes a license from the network, saves the screen
 * brightness and raises it to full, and then starts the liveness activity for a result. When that
 * activity returns, the listener restores the brightness, decodes the result extras and resolves a
 * map of saved image paths. On a cancel it rejects instead. The listener removes itself after
 * settling, and a launch failure also removes it after rejecting.
 */
package com.calrorex.identification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.megvii.licensemanager.Manager;
import com.megvii.livenessdetection.LivenessLicenseManager;
import com.megvii.livenesslib.LivenessActivity;
import com.megvii.livenesslib.util.ConUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge module exposed to JS as "Identification". It launches the liveness screen and settles one
 * promise with the outcome. mLivenessPromise holds a single pending promise, so only one capture can
 * be in flight at a time.
 */
public class IdentificationModule extends ReactContextBaseJavaModule {
    private Promise mLivenessPromise;
    /**
     * Static, so it keeps the brightness from the last saved reading. If getInt fails, the
     * previous saved value (50 before any read) is the one restored later.
     */
    private static int screenBrightness = 50;
    private static ReactApplicationContext mReactApplicationContext;
    /**
     * These strings are the codes passed as the first argument to reject, for JavaScript to match
     * on.
     */
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_PICKER_CANCELLED = "E_PICKER_CANCELLED";
    private static final String E_FAILED_TO_SHOW_PICKER = "E_FAILED_TO_SHOW_PICKER";
    private static final String E_NO_IMAGE_DATA_FOUND = "E_NO_IMAGE_DATA_FOUND";
    private static final int IMAGE_PICKER_REQUEST = 467081;
    /**
     * The request code passed with startActivityForResult when opening the liveness screen.
     */
    private static final int PAGE_INTO_LIVENESS = 100;

    public IdentificationModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        return "Identification";
    }

    @ReactMethod
    public void startMegLive(Promise promise) {
        // The listener is registered before the launch so the result of the liveness activity
        // reaches it.
        mReactApplicationContext.addActivityEventListener(mActivityEventListener);
        enterNextPage(promise);
    }

    /**
     * 进入活体界面
     */
    private void enterNextPage(Promise promise) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        // Store the promise to resolve/reject when the liveness screen returns
        mLivenessPromise = promise;

        try {
            // The license is fetched for this device's UUID before the activity starts. If any
            // step throws, control goes to the outer catch and the promise is rejected.
            String uuid = ConUtil.getUUIDString(currentActivity);
            Manager manager = new Manager(currentActivity);
            LivenessLicenseManager livenessLicenseManager = new LivenessLicenseManager(currentActivity);
            manager.registerLicenseManager(livenessLicenseManager);
            manager.takeLicenseFromNetwork(uuid);
            //need to turn up the brightness,
            try {
                // The current level is saved first so it can be put back. 255 is the top of the
                // 0–255 brightness range.
                screenBrightness = android.provider.Settings.System.getInt(currentActivity.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                // A refused write is swallowed by the inner catch, so the capture still starts at
                // the old brightness.
                android.provider.Settings.System.putInt(currentActivity.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
            } catch (Exception localException) {
            }

            Intent intent = new Intent(currentActivity, LivenessActivity.class);
            currentActivity.startActivityForResult(intent, PAGE_INTO_LIVENESS);

        } catch (Exception e) {
            //return the brightness, as the listener does: a failed write is ignored.
            try {
                android.provider.Settings.System.putInt(currentActivity.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
            } catch (Exception localException) {
            }
            // Clearing the field after rejecting stops the listener from settling this promise a
            // second time.
            mLivenessPromise.reject(E_FAILED_TO_SHOW_PICKER, e);
            mLivenessPromise = null;
            Log.d("Error", "======55555=======");
            Log.e("Error", "an error occured when collect crash info", e);

            mReactApplicationContext.removeActivityEventListener(mActivityEventListener);
        }

    }

    private void checkID(int id) {
        // These branches compare against string resource ids and have empty bodies, so the method
        // has no effect.
        if (id == R.string.verify_success) {

        } else if (id == R.string.liveness_detection_failed_not_video) {

        } else if (id == R.string.liveness_detection_failed_timeout) {

        } else if (id == R.string.liveness_detection_failed) {

        }
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            //return the brightness,
            try {
                // Brightness is restored before anything else, for every result code, even when no
                // promise is pending.
                android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
            } catch (Exception e) {
            }

            WritableMap resultMap = new WritableNativeMap();

            if (mLivenessPromise != null) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled screen is the one outcome that rejects. Every other outcome
                    // below resolves, possibly with an empty map.
                    mLivenessPromise.reject(E_PICKER_CANCELLED, "Image picker was cancelled");
                } else if (resultCode == Activity.RESULT_OK) {

                    Bundle bundle = data.getExtras();
                    //Interface return information
                    String result = bundle.getString("result");
                    boolean isSuccess = false;

                    try {
                        JSONObject obj = new JSONObject(result);
                        String resultMessage = obj.getString("result");
                        if (!"".equals(resultMessage) && resultMessage.contains("验证成功")) {
                            isSuccess = true;
                        }
                        Log.e("ERROR", obj.toString());

                        if (!isSuccess) {
                            // A failed verification resolves an empty map rather than rejecting,
                            // so JavaScript must test for the path keys.
                            mLivenessPromise.resolve(resultMap);
                            mReactApplicationContext.removeActivityEventListener(mActivityEventListener);
                            return;
                        }

                        //The silent test to get the data best environmental, action produced at each stage of the picture
                        //silent detection
                        String delta = bundle.getString("delta");
                        //picture
                        Map<String, byte[]> images = (Map<String, byte[]>) bundle.getSerializable("images");
                        byte[] image_best = images.get("image_best");
                        byte[] image_env = images.get("image_env");
                        byte[] image_action1 = images.get("image_action1");

                        // Only the first action image is tested. When it is non-empty, all three
                        // images are saved as JPG files, and the map resolves with "bestPath",
                        // "envPath", "imageAction1Path" and "delta".
                        if (null != image_action1 && image_action1.length > 0) {
                            String bestPath = ConUtil.saveJPGFile(activity, image_best, "image_best");
                            String envPath = ConUtil.saveJPGFile(activity, image_env, "image_env");
                            String imageAction1Path = ConUtil.saveJPGFile(activity, image_action1, "image_action1");

                            resultMap.putString("bestPath", bestPath);
                            resultMap.putString("envPath", envPath);
                            resultMap.putString("imageAction1Path", imageAction1Path);
                            resultMap.putString("delta", delta);
                            mLivenessPromise.resolve(resultMap);
                        } else {
                            mLivenessPromise.resolve(resultMap);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparsable result string resolves an empty map, the same as a failed
                        // verification.
                        mLivenessPromise.resolve(resultMap);
                    }

                } else {
                    // Any result code other than OK or CANCELED also resolves an empty map.
                    mLivenessPromise.resolve(resultMap);
                }
            }
            // The listener is removed after each result so later activity results are not handled
            // here.
            mReactApplicationContext.removeActivityEventListener(mActivityEventListener);
        }

    };
}
