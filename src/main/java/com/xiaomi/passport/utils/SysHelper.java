package com.xiaomi.passport.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Helpers shared by the account screens.
 */
public class SysHelper {

    /** Shows the fragment in place of the activity's content. */
    public static void replaceToFragment(Activity activity, Fragment fragment, boolean addToBackStack) {
        replaceToFragment(activity, fragment, addToBackStack, android.R.id.content);
    }

    public static void replaceToFragment(Activity activity, Fragment fragment, boolean addToBackStack,
            int containerViewId) {
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction()
                .replace(containerViewId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Shows or hides the password in the box; the image shows the state. */
    public static void updateShowPasswordState(EditText passwordView, ImageView imageView, boolean showPassword,
            Resources res) {
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | (showPassword
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        passwordView.setSelection(passwordView.getText().length());
        imageView.setImageDrawable(res.getDrawable(showPassword ? android.R.drawable.ic_menu_view
                : android.R.drawable.ic_secure, null));
    }

    /** A password has 8 to 16 visible ASCII characters, at least one letter and one digit among them. */
    public static boolean checkPasswordPattern(String password) {
        return password.matches("(?=.*[A-Za-z])(?=.*\\d)[\\x21-\\x7e]{8,16}");
    }

    /** Shows or hides the soft keyboard for the box. */
    public static void displaySoftInputIfNeed(Context context, EditText editText, boolean show) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
