/*
 * Handles registration with a phone number and an SMS code, including a region chooser. The chosen
 * region ISO lives in mLocaleRegion, is shown by refreshUserRegionByIso, and goes with both the
 * code request and the verification task. Sending a code runs a RegisterRelatedTask that maps
 * sendPhoneRegTicket exceptions to result codes. That task then calls onVCodeSentSuccess or, when
 * a captcha is needed, downloads one. Register, Continue and an arriving SMS code all call
 * startRegister, which starts a VerifyRegisterPhoneTask. Each task field holds at most one running
 * task: starting a new one cancels the old, and onDestroy cancels both.
 */
package com.xiaomi.passport.v2.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.SendVerifyCodeExceedLimitException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.task.VerifyRegisterPhoneTask;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * 手机短信验证码注册页面
 */
public class PhoneTicketRegisterFragment extends PhoneTicketBaseFragment implements View.OnClickListener {

    private static final String TAG = "PhoneTicketRegisterFragment";
    /**
     * The request code for the region picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_USER_REGION = 16;

    private Button mRegisterBtn;
    private TextView mContinueBtn;
    /**
     * Kept so that a repeat send cancels the earlier request and onDestroy can cancel it.
     */
    private RegisterRelatedTask mGetVerifyCodeTask;
    /**
     * Kept for the same reason as mGetVerifyCodeTask, for the verification request.
     */
    private VerifyRegisterPhoneTask mVerifyTicketTask;
    private TextView mUserRegionView;
    private View mCountryAreaView;

    /**
     * 给拉起该页面提供一个接口
     */
    public static PhoneTicketRegisterFragment newInstance(Bundle args, BaseFragment.OnLoginInterface onLoginInterface) {
        // Copying args into a fresh bundle means later writes such as extra_build_region_info go
        // to this page's own arguments, not the caller's bundle. A null args gives an empty,
        // non-null bundle.
        final Bundle bundle = new Bundle();
        if (args != null) {
            bundle.putAll(args);
        }
        PhoneTicketRegisterFragment fragment = new PhoneTicketRegisterFragment();
        fragment.setArguments(bundle);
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


        // mOnSetupGuide picks between the setup-guide and normal layouts.
        View v = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_phone_ticket_reg : R.layout.passport_phone_ticket_register, container, false);

