/*
 * Reuses the registration password layout as a single-field set-password page: it hides the
 * auto-generate button and relabels the confirm button and the prompt. A tap on the eye icon flips
 * mShowPassword and reapplies it to the field and icon. A tap on confirm validates the text, first
 * for emptiness and then against SysHelper's pattern, and only a valid value is passed on.
 */
package com.xiaomi.passport.v2.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.PassportGroupEditText;
import com.xiaomi.passport.utils.SysHelper;

/**
 * This class shows a setting-password page and hands the entered password to the hosting activity.
 */
public class SetPasswordFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SetPasswordFragment";

    /**
     * The flag starts false, so the password is hidden until the icon is tapped.
     */
    private boolean mShowPassword = false;
    private PassportGroupEditText mPasswordView;
    private ImageView mShowPwdImageView;

    public SetPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.passport_account_set_password_title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.passport_input_reg_password, container, false);
        Button autoGeneratePasswordBtn = (Button) rootView.findViewById(R.id.btn_auto_generate_password);
        autoGeneratePasswordBtn.setVisibility(View.GONE);

        Button setPasswordBtn = (Button) rootView.findViewById(R.id.btn_password_confirm);
        setPasswordBtn.setText(R.string.passport_set);
        setPasswordBtn.setOnClickListener(this);

        TextView promptView = (TextView) rootView.findViewById(R.id.ev_phone_notice);
        promptView.setText(R.string.passport_account_set_password_prompt);

        mPasswordView = (PassportGroupEditText) rootView.findViewById(R.id.et_account_password);
        mPasswordView.setStyle(PassportGroupEditText.Style.SingleItem);
        mShowPwdImageView = (ImageView) rootView.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Applied once at creation so the field and icon match the initial hidden state before any
        // click.
        refreshShowPwdState();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_password_confirm) {
            setPassword();
        } else if (id == R.id.show_password_img) {
            mShowPassword = !mShowPassword;
            refreshShowPwdState();
        }
    }

    private void refreshShowPwdState() {
        SysHelper.updateShowPasswordState(mPasswordView, mShowPwdImageView, mShowPassword, getResources());
    }

    /**
     * This returns null when the text is empty or fails the pattern check, after setting the
     * matching error on the field. Otherwise it returns the text unchanged.
     */
    private String getPassword() {
        String password = mPasswordView.getText().toString();

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.passport_error_empty_pwd));
            password = null;
        } else if (!SysHelper.checkPasswordPattern(password)) {
            mPasswordView.setError(getString(R.string.passport_error_illegal_pwd));
            password = null;
        }
        return password;
    }

    private void setPassword() {
        String password = getPassword();
        // A null from getPassword counts as empty here, so a failed check sends nothing and leaves
        // the error shown.
        if (!TextUtils.isEmpty(password)) {
            // The hosting activity must implement SetPasswordInterface, or this cast throws
            // ClassCastException. The confirmed password is passed as null because the page has a
            // single field.
            SetPasswordInterface setPasswordInterface = (SetPasswordInterface) getActivity();
            setPasswordInterface.onSetPassword(password, null);
        }
    }

    /**
     * The host activity implements this callback to receive a password that passed validation. The
     * second parameter is always null from this fragment.
     */
    public interface SetPasswordInterface {
        void onSetPassword(String password, String confirmedPassword);
    }

}
