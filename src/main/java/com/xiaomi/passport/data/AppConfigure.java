package com.xiaomi.passport.data;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.utils.AccountLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * What the sign-in service configures for the account screens: per configure id, whether its view
 * is displayed ("display") and its text ("text"). What is not configured keeps the screen's
 * default.
 */
public class AppConfigure {
    private static final String TAG = "AppConfigure";

    public enum ConfigureId {
        REGISTER_PROMPT,
        REGISTER_SMS_ALERT,
        UP_LINK_REGISTER_BUTTON,
        UP_LINK_SLOT1_REGISTER_BUTTON,
        UP_LINK_SLOT2_REGISTER_BUTTON,
        DOWN_LINK_REGISTER_BUTTON,
        /** Whether a registration asks for a password. */
        REGISTER_PASSWORD
    }

    private static JSONObject sConfigure;

    /** Takes the configuration that the sign-in service serves now; on failure none. */
    public static synchronized void update() {
        try {
            sConfigure = new JSONObject(XMPassport.getAppConfigure());
        } catch (IOException | JSONException e) {
            AccountLog.w(TAG, e);
            sConfigure = new JSONObject();
        }
    }

    public static boolean getDisplay(ConfigureId id, boolean defaultDisplay) {
        JSONObject configure = get(id);
        return configure == null ? defaultDisplay : configure.optBoolean("display", defaultDisplay);
    }

    /** The configured text, or null. */
    public static String getText(ConfigureId id) {
        JSONObject configure = get(id);
        return configure == null ? null : configure.optString("text", null);
    }

    private static synchronized JSONObject get(ConfigureId id) {
        if (sConfigure == null) {
            update();
        }
        return sConfigure.optJSONObject(id.name());
    }
}
