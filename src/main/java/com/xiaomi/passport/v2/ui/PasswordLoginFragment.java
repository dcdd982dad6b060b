/*
 * Builds the password login screen on top of the base login fragment by inflating a layout and
 * binding its account, password and captcha fields into inherited fields. It picks one of two
 * layouts depending on mOnSetupGuide. It routes clicks on the captcha image, show-password icon,
 * forgot-password link and login button back to this fragment as the click listener. The license
 * checkbox's change listener keeps the login button's enabled state equal to the checkbox's
 * checked state.
 */
package com.xiaomi.passport.v2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.PassportGroupEditText;
import com.xiaomi.passport.ui.PasswordLoginBaseFragment;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

public class PasswordLoginFragment extends PasswordLoginBaseFragment {
    private static final String TAG = "PasswordLoginFragment";

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The setup-guide layout is used when mOnSetupGuide is true, otherwise the standard
        // password login layout; attachToRoot is false because the fragment framework attaches the
        // returned view itself.
        View rootView = inflater.inflate(
                mOnSetupGuide ? R.layout.passport_miui_provision_password_login_fragment
                        : R.layout.passport_password_login, container, false);
        mLoginPromptView = (TextView)rootView.findViewById(R.id.login_prompt);
        mAccountNameView = (PassportGroupEditText)rootView
                .findViewById(R.id.et_account_name);
        mAccountPwdView = (PassportGroupEditText)rootView
                .findViewById(R.id.et_account_password);
        mCaptchaCodeView = (EditText)rootView.findViewById(R.id.et_captcha_code);

        // The grouped first/last item styles are applied only outside the setup guide, so the two
        // fields are drawn as one joined block there.
        if (!mOnSetupGuide) {
            mAccountNameView.setStyle(PassportGroupEditText.Style.FirstItem);
            mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);
        }

        mCaptchaIckView = (ImageView)rootView.findViewById(R.id.et_captcha_image);
        mCaptchaIckView.setOnClickListener(this);
        mCaptchaLayoutView = rootView.findViewById(R.id.et_captcha_area);

        mShowPwdImageView = (ImageView)rootView.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Brings the icon in line with the mShowPassword flag held by the base fragment, so a
        // recreated view starts in the flag's current state.
        updateShowPasswordState(mShowPassword);

        mForgotPasswordView = (TextView)rootView.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);
        mLoginButton = (Button)rootView.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);

        CheckBox licenseCheckBox = (CheckBox) rootView.findViewById(R.id.license);
        UserLicenseUtils userLicenseUtils = new UserLicenseUtils();
        userLicenseUtils.initLoginCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each check or uncheck of the license box enables or disables login to match.
                mLoginButton.setEnabled(isChecked);
            }
        });

        return rootView;
    }
}
