/*
 * Sets an agreement check box's text to the login or registration license string and attaches the
 * caller's change listener. Both public entry points share one private init.
 */
package com.xiaomi.passport.v2.utils;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.xiaomi.passport.R;

/**
 * Sets up the user-agreement check box of the login and registration screens.
 */
public class UserLicenseUtils {

    public void initLoginCheckBox(Activity activity, CheckBox checkBox,
            CompoundButton.OnCheckedChangeListener listener) {
        init(checkBox, R.string.passport_license_login, listener);
    }

    public void initRegisterCheckBox(Activity activity, CheckBox checkBox,
            CompoundButton.OnCheckedChangeListener listener) {
        init(checkBox, R.string.passport_license_register, listener);
    }

    /**
     * setOnCheckedChangeListener keeps one listener, so this replaces any listener set on the box
     * before.
     */
    private void init(CheckBox checkBox, int textId, CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setText(textId);
        checkBox.setOnCheckedChangeListener(listener);
    }
}
