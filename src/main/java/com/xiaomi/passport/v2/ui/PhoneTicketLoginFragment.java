/*
 * Handles login with a phone number and an SMS code. The Login button and an arriving SMS code
 * both lead to startLogin. startLogin reads the phone and code from the base class and, through
 * blockingForCheckFindDevice, asks PhoneLoginController who owns the phone. The controller's
 * callback then picks one path. A recycled or unregistered phone goes to token registration, a
 * registered phone logs in, and a possibly recycled phone gets a confirmation dialog. Query
 * failures show a login-failed dialog with a mapped message. The license checkbox enables or
 * disables the three entry buttons.
 */
package com.xiaomi.passport.v2.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.v2.manager.ErrorInfo;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

/**
 * 手机短信验证码登录页面
 */
public class PhoneTicketLoginFragment extends PhoneTicketBaseFragment implements View.OnClickListener {
    private static final String TAG = "PhoneTicketLoginFragment";

    /**
     * 给拉起该页面提供一个接口
     */
    public static PhoneTicketLoginFragment newInstance(Bundle args) {
        // The given bundle becomes the arguments as is, and no login interface is set here, unlike
        // the register page's factory.
        PhoneTicketLoginFragment fragment = new PhoneTicketLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Country phone data is loaded here, before any view exists, using the application context
        // rather than the activity.
        PhoneNumUtil.initializeCountryPhoneData(getActivity().getApplicationContext());

        statPhoneTicketEvent("visit_sms_login_page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mOnSetupGuide picks the layout, and each of the two layouts needs the views looked up
        // below.
        final View rootView =
                inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_phone_ticket_login : R.layout.passport_phone_ticket_login, container, false);

        TextView skipLoginButton = (TextView) rootView.findViewById(R.id.btn_skip_login);
        // The null check covers a layout without a skip button. Where the button exists, it is
        // shown only during the setup guide.
        if (skipLoginButton != null) {
            skipLoginButton.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            skipLoginButton.setOnClickListener(this);
        }

        // These three views are used without null checks, so every layout this page inflates must
        // contain them.
        final Button loginRegBtn = (Button) rootView.findViewById(R.id.btn_login_or_register);
        loginRegBtn.setOnClickListener(this);

        final Button passwordLoginBtn = (Button) rootView.findViewById(R.id.entry_to_password_login);
        passwordLoginBtn.setOnClickListener(this);

        final TextView quickRegisterView = (TextView) rootView.findViewById(R.id.entry_to_quick_register);
        quickRegisterView.setOnClickListener(this);
        CheckBox licenseCheckBox = (CheckBox) rootView.findViewById(R.id.license);
        UserLicenseUtils userLicense = new UserLicenseUtils();
        // Unchecking the license disables login, password login and quick register. The skip
        // button is never gated.
        userLicense.initLoginCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loginRegBtn.setEnabled(isChecked);
                passwordLoginBtn.setEnabled(isChecked);
                quickRegisterView.setEnabled(isChecked);
            }
        });
        return rootView;
    }

    public void onClick(View view) {
        // Views are matched by id. Any id not handled here goes to the base class's onClick.
        int id = view.getId();
        if (id == R.id.btn_login_or_register) {
            statAddAccountCountEvent("click_login_btn");
            statPhoneTicketEvent("click_login_btn");
            startLogin();
        } else if (id == R.id.entry_to_password_login) {
            statPhoneTicketEvent("click_go_password_login_btn");
            blockingSwitchToPasswordLoginFragment();
        } else if (id == R.id.entry_to_quick_register) {
            statPhoneTicketEvent("click_downLink_reg_btn");
            blockingSwitchToInputPhoneRegisterFragment();
        } else if (id == R.id.btn_skip_login) {
            blockingSkipLoginDialogForFindDevice();
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onReceivedSmsCode(String vCode) {
        startLogin();
    }

    @Override
    protected void sendPhoneVCode(String phone, String captchaCode, String captchaIck) {
        sendVerifyCode(phone);
    }

    /**
     * Left empty because this page's code request carries no captcha.
     */
    protected void downLoadCaptchaIck() {
    }

    private void sendVerifyCode(String phone) {
        // The request carries only the phone and mServiceId, with no captcha or region, unlike the
        // register page.
        SendPhoneTicketParams getSmsCodeParams = new SendPhoneTicketParams.Builder()
                .phone(phone)
                .serviceId(mServiceId)
                .build();
        // The null argument is passed as it stands. When sending succeeds, the runnable calls
        // onVCodeSentSuccess.
        sendPhoneVerifyCode(getSmsCodeParams, null, new Runnable() {
            @Override
            public void run() {
                onVCodeSentSuccess();
            }
        });
    }

    private void blockingSwitchToPasswordLoginFragment() {
        // The switch runs only as the callback handed to blockingForCheckFindDevice.
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                switchToPasswordLoginFragment();
            }
        });
    }

    private void startLogin() {
        // If either field is empty, this returns without querying or showing a message. For
        // example, a typed phone with an empty code field does nothing.
        String phone = getPhoneNumber();
        if (!TextUtils.isEmpty(phone)) {
            final String vCode = getPhoneVCode();
            if (!TextUtils.isEmpty(vCode)) {
                blockingQueryPhoneUserInfo(phone, vCode);
            }
        }
    }



    private void blockingQueryPhoneUserInfo(final String phone, final String vCode) {
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                queryPhoneUserInfo(phone, vCode);
            }
        });
    }

    private void queryPhoneUserInfo(final String phone, final String vCode) {
        AccountLog.d(TAG, "start to query phone user info");
        // The query sends the typed phone and the raw SMS code. Every branch below continues with
        // info.ticketToken, not the code.
        QueryPhoneInfoParams queryPhoneInfoParams = new QueryPhoneInfoParams.Builder()
                .phoneTicket(phone, vCode)
                .build();
        mLoginUIController.queryPhoneUserInfo(queryPhoneInfoParams, new PhoneLoginController.PhoneUserInfoCallback() {
            @Override
            public void onRecycledOrNotRegisteredPhone(RegisterUserInfo info) {
                statPhoneTicketEvent("not_registered_phone");
                AccountLog.d(TAG,"recycled phone or not registered phone, go to register");

                // Registration pairs the typed phone with the server's ticket token, while
                // info.phone is passed on separately to registerGivenNeedPwdConfigure.
                PhoneTokenRegisterParams phoneTokenRegisterParams = new PhoneTokenRegisterParams.Builder()
                        .phoneTicketToken(phone, info.ticketToken)
                        .build();
                registerGivenNeedPwdConfigure(info.phone, phoneTokenRegisterParams);
            }

            @Override
            public void onNotRecycledRegisteredPhone(RegisterUserInfo info) {
                statPhoneTicketEvent("registered_not_recycled_phone");
                AccountLog.d(TAG,"registered but recycled phone, go to login");

                // The server's ticket token lets the user log in straight away, with no further
                // input.
                PhoneTicketLoginParams phoneLoginParams = new PhoneTicketLoginParams.Builder()
                        .phoneTicketToken(phone, info.ticketToken)
                        .build();
                loginByPhone(phoneLoginParams);
            }

            @Override
            public void onProbablyRecycleRegisteredPhone(RegisterUserInfo info) {
                statPhoneTicketEvent("registered_possibly_recycled_phone");
                AccountLog.d(TAG,"probably recycled but registered phone");

                // The choice is left to the user through the dialog built in confirmIsYourAccount.
                confirmIsYourAccount(phone, info);
            }

            @Override
            public void onPhoneNumInvalid() {
                AccountLog.i(TAG, "queryPhoneUserInfo: phone invalid");
                // The three failure callbacks differ only in the message id shown under the same
                // login-failed title.
                showDetailMsgDialog(R.string.passport_login_failed, ErrorInfo.ERROR_INVALID_PHONE_NUM.errorMessageId);
            }

            @Override
            public void onTicketOrTokenInvalid() {
                AccountLog.i(TAG, "queryPhoneUserInfo: ticket invalid");
                showDetailMsgDialog(R.string.passport_login_failed, ErrorInfo.ERROR_PHONE_TICKET.errorMessageId);
            }

            @Override
            public void onQueryFailed(PhoneLoginController.ErrorCode errorCode, String errorMsg) {
                AccountLog.i(TAG, "queryPhoneUserInfo:" + errorMsg);
                // ErrorInfo turns the controller's error code into a message id. errorMsg is only
                // logged.
                showDetailMsgDialog(R.string.passport_login_failed, ErrorInfo.getMsgIdGivenErrorCode(errorCode));
            }
        },true);
    }

    @Override
    protected void statProvisionClickSkipLoginBtn() {
        // super runs first, so the base event and this page's phone-ticket event are both
        // recorded.
        super.statProvisionClickSkipLoginBtn();
        statPhoneTicketEvent("provision_click_skip_login_btn");
    }

    @Override
    protected void statProvisionClickConfirmSkipLoginBtn() {
        super.statProvisionClickConfirmSkipLoginBtn();
        statPhoneTicketEvent("provision_click_confirm_skip_login_btn");
    }

    private void confirmIsYourAccount(final String phoneNum, final RegisterUserInfo info) {
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing this button logs in to the existing account with the ticket token the
                // query returned.
                statPhoneTicketEvent("recycled_page_click_login_btn");
                PhoneTicketLoginParams phoneLoginParams = new PhoneTicketLoginParams.Builder()
                        .phoneTicketToken(phoneNum, info.ticketToken)
                        .build();
                loginByPhone(phoneLoginParams);
            }
        };

        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                statPhoneTicketEvent("recycled_page_click_reg_btn");
                // The other button replaces this page with an activator-based registration page,
                // passing along the phone, the query result, the current arguments and the login
                // interface.
                ActivatorPhoneRegisterFragment fragment = ActivatorPhoneRegisterFragment.newInputPhoneInstance(phoneNum, info, getArguments(), mOnLoginInterface);
                SysHelper.replaceToFragment(getActivity(), fragment, false);
            }
        };

        // The pairs go in order: the "yes" label with login, then the "no" label with
        // registration. The register page passes them in the opposite order.
        confirmIsYourAccount(phoneNum, info, R.string.passport_login_recycle_account_yes,
                                  positiveClickListener,
                                  R.string.passport_login_recycle_account_no,
                                  negativeClickListener);
    }
}