        // The country area and region views are used without null checks, so both layouts must
        // contain them.
        mCountryAreaView = v.findViewById(R.id.country_area);
        mCountryAreaView.setOnClickListener(this);
        mUserRegionView = (TextView) v.findViewById(R.id.country_region);
        // This runs before the buttons are looked up and only fills in the region text and the
        // arguments.
        refreshUserRegionByIso(mLocaleRegion);
        mRegisterBtn = (Button) v.findViewById(R.id.btn_register);
        // Either button may be missing from a layout. Continue is shown only during the setup
        // guide.
        if (mRegisterBtn != null) {
            mRegisterBtn.setOnClickListener(this);
        }
        mContinueBtn = (TextView) v.findViewById(R.id.btn_continue);
        if (mContinueBtn != null) {
            mContinueBtn.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            mContinueBtn.setOnClickListener(this);
        }
        CheckBox licenseCheckBox = (CheckBox) v.findViewById(R.id.license);
        UserLicenseUtils userLicense = new UserLicenseUtils();
        // The license gates only Register and Continue. The region chooser stays clickable.
        userLicense.initRegisterCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mContinueBtn != null) {
                    mContinueBtn.setEnabled(isChecked);
                }
                if (mRegisterBtn != null) {
                    mRegisterBtn.setEnabled(isChecked);
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_USER_REGION:
                // A cancelled picker leaves the current region unchanged.
                if (Activity.RESULT_OK == resultCode) {
                    // The picked ISO replaces mLocaleRegion, so any later code request or
                    // verification sends the new region.
                    mLocaleRegion = data.getStringExtra("country_iso");
                    refreshUserRegionByIso(mLocaleRegion);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void onClick(View v) {
        // Buttons are compared by reference against the stored fields. A button missing from the
        // layout stays null and can never match.
        if (v == mRegisterBtn || v == mContinueBtn) {
            statPhoneRegisterCountEvent("click_check_verify_code_btn", false);
            startRegister();
        } else if (v == mCountryAreaView) {
            // setPackage keeps the picker intent inside this app. The extras pass the setup-guide
            // flag and ask the picker not to show country codes.
            Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            intent.putExtra("extra_show_skip_login", mOnSetupGuide);
            intent.putExtra("show_country_code", false);
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, REQUEST_CODE_USER_REGION);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onReceivedSmsCode(String vCode) {
        startRegister();
    }

    @Override
    protected void sendPhoneVCode(String phone, String captchaCode, String captchaIck) {
        // Unlike the login page, the captcha code and ick go into the request.
        startGetVerifyCodeTask(phone, captchaCode, captchaIck);
    }

    @Override
    protected void downLoadCaptchaIck() {
        // This uses the registration captcha URL. It is reached from the task's need-captcha
        // runnable.
        downloadCaptchaCodeAndRefreshViews(XMPassport.URLs.URL_REG_GET_CAPTCHA_CODE);
    }

    @Override
    public void onDestroy() {
        // Both tasks are asked to cancel with interruption, and their references are dropped
        // before the base class tears down.
        if (mGetVerifyCodeTask != null) {
            mGetVerifyCodeTask.cancel(true);
            mGetVerifyCodeTask = null;
        }

        if (mVerifyTicketTask != null) {
            mVerifyTicketTask.cancel(true);
            mVerifyTicketTask = null;
        }
        super.onDestroy();
    }

    private void startRegister() {
        // If either field is empty, this returns silently and starts no task.
        String phone = getPhoneNumber();
        if (!TextUtils.isEmpty(phone)) {
            final String vCode = getPhoneVCode();
            if (!TextUtils.isEmpty(vCode)) {
                queryPhoneInfoByTicket(phone, vCode);
            }
        }
    }

    private void refreshUserRegionByIso(String regionISO) {
        // An empty or null ISO falls back to "CN". For example, with mLocaleRegion null, "CN" is
        // looked up and written to the arguments, but mLocaleRegion itself stays null.
        regionISO = TextUtils.isEmpty(regionISO) ? Locale.CHINA.getCountry() : regionISO;
        PhoneNumUtil.CountryPhoneNumData userRegionData = PhoneNumUtil.getCounrtyPhoneDataFromIso(regionISO);
        mUserRegionView.setText(userRegionData.countryName);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Later pages built from getArguments, such as the restricted-phone replacement below,
            // carry this region.
            bundle.putString("extra_build_region_info", regionISO);
        }
    }

    public void startGetVerifyCodeTask(final String phoneNum, final String captchaCode, final String ick) {
        // The old task is cancelled but not waited on before the field is overwritten.
        if (mGetVerifyCodeTask != null) {
            mGetVerifyCodeTask.cancel(true);
        }

        mGetVerifyCodeTask = new RegisterRelatedTask.Builder(getActivity())
                .setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {
                    @Override
                    public int run() {
                        // result codes understood by RegisterRelatedTask
                        int resultCode = RegisterRelatedTask.RESULT_OK;
                        try {
                            SendPhoneTicketParams getSmsCodeParams = new SendPhoneTicketParams.Builder()
                                    .phone(phoneNum)
                                    .captchaCode(captchaCode, ick)
                                    .region(mLocaleRegion)
                                    .build();
                            XMPassport.sendPhoneRegTicket(getSmsCodeParams);
                        } catch (IOException e) {
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                            resultCode = 1;
                        } catch (AccessDeniedException e) {
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                            resultCode = RegisterRelatedTask.RESULT_ACCESS_DENIED;
                        } catch (AuthenticationFailureException e) {
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                            resultCode = 12;
                        } catch (InvalidResponseException e) {
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                            resultCode = 2;
                        } catch (NeedCaptchaException e) {
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                            resultCode = RegisterRelatedTask.RESULT_NEED_CAPTCHA;
                        } catch (SendVerifyCodeExceedLimitException e) {
                            AccountLog.e(TAG, "GetVerifyCodeTask", e);
                            resultCode = 9;
                        }
                        return resultCode;
                    }
                })
                .setRegSuccessRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // This success runnable and the captcha runnable below are chosen by
                        // RegisterRelatedTask from the code returned above.
                        onVCodeSentSuccess();
                    }
                })
                .setNeedCaptchaRunnable(new Runnable() {
                    @Override
                    public void run() {
                        downLoadCaptchaIck();
                    }
                })
                .build();
        // The task runs on the shared passport executor.
        mGetVerifyCodeTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    public void queryPhoneInfoByTicket(final String phoneNumber, final String verifyCode) {
        if (mVerifyTicketTask != null) {
            // As with the code request, starting a new verification cancels the previous one.
            mVerifyTicketTask.cancel(true);
        }
        mVerifyTicketTask =
                new VerifyRegisterPhoneTask.Builder(getActivity(), false, mOnSetupGuide, mCallerPackageName)
                .setRegPhoneNum(phoneNumber)
                        .setPhoneTicket(verifyCode)
                        .setOnLoginInterface(mOnLoginInterface)
                        .setRegion(mLocaleRegion)
                        .setOnClickChangePhoneListenerIfPhoneRestricted(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                statPhoneRegisterCountEvent("visit_downLink_reg_page", false);
                                statAddAccountCountEvent("switch_to_reg");

                                // A restricted phone leads to a fresh register page built from the
                                // current arguments, including the stored region. It replaces this
                                // one in the container that holds this fragment's view.
                                final PhoneTicketRegisterFragment regFra = newInstance(getArguments(), mOnLoginInterface);
                                SysHelper.replaceToFragment(getActivity(), regFra, true,
                                        ((ViewGroup) getView().getParent()).getId());

                            }
                        })
                .setPossiblyRecycledPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {
                    @Override
                    public void run(RegisterUserInfo info) {
                        // A possibly recycled phone gets the same two-choice dialog as the login
                        // page, with the choices reversed.
                        confirmIsYourAccount(phoneNumber, info);
                    }
                })
                .build();
        mVerifyTicketTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /**
     * Both choices reuse the server's ticket token. registerListener opens password setup for a new
     * registration. loginListener logs in to the existing account.
     */
    private void confirmIsYourAccount(final String phoneNum, final RegisterUserInfo info) {
        DialogInterface.OnClickListener registerListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                statPhoneRegisterCountEvent("recycled_page_click_reg_btn",false);
                PhoneTokenRegisterParams regParams = new PhoneTokenRegisterParams.Builder()
                        .phoneTicketToken(phoneNum, info.ticketToken)
                        .build();

                InputRegisterPasswordFragment fragment = InputRegisterPasswordFragment.newInstance(phoneNum, regParams, getArguments(), mOnLoginInterface);
                SysHelper.replaceToFragment(getActivity(), fragment, false);
            }
        };

        DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                statPhoneRegisterCountEvent("recycled_page_click_login_btn",false);
                PhoneTicketLoginParams phoneLoginParams = new PhoneTicketLoginParams.Builder()
                        .phoneTicketToken(phoneNum, info.ticketToken)
                        .build();
                loginByPhone(phoneLoginParams);
            }
        };

        // Register goes with the "no" label and login with the "yes" label, passed in the reverse
        // order of the login page's call.
        confirmIsYourAccount(phoneNum, info, R.string.passport_reg_recycle_account_no, registerListener, R.string.passport_reg_recycle_account_yes, loginListener);
    }
}
