/*
 * Provides a React Native module named RNUtils whose promise methods Base64-encode a string and
 * report the system UI mode type, rejecting with the exception message on failure.
 */
package team.fe.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNUtilsModule extends ReactContextBaseJavaModule {

  private ReactApplicationContext _context = null;

  public RNUtilsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    _context = reactContext;
  }

  @Override
  public String getName() {
    return "RNUtils";
  }

  @ReactMethod
  public void Base64Encode(String str, Promise promise) {
    try {
      // Uses the default charset; the DEFAULT flag wraps output every 76 characters and adds a
      // trailing newline, and a null str rejects.
      promise.resolve(Base64.encodeToString(str.getBytes(), Base64.DEFAULT));
    } catch (Exception e) {
      promise.reject(e.getMessage());
    }
  }

  @ReactMethod
  public void getMIUIFontMode(Promise promise) {
    try {
      Configuration config = Resources.getSystem().getConfiguration();
      // Masking drops the night-mode bits and keeps only the type, such as UI_MODE_TYPE_NORMAL.
      int mode = config.uiMode & Configuration.UI_MODE_TYPE_MASK;
      promise.resolve(mode);
    } catch (Exception e) {
      promise.reject(e.getMessage());
    }
  }
}
