/*
 * Exposes a statistics SDK to React Native JavaScript as a bridge module: each @ReactMethod
 * forwards its arguments straight to a static SDK call. Page-timing calls attach the current
 * activity and swallow failures into the debug log. Count, calculate, string-property and HTTP
 * events pass through with no added handling.
 */
package com.reactlibrary;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;

public class RNMistatisticsModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public RNMistatisticsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript reaches the module under this name, e.g. NativeModules.RNMistatistics.
    return "RNMistatistics";
  }

  @ReactMethod
  public void recordPageStart(String pageName) {
    // Any exception from the SDK is logged at debug level with the page name and never reaches the
    // JavaScript caller.
    try {
      MiStatInterface.recordPageStart(getCurrentActivity(), pageName);
    } catch (Exception e) {
      Log.d("MainApplication", pageName + " : " + e.toString());
    }
  }

  @ReactMethod
  public void recordPageEnd(String pageName) {
    try {
      MiStatInterface.recordPageEnd(getCurrentActivity(), pageName);
    } catch (Exception e) {
      Log.d("MainApplication", pageName + " : " + e.toString());
    }
  }

  @ReactMethod
  public void recordCountEvent(String category, String key){
    // Event methods have no try/catch, so SDK exceptions escape the bridge method.
    MiStatInterface.recordCountEvent(category,key);
  }

  @ReactMethod
  public void recordCalculateEvent(String category, String key,int value) {
    MiStatInterface.recordCalculateEvent(category,key,value);
  }

  @ReactMethod
  public void recordStringPropertyEvent(String category, String key, String value ) {
    MiStatInterface.recordStringPropertyEvent(category,key,value);
  }

  @ReactMethod
  public void addHttpEvent(String host, int time, int resultCode, String reason, int stream) {
    // HttpEvent takes stream before resultCode, so the JavaScript argument order differs from the
    // constructor order.
    URLStatsRecorder.addHttpEvent(new HttpEvent(host, time,stream, resultCode, reason));
  }
}
