/*
 * Implements the phone-number-and-password login screen and the register entry reached from it.
 * onCreateView binds the views, and a license checkbox enables or disables the login, other-ways
 * and register buttons. onViewCreated restores the last used region and number and resolves that
 * region's phone data. checkLoginParamsAndStartLogin validates phone, password and an optional
 * captcha, then hands off to the inherited loginByPassword. Registration starts in
 * selectRegisterWays and offers SIM-slot uplink activation, downlink phone registration or email
 * registration. The uplink path runs an activation task that fills the mActivate* fields, then
 * verifyPhoneStatus routes to one of three follow-up fragments, and every such task is kept in a
 * list that onDestroy cancels.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.activate.CloudServiceFailureException;
import com.xiaomi.accountsdk.activate.OperationCancelledException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.task.VerifyRegisterPhoneTask;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.v2.ui.PasswordLoginFragment;
import com.xiaomi.passport.v2.ui.PhoneTicketRegisterFragment;
import com.xiaomi.passport.v2.ui.ProbablyRecyclePhoneFragment;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;
import com.xiaomi.passport.widget.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Extends PasswordLoginBaseFragment and relies on its shared fields, such as mOnSetupGuide,
 * mLocaleRegion, mOnLoginInterface, mIck and mServiceId, plus its stat and config helpers.
 */
public class PhonePasswordLoginFragment extends PasswordLoginBaseFragment {

    private static final String TAG = "PhonePasswordLoginFragment";

    private Button mRegButton;
    private TextView mRegPromptView;
    private TextView mRegSmsAlertView;
    private TextView mLoginByOtherWaysView;
    private TextView mSkipLoginButton;
    /**
     * Phone data for the selected region, used to normalize and validate the typed number. It is
     * set by refreshViewStateByISO. While it is still null, checkLoginParamsAndStartLogin skips
     * number validation.
     */
    private PhoneNumUtil.CountryPhoneNumData mCountryPhoneNumData;
    /**
     * Slot indices of inserted SIMs, rebuilt on every allowUplinkReg call. For example, with two
     * slots and a SIM only in slot 1, this is {1}.
     */
    private int[] mSimIndices;
    /**
     * The activation result fields are written by the activation runnable and read later by its
     * success runnable, which passes them to verifyPhoneStatus.
     */
    private String mActivatePhoneNum;
    private String mActivateHashedSimId;
    private String mActivateVKey2;
    private String mActivateVKey2Nonce;

