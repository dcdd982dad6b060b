/*
 * Takes the password for an account being registered for an already proven phone, either typed by
 * the user or generated here, then starts the registration. The phone and its register params come
 * in through newInstance. The confirm button validates the password and passes it, with those
 * params, to BaseFragment.registerByPhone, whose success goes to the host's onLoginSuccess.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.passport.R;
import com.xiaomi.passport.utils.SysHelper;

import java.security.SecureRandom;

/**
 * The password of a new account for a proven phone, typed or made up by the screen; then the
 * registration.
 */
public class InputRegisterPasswordFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "InputRegisterPasswordFragment";
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private String mPhone;
    private PhoneTokenRegisterParams mParams;
    private PassportGroupEditText mPasswordView;
    private ImageView mShowPwdImageView;
    private boolean mShowPassword;

    public static InputRegisterPasswordFragment newInstance(String phone, PhoneTokenRegisterParams params,
            Bundle args, OnLoginInterface onLoginInterface) {
        InputRegisterPasswordFragment fragment = new InputRegisterPasswordFragment();
        // The phone and params are kept in fields, not in args; args carry only the session
        // settings that BaseFragment reads in its onCreate.
        fragment.mPhone = phone;
        fragment.mParams = params;
        fragment.setArguments(args);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.passport_title_reg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_input_reg_password, container, false);
        ((TextView) view.findViewById(R.id.ev_phone_notice)).setText(getString(R.string.passport_reg_password_prompt,
                mPhone));
        mPasswordView = (PassportGroupEditText) view.findViewById(R.id.et_account_password);
        mPasswordView.setStyle(PassportGroupEditText.Style.SingleItem);
        mShowPwdImageView = (ImageView) view.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        view.findViewById(R.id.btn_auto_generate_password).setOnClickListener(this);
        view.findViewById(R.id.btn_password_confirm).setOnClickListener(this);
        // Starts hidden, so mShowPassword and the field agree from the first draw.
        showPassword(false);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.show_password_img) {
            showPassword(!mShowPassword);
        } else if (id == R.id.btn_auto_generate_password) {
            mPasswordView.setText(generatePassword());
            // A generated password is shown in clear, so the user sees what will be registered.
            showPassword(true);
        } else if (id == R.id.btn_password_confirm) {
            String password = mPasswordView.getText().toString();
            // Uses the same checks, in the same order, as the email screen: empty first, then the
            // pattern. A generated password passes both unless it is edited afterwards.
            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.passport_error_empty_pwd));
            } else if (!SysHelper.checkPasswordPattern(password)) {
                mPasswordView.setError(getString(R.string.passport_error_illegal_pwd));
            } else {
                registerByPhone(mParams, password);
            }
        }
    }

    /**
     * Keeps mShowPassword in step with what the field shows; every toggle goes through here.
     */
    private void showPassword(boolean show) {
        mShowPassword = show;
        SysHelper.updateShowPasswordState(mPasswordView, mShowPwdImageView, show, getResources());
    }

    /** A random password of 12 letters and digits that the password rule takes. */
    private static String generatePassword() {
        SecureRandom random = new SecureRandom();
        String password;
        // Draws 12 characters, each chosen uniformly from the 56, and redraws the whole string
        // until checkPasswordPattern accepts it. The loop ends only when a draw passes.
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                builder.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
            }
            password = builder.toString();
        } while (!SysHelper.checkPasswordPattern(password));
        return password;
    }
}