    /**
     * Registration tasks started from this fragment, tracked so onDestroy can cancel any that are
     * still running.
     */
    private final List<RegisterRelatedTask> mRegPhoneRelatedTasks = new ArrayList<RegisterRelatedTask>();

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup-guide flow inflates its own provisioning layout. Every other caller gets the
        // normal phone login layout.
        View view = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_phone_password_login
                : R.layout.passport_phone_password_login, container, false);
        mLoginPromptView = (TextView)view.findViewById(R.id.login_prompt);
        mSkipLoginButton = (TextView)view.findViewById(R.id.btn_skip_login);
        // The skip button is null-checked because the code does not assume every layout contains
        // it. It is shown only during the setup guide.
        if (mSkipLoginButton != null) {
            mSkipLoginButton.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            mSkipLoginButton.setOnClickListener(this);
        }

        mAccountNameView = (PassportGroupEditText)view.findViewById(R.id.et_account_name);
        // The generic account-name field is hidden and the phone area shown, so this screen
        // accepts a phone number only.
        mAccountNameView.setVisibility(View.GONE);

        mPhoneAccountNameAreaView = view.findViewById(R.id.phone_account_name_area);
        mPhoneAccountNameAreaView.setVisibility(View.VISIBLE);

        mRegionIsoView = (TextView)view.findViewById(R.id.phone_region_iso);
        mRegionIsoView.setOnClickListener(this);

        mPhoneAccountNameView = (EditText)view.findViewById(R.id.input_phone_num);
        mAccountPwdView = (PassportGroupEditText)view.findViewById(R.id.et_account_password);
        mCaptchaCodeView = (EditText)view.findViewById(R.id.et_captcha_code);
        if (!mOnSetupGuide) {
            // The password field takes the last-item style only outside the setup guide.
            mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);
        }
        mCaptchaIckView = (ImageView)view.findViewById(R.id.et_captcha_image);
        mCaptchaIckView.setOnClickListener(this);

        mCaptchaLayoutView = view.findViewById(R.id.et_captcha_area);

        mShowPwdImageView = (ImageView)view.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Syncs the show-password icon with the inherited mShowPassword flag so the view matches
        // the saved state.
        updateShowPasswordState(mShowPassword);

        mLoginButton = (Button)view.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);

        mLoginByOtherWaysView = (TextView)view.findViewById(R.id.login_by_other_ways);
        mLoginByOtherWaysView.setOnClickListener(this);

        mForgotPasswordView = (TextView)view.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);

        mRegPromptView = (TextView)view.findViewById(R.id.reg_prompt);
        mRegSmsAlertView = (TextView)view.findViewById(R.id.reg_via_sms_alert);

        mRegButton = (Button)view.findViewById(R.id.btn_reg);
        mRegButton.setOnClickListener(this);
        CheckBox licenseCheckBox = (CheckBox)view.findViewById(R.id.license);
        UserLicenseUtils userLicenseUtils = new UserLicenseUtils();
        // The license checkbox drives the enabled state of the three action buttons. Unchecking it
        // disables login, other-ways and register together.
        userLicenseUtils.initLoginCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLoginButton.setEnabled(isChecked);
                mLoginByOtherWaysView.setEnabled(isChecked);
                mRegButton.setEnabled(isChecked);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Country phone data must be initialized before refreshViewStateByISO looks up a region.
        PhoneNumUtil.initializeCountryPhoneData(getActivity().getApplicationContext());
        String region = getLastLoginCountryISO();
        String phoneNum = getLastLoginPhoneNum();
        // The saved region and number are applied only when both exist. Otherwise the inherited
        // mLocaleRegion is kept and the field stays empty.
        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(phoneNum)) {
            mLocaleRegion = region;
            mPhoneAccountNameView.setText(phoneNum);
            // Places the cursor at the end of the restored number.
            mPhoneAccountNameView.setSelection(phoneNum.length());
        }
        refreshViewStateByISO(mLocaleRegion);
    }

    @Override
    protected void updateAppConfig() {
        super.updateAppConfig();
        setupTextViewByAppConfig(mRegPromptView, AppConfigure.ConfigureId.REGISTER_PROMPT, false);
        // allowUplinkReg also refreshes mSimIndices as a side effect. The SMS alert shows only
        // while uplink registration is allowed.
        if (allowUplinkReg()) {
            setupTextViewByAppConfig(mRegSmsAlertView, AppConfigure.ConfigureId.REGISTER_SMS_ALERT, true);
            // The alert is hidden once the login interface reports the phone as activated.
            mOnLoginInterface.onCheckPhoneIsActivated(new PhoneActivatedResultRunnable() {

                @Override
                public void run(boolean isActivated) {
                    mRegSmsAlertView.setVisibility(isActivated ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            mRegSmsAlertView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4096 matches the request code the region click uses to launch the country picker. Only
        // an OK result replaces the region and refreshes the prefix.
        if (requestCode == 4096 && Activity.RESULT_OK == resultCode) {
            mLocaleRegion = data.getStringExtra("country_iso");
            refreshViewStateByISO(mLocaleRegion);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mLoginByOtherWaysView) {
            statPasswordLoginCountEvent("phone_login_click_use_other_ways_btn");
            // The action is wrapped in a Runnable and handed to blockingForCheckFindDevice rather
            // than run directly. Registration and login follow the same pattern.
            blockingForCheckFindDevice(new Runnable() {

                @Override
                public void run() {
                    loginByOtherWays();
                }
            });
        } else if (v == mRegButton) {
            statAddAccountCountEvent("switch_to_reg");
            blockingForCheckFindDevice(new Runnable() {

                @Override
                public void run() {
                    selectRegisterWays();
                }
            });
        } else if (v == mRegionIsoView) {
            // The explicit package keeps the area-code picker intent inside the host app. The
            // skip-login flag is forwarded so the picker can mirror the setup-guide mode.
            Intent selectCountryIntent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            selectCountryIntent.putExtra("extra_show_skip_login", mOnSetupGuide);
            selectCountryIntent.setPackage(getActivity().getPackageName());
            startActivityForResult(selectCountryIntent, 4096);
        } else if (v == mSkipLoginButton) {
            blockingSkipLoginDialogForFindDevice();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        // Pending registration tasks are cancelled before the base teardown, so no task callback
        // runs against a destroyed fragment.
        clearRegisterPhoneRelatedTask();
        super.onDestroy();
    }

    private void loginByOtherWays() {
        // Swaps to the generic password login fragment, which receives the same arguments and
        // login interface.
        PasswordLoginBaseFragment fragment = new PasswordLoginFragment();
        fragment.setArguments(getArguments());
        fragment.setOnLoginInterface(mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);
    }

    @Override
    protected void checkLoginParamsAndStartLogin() {
        // Checks run in a fixed order: phone, then password, then captcha. The first failure sets
        // an error on its field and returns without logging in.
        String phoneNum = mPhoneAccountNameView.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            mPhoneAccountNameView.setError(getString(R.string.passport_error_empty_username));
            return;
        } else {
            if (mCountryPhoneNumData != null) {
                // checkNumber yields the normalized number, or an empty value when the number does
                // not fit the region's data.
                phoneNum = PhoneNumUtil.checkNumber(phoneNum, mCountryPhoneNumData);
                if (TextUtils.isEmpty(phoneNum)) {
                    mPhoneAccountNameView.setError(getString(R.string.passport_error_invalid_phone_num));
                    return;
                }
            }
        }

        // Final copies are needed for the Runnable that runs the login later.
        final String phoneAccount = phoneNum;
        final String pwd = mAccountPwdView.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            mAccountPwdView.setError(getString(R.string.passport_error_empty_pwd));
            return;
        }

        final String captcha;
        // A captcha is required only while the captcha area is visible. Otherwise null is passed
        // as the captcha.
        if (mCaptchaLayoutView.getVisibility() == View.VISIBLE) {
            String code = mCaptchaCodeView.getText().toString();
            if (TextUtils.isEmpty(code)) {
                mCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
                return;
            } else {
                captcha = code;
            }
        } else {
            captcha = null;
        }

        blockingForCheckFindDevice(new Runnable() {

            @Override
            public void run() {
                // mIck and mServiceId come from the base fragment, as the captcha key and target
                // service of the login.
                loginByPassword(phoneAccount, pwd, captcha, mIck, mServiceId);
            }
        });
    }

    private void refreshViewStateByISO(String iso) {
        // An empty region falls back to the China locale's country. An unknown ISO, whose lookup
        // returns null, also falls back to the China data before the prefix label is set.
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.CHINA.getCountry();
        }
        mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(iso);
        if (mCountryPhoneNumData == null) {
            mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(Locale.CHINA.getCountry());
        }
        // The region button shows "+" followed by the resolved country code.
        mRegionIsoView.setText("+" + mCountryPhoneNumData.countryCode);
    }

    private void selectRegisterWays() {
        final View regView = LayoutInflater.from(getActivity()).inflate(R.layout.passport_reg_by_other_ways_dialog,
                null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(
                R.string.passport_select_reg_ways_title).setView(regView).create();

        Button slot1RegButton = (Button)regView.findViewById(R.id.reg_by_slot1);
        Button slot2RegButton = (Button)regView.findViewById(R.id.reg_by_slot2);
        Button downLinkRegView = (Button)regView.findViewById(R.id.reg_by_other_phone);
        // With uplink allowed, one inserted SIM gets a single uplink button and two SIMs get one
        // button per slot. Any other count throws.
        if (allowUplinkReg()) {
            if (mSimIndices != null && mSimIndices.length == 1) {
                slot1RegButton.setText(R.string.passport_uplink_reg);
                slot2RegButton.setVisibility(View.GONE);
                setupTextViewByAppConfig(slot1RegButton, AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true);
            } else if (mSimIndices != null && mSimIndices.length == 2) {
                setupTextViewByAppConfig(slot1RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT1_REGISTER_BUTTON, true);
                setupTextViewByAppConfig(slot2RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT2_REGISTER_BUTTON, true);
            } else {
                throw new IllegalStateException("this should not happen!");
            }
        } else {
            // Without uplink, both slot buttons are hidden and the downlink button is relabeled as
            // the main phone registration.
            slot1RegButton.setVisibility(View.GONE);
            slot2RegButton.setVisibility(View.GONE);
            downLinkRegView.setText(R.string.passport_downlink_reg);
        }

        slot1RegButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click passes the slot index stored in mSimIndices, not the button position.
                // For {1}, slot1RegButton activates slot 1.
                startActivateThenCreateAccount(mSimIndices[0]);
                dialog.dismiss();
            }
        });

        slot2RegButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivateThenCreateAccount(mSimIndices[1]);
                dialog.dismiss();
            }
        });

        // The downlink button is configured and wired in both branches, so it is always available.
        setupTextViewByAppConfig(downLinkRegView, AppConfigure.ConfigureId.DOWN_LINK_REGISTER_BUTTON, true);
        downLinkRegView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                statPhoneRegisterCountEvent("click_downLink_reg_btn", false);
                onDownLinkPhoneRegister();
                dialog.dismiss();
            }
        });

        regView.findViewById(R.id.reg_by_email).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEmailRegister();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void onEmailRegister() {
        statEmailRegisterCountEvent("visit_email_reg_page");
        Intent regIntent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
        regIntent.putExtras(getArguments());
        // The register type travels as an enum ordinal, so the receiving screen must read it
        // against the same RegisterType order.
        regIntent.putExtra("register_type_index", RegisterType.EMAIL_REG.ordinal());
        regIntent.setPackage(getActivity().getPackageName());
        startActivityForResult(regIntent, REQUEST_CODE_EMAIL_REGISTER);
    }

    private void onDownLinkPhoneRegister() {
        statPhoneRegisterCountEvent("visit_downLink_reg_page", false);
        PhoneTicketRegisterFragment fragment = PhoneTicketRegisterFragment.newInstance(getArguments(),
                mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);
    }

    private boolean useUpLinkRegister() {
        // Uplink registration is refused when no passport interface is registered.
        boolean useUplink = (PassportExternal.getPassportInterface() != null && PassportExternal.getPassportInterface()
                .useUplinkRegister());
        // Each call records a has-SIM or no-SIM stat event.
        statPhoneRegisterCountEvent(useUplink ? "has_sim_card" : "no_sim_card", useUplink);
        return useUplink;
    }

    private boolean allowUplinkReg() {
        // mSimIndices is refreshed before the checks so that it is current even when a later check
        // short-circuits.
        mSimIndices = initSimIndices();
        // Short-circuit order matters: useUpLinkRegister, and its stat event, runs only when the
        // uplink button is configured to display.
        return getConfigureDisplay(AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true) && useUpLinkRegister()
                && mOnLoginInterface != null && mSimIndices != null;
    }

    private int[] initSimIndices() {
        if (PassportExternal.getPassportInterface() == null) {
            return null;
        }
        // The array is sized by SIM count, but the loop scans every slot. Inserted slots are
        // stored in ascending order.
        int simCount = PassportExternal.getPassportInterface().getSimCount();
        int slotCount = PassportExternal.getPassportInterface().getSlotCount();
        int[] simIndices = new int[simCount];

        int simIndex = 0;
        for (int i = 0; i < slotCount; i++) {
            if (PassportExternal.getPassportInterface().isSimInserted(i)) {
                simIndices[simIndex++] = i;
            }
        }
        return simIndices;
    }

    private void startActivateThenCreateAccount(final int simIndex) {
        statPhoneRegisterCountEvent("click_upLink_reg_btn", true);
        final Context appContext = getActivity().getApplicationContext();
        RegisterRelatedTask activateTask = new RegisterRelatedTask.Builder(getActivity())
                .setProgressDialogMessage(getString(R.string.passport_activing_account))
                .setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {

                    @Override
                    public int run() {
                        // A blocking uplink activation for the chosen slot. It runs inside the
                        // task's runnable, off the UI thread.
                        ActivateManager.ActivateManagerFuture<Bundle> activateSimFuture = ActivateManager.get(appContext)
                                .blockingActivateSim(simIndex, ActivateManager.ActivateMethod.UPLINK, null, false, null,
                                        ActivateManager.ActivateFeature.REGISTER_XIAOMI_ACCOUNT);
                        // 12 is the value returned when activation yields no bundle, or is
                        // cancelled, or lacks the key values checked below.
                        int reason = 12;
                        try {
                            // Waits up to 60 seconds for the activation result.
                            Bundle result = activateSimFuture.getResult(60000, TimeUnit.MILLISECONDS);
                            if (result != null) {
                                statPhoneRegisterCountEvent("upLink_activate_success", true);
                                // RESULT_OK is set here but can be overwritten if the key values
                                // below turn out empty.
                                reason = RegisterRelatedTask.RESULT_OK;
                                mActivatePhoneNum = result.getString("activate_phone");
                                mActivateHashedSimId = result.getString("activate_hashed_sim_id");
                                ActivateManager.ActivateManagerFuture<Bundle> future = ActivateManager.get(appContext)
                                        .getVKey2Nonce(simIndex);
                                // The nonce request waits for its result without a timeout.
                                Bundle bundle = future.getResult();
                                if (bundle != null) {
                                    mActivateVKey2 = bundle.getString("vkey2");
                                    mActivateVKey2Nonce = bundle.getString("vkey2_nonce");
                                }
                                // Both values must be present for success. If either is empty, the
                                // result drops back to 12 even though activation succeeded.
                                if (TextUtils.isEmpty(mActivateVKey2) || TextUtils.isEmpty(mActivateVKey2Nonce)) {
                                    AccountLog.e(TAG, "empty vKey2 or nonce value");
                                    reason = 12;
                                }
                            }
                        } catch (IOException e) {
                            AccountLog.e(TAG, "activate error", e);
                            reason = 1;
                        } catch (CloudServiceFailureException e) {
                            AccountLog.e(TAG, "activate error", e);
                            // Only SIM-absent and phone-error codes get their own reason values.
                            // Other codes keep 12.
                            switch (e.getErrorCode()) {
                                case ActivateManager.ErrorCode.SIM_ABSENT:
                                    reason = 3;
                                    break;
                                case ActivateManager.ErrorCode.PHONE_ERROR:
                                    reason = 6;
                                    break;
                                default:
                                    break;
                            }
                        } catch (OperationCancelledException e) {
                            AccountLog.e(TAG, "activate error", e);
                            reason = 12;
                        }
                        return reason;
                    }
                }).setRegSuccessRunnable(new Runnable() {

                    @Override
                    public void run() {
                        // Runs after a RESULT_OK outcome and forwards the activation fields stored
                        // by the runnable.
                        verifyPhoneStatus(mActivatePhoneNum, mActivateHashedSimId, mActivateVKey2, mActivateVKey2Nonce);
                    }
                }).setRegisterFailedRunnable(new RegisterRelatedTask.RegisterFailedRunnable() {

                    @Override
                    public void run(String errorReason) {
                        // On failure, the task's error text is shown, with a neutral button that
                        // switches to downlink registration.
                        AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.passport_reg_failed).setMessage(errorReason)
                                .setNeutralButton(R.string.passport_reg_btn_using_other_phone,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                onDownLinkPhoneRegister();
                                            }
                                        }).create();
                        errorDialog.show();
                    }
                }).build();

        // The task is started on the shared passport executor and then tracked, so onDestroy can
        // cancel it.
        activateTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        addRegisterPhoneRelatedTask(activateTask);
    }

    private void verifyPhoneStatus(final String regPhone, final String hashedSimId, final String vKey2,
            final String vKey2Nonce) {
        VerifyRegisterPhoneTask verifyPhoneTask = new VerifyRegisterPhoneTask.Builder(getActivity(), true,
                mOnSetupGuide, mCallerPackageName).setRegPhoneNum(regPhone)
                .setHashedSimId(hashedSimId)
                .setVKey2(vKey2)
                .setVKey2Nonce(vKey2Nonce)
                .setOnLoginInterface(mOnLoginInterface)
                .setOnClickChangePhoneListenerIfPhoneRestricted(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDownLinkPhoneRegister();
                    }
                })
                .setNotRegisteredPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {

                    @Override
                    public void run(RegisterUserInfo userInfo) {
                        // For an unregistered phone, builds phone-plus-ticket-token params and
                        // moves to the password input screen.
                        PhoneTokenRegisterParams params = new PhoneTokenRegisterParams.Builder()
                                .phoneTicketToken(regPhone, userInfo.ticketToken).build();
                        InputRegisterPasswordFragment fragment = InputRegisterPasswordFragment.newInstance(
                                userInfo.phone, params, getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, false);
                    }
                })
                .setPossiblyRecycledPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {

                    @Override
                    public void run(RegisterUserInfo userInfo) {
                        // For a possibly recycled number, hands the user info and number to the
                        // recycle-check screen.
                        ProbablyRecyclePhoneFragment fragment = ProbablyRecyclePhoneFragment.newInstance(userInfo,
                                regPhone, true, getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, false);
                    }
                })
                .setRegisteredNotRecycledPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {

                    @Override
                    public void run(RegisterUserInfo userInfo) {
                        // For a number that is registered and not recycled, opens the login screen
                        // for that account.
                        RegisteredNotRecycledPhoneLoginFragment fragment = RegisteredNotRecycledPhoneLoginFragment
                                .newInstance(regPhone, userInfo, true, getArguments(), mOnLoginInterface);
                        SysHelper.replaceToFragment(getActivity(), fragment, false);
                    }
                }).build();
        verifyPhoneTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        addRegisterPhoneRelatedTask(verifyPhoneTask);
    }

    private void addRegisterPhoneRelatedTask(RegisterRelatedTask task) {
        // Null tasks are ignored, so the list holds only tasks that were built.
        if (task != null) {
            mRegPhoneRelatedTasks.add(task);
        }
    }

    private void clearRegisterPhoneRelatedTask() {
        for (RegisterRelatedTask task : mRegPhoneRelatedTasks) {
            // Only unfinished tasks are cancelled, with interruption allowed. The list is then
            // emptied whatever their state.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        mRegPhoneRelatedTasks.clear();
    }
}
