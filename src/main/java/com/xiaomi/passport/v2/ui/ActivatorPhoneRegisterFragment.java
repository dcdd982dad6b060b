/*
 * Shows one or two phone numbers that can register a new account, then starts registration for the
 * one the user picks. The two factories put up to two RegisterUserInfo/ActivatorPhoneInfo pairs
 * and an optional typed phone into the arguments. onCreate moves these into fields, and
 * onSaveInstanceState writes them back under the same keys. onCreateView picks a single-number or
 * a dual-number layout depending on whether the second pair is complete. onClick maps each clicked
 * view to register(), or to the inherited switch-to-login and skip-login flows. register() picks
 * the activator route or the phone-ticket route depending on whether activator info exists and
 * whether a phone was typed.
 */
package com.xiaomi.passport.v2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.R;
import com.xiaomi.passport.interfaces.PassportInterface;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.LicenseActivity;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

/**
 * Uses inherited state and helpers from PhoneLoginBaseFragment: mOnSetupGuide, the stat methods
 * and the blocking register, switch and skip flows.
 */
public class ActivatorPhoneRegisterFragment extends PhoneLoginBaseFragment implements View.OnClickListener {
    private static final String TAG = "ActivatorRegisterFragment";

    /**
     * The same keys serve the arguments bundle and the saved-state bundle, so onCreate can read
     * either with one code path; "extra_phone" plays the same role for the typed phone.
     */
    private static final String KEY_REGISTER_USER_INFO = "register_user_info";
    private static final String KEY_ACTIVATOR_PHONE_INFO = "activator_phone_info";
    private static final String KEY_REGISTER_USER_INFO2 = "register_user_info2";
    private static final String KEY_ACTIVATOR_PHONE_INFO2 = "activator_phone_info2";

    /**
     * The first number. onCreateView reads its phone in both layouts without a null check, so
     * every factory must supply it.
     */
    private RegisterUserInfo mRegisterUserInfo;
    private ActivatorPhoneInfo mActivatorPhoneInfo;
    /**
     * The optional second number. Only when this pair and mActivatorPhoneInfo2 are both non-null
     * does onCreateView use the dual layout.
     */
    private RegisterUserInfo mRegisterUserInfo2;
    private ActivatorPhoneInfo mActivatorPhoneInfo2;
    /**
     * Set only through newInputPhoneInstance. When it is non-empty, register() takes the ticket
     * route even if activator info is present.
     */
    private String mPhoneNum;

    /**
     * Extras are copied first, so the fixed keys written afterwards override any same-named
     * entries in extras. The callback is handed over by setter, not through the bundle.
     */
    public static final ActivatorPhoneRegisterFragment newDualPhoneInstance(RegisterUserInfo registerUserInfo1, ActivatorPhoneInfo activatorPhoneInfo1, RegisterUserInfo registerUserInfo2,
                                                                            ActivatorPhoneInfo activatorPhoneInfo2, Bundle extras, final BaseFragment.OnLoginInterface callback) {
        ActivatorPhoneRegisterFragment fragment = new ActivatorPhoneRegisterFragment();
        Bundle bundle = new Bundle();
        if (extras != null) {
            bundle.putAll(extras);
        }
        bundle.putParcelable(KEY_REGISTER_USER_INFO, registerUserInfo1);
        bundle.putParcelable(KEY_ACTIVATOR_PHONE_INFO, activatorPhoneInfo1);
        bundle.putParcelable(KEY_REGISTER_USER_INFO2, registerUserInfo2);
        bundle.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, activatorPhoneInfo2);
        fragment.setArguments(bundle);
        fragment.setOnLoginInterface(callback);
        return fragment;
    }

    /**
     * No activator info is stored, so mActivatorPhoneInfo and both second-pair fields end up null.
     * The fragment then shows the single layout, hides the extra license and registers through the
     * ticket route with the given phone.
     */
    public static final ActivatorPhoneRegisterFragment newInputPhoneInstance(String phone, RegisterUserInfo registerUserInfo, Bundle extras, final BaseFragment.OnLoginInterface callback) {
        Bundle bundle = new Bundle();
        if (extras != null) {
            bundle.putAll(extras);
        }
        bundle.putParcelable(KEY_REGISTER_USER_INFO, registerUserInfo);
        bundle.putString("extra_phone", phone);
        ActivatorPhoneRegisterFragment fragment = new ActivatorPhoneRegisterFragment();
        fragment.setArguments(bundle);
        fragment.setOnLoginInterface(callback);
        return fragment;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation savedInstanceState is null and the arguments are used. After that the
        // arguments no longer hold these keys, so a recreated fragment depends on the saved state.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

        // Each value is read once and then removed, so afterwards the arguments hold only the
        // caller's extras. A later read of these keys returns null; a recreated fragment reads
        // them from what onSaveInstanceState kept.
        mRegisterUserInfo = bundle.getParcelable(KEY_REGISTER_USER_INFO);
        mActivatorPhoneInfo = bundle.getParcelable(KEY_ACTIVATOR_PHONE_INFO);
        bundle.remove(KEY_REGISTER_USER_INFO);
        bundle.remove(KEY_ACTIVATOR_PHONE_INFO);

        mRegisterUserInfo2 = bundle.getParcelable(KEY_REGISTER_USER_INFO2);
        mActivatorPhoneInfo2 = bundle.getParcelable(KEY_ACTIVATOR_PHONE_INFO2);
        bundle.remove(KEY_REGISTER_USER_INFO2);
        bundle.remove(KEY_ACTIVATOR_PHONE_INFO2);

        // Stays null for fragments built by newDualPhoneInstance.
        mPhoneNum = bundle.getString("extra_phone");
        bundle.remove("extra_phone");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are written as well, so a restored fragment makes the same single or dual
        // layout choice as before.
        outState.putParcelable(KEY_REGISTER_USER_INFO, mRegisterUserInfo);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO, mActivatorPhoneInfo);
        outState.putParcelable(KEY_REGISTER_USER_INFO2, mRegisterUserInfo2);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, mActivatorPhoneInfo2);
        outState.putString("extra_phone", mPhoneNum);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both second-pair fields must be present for the dual layout. For example,
        // newInputPhoneInstance leaves both null, which gives singleLayout = true. mOnSetupGuide
        // then chooses between the provision and the normal variant of the chosen layout.
        final boolean singleLayout = mRegisterUserInfo2 == null || mActivatorPhoneInfo2 == null;
        View view = inflater.inflate(singleLayout ? mOnSetupGuide ? R.layout.passport_miui_provision_activator_phone_register :
                R.layout.passport_activator_phone_register : mOnSetupGuide ? R.layout.passport_miui_provision_activator_phones_layout : R.layout.passport_activator_phones_layout, container, false);
        // Which of these views exist depends on the inflated layout; findViewById yields null for
        // ids that are absent. That is why the license listener below null-checks each one.
        final View phone1RootView = view.findViewById(R.id.phone_user1);
        final View phone2RootView = view.findViewById(R.id.phone_user2);
        final Button registerBtn = (Button) view.findViewById(R.id.btn_register);
        final View otherAccountLayout = view.findViewById(R.id.other_account_layout);
        final TextView topPrompt = (TextView) view.findViewById(R.id.top_prompt);
        if (topPrompt != null)
            topPrompt.setText(R.string.passport_select_the_register_phone);
        final TextView regNewAccountView = (TextView) view.findViewById(R.id.reg_new_account);
        if (regNewAccountView != null) {
            regNewAccountView.setVisibility(View.GONE);
        }
        // In the single layout only the register button starts registration. In the dual layout
        // each phone row is itself the clickable entry.
        if (singleLayout) {
            registerBtn.setOnClickListener(this);
            final TextView userPhone = (TextView) view.findViewById(R.id.user_phone);
            userPhone.setText(getString(R.string.passport_registered_phone_num, mRegisterUserInfo.phone));
        } else {
            //双卡用户列表
            phone1RootView.setOnClickListener(this);
            phone2RootView.setOnClickListener(this);
            //show arrow right
            View arrow1 = phone1RootView.findViewById(R.id.arrow_right);
            arrow1.setVisibility(View.VISIBLE);
            View arrow2 = phone2RootView.findViewById(R.id.arrow_right);
            arrow2.setVisibility(View.VISIBLE);

            // The dual branch also dereferences mActivatorPhoneInfo (slotId) and mRegisterUserInfo
            // without checks, so the first pair must be complete here too.
            ImageView phoneIcon1 = (ImageView) phone1RootView.findViewById(R.id.phone_icon);
            phoneIcon1.setImageResource(mOnSetupGuide ? R.drawable.passport_miui_provision_sim_dual : R.drawable.passport_sim_dual);
            TextView phoneTitle1 = (TextView) phone1RootView.findViewById(R.id.phone_title);
            phoneTitle1.setText(mRegisterUserInfo.phone);
            TextView operator1 = (TextView) phone1RootView.findViewById(R.id.phone_summary);

            ImageView phoneIcon2 = (ImageView) phone2RootView.findViewById(R.id.phone_icon);
            phoneIcon2.setImageResource(mOnSetupGuide ? R.drawable.passport_miui_provision_sim_dual : R.drawable.passport_sim_dual);
            TextView phoneTitle2 = (TextView) phone2RootView.findViewById(R.id.phone_title);
            phoneTitle2.setText(mRegisterUserInfo2.phone);
            TextView operator2 = (TextView) phone2RootView.findViewById(R.id.phone_summary);
            // Operator names are looked up by each SIM's slotId through the optional
            // PassportInterface. Without it, the summary lines are hidden instead of left blank.
            final PassportInterface passportInterface = PassportExternal.getPassportInterface();
            if (passportInterface != null) {
                operator1.setText(passportInterface.getSimOperatorName(mActivatorPhoneInfo.slotId));
                operator2.setText(passportInterface.getSimOperatorName(mActivatorPhoneInfo2.slotId));
            } else {
                operator1.setVisibility(View.GONE);
                operator2.setVisibility(View.GONE);
            }

            // The "other account" row reuses the phone-row ids (phone_title, phone_summary,
            // arrow_right), so it is relabelled, its summary is hidden and its arrow is shown.
            if (otherAccountLayout != null) {
                otherAccountLayout.setOnClickListener(this);
                TextView loginOtherAccount = (TextView) otherAccountLayout.findViewById(R.id.phone_title);
                loginOtherAccount.setText(R.string.passport_login_other_account);
                View summary = otherAccountLayout.findViewById(R.id.phone_summary);
                summary.setVisibility(View.GONE);
                final View arrow = otherAccountLayout.findViewById(R.id.arrow_right);
                arrow.setVisibility(View.VISIBLE);
            }
        }
        final TextView loginOtherAccount = (TextView) view.findViewById(R.id.login_other_account);
        if (loginOtherAccount != null) {
            loginOtherAccount.setOnClickListener(this);
        }
        // Checking or unchecking the license toggles every entry point that exists in this layout.
        // While it is unchecked, none of these views can be used to register or switch account.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.license);
        new UserLicenseUtils().initRegisterCheckBox(getActivity(), checkBox, new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (registerBtn != null) {
                    registerBtn.setEnabled(isChecked);
                }
                if (phone1RootView != null) {
                    phone1RootView.setEnabled(isChecked);
                }
                if (phone2RootView != null) {
                    phone2RootView.setEnabled(isChecked);
                }
                if (loginOtherAccount != null) {
                    loginOtherAccount.setEnabled(isChecked);
                }
                if (otherAccountLayout != null) {
                    otherAccountLayout.setEnabled(isChecked);
                }
            }
        });
        final TextView extraLicense = (TextView) view.findViewById(R.id.extra_license);
        // The operator's extra license is shown only when first activator info exists. Its
        // copyWriter text and operatorLink come from mActivatorPhoneInfo, not from the second SIM.
        if (extraLicense != null && mActivatorPhoneInfo != null) {
            extraLicense.setVisibility(View.VISIBLE);
            extraLicense.setText(mActivatorPhoneInfo.copyWriter);
            extraLicense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = LicenseActivity.newCustomLicenseInstance(
                            getActivity(), mActivatorPhoneInfo.operatorLink);
                    startActivity(intent);
                }
            });
        }
        final TextView skipLoginButton = (TextView) view.findViewById(R.id.btn_skip_login);
        if (skipLoginButton != null) {
            // The skip button is shown only during the setup guide, but it is given a listener
            // whenever it exists in the layout.
            skipLoginButton.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            skipLoginButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The last two arguments of register() are stat values. btn_register sends (1, 0) for the
        // single layout, while phone_user1 and phone_user2 send (2, 1) and (2, 2).
        // login_other_account and other_account_layout lead to the same stat and the same switch.
        final int id = v.getId();
        if (id == R.id.btn_register) {
            register(mRegisterUserInfo, mActivatorPhoneInfo, mPhoneNum, 1, 0);
        } else if (id == R.id.phone_user1) {
            register(mRegisterUserInfo, mActivatorPhoneInfo, mPhoneNum, 2, 1);
        } else if (id == R.id.phone_user2) {
            register(mRegisterUserInfo2, mActivatorPhoneInfo2, mPhoneNum, 2, 2);
        } else if (id == R.id.login_other_account) {
            statActivatorPhoneEvent("login_other_account", "register");
            blockingSwitchToPhoneLoginFragment();
        } else if (id == R.id.btn_skip_login) {
            blockingSkipLoginDialogForFindDevice();
        } else if (id == R.id.other_account_layout) {
            statActivatorPhoneEvent("login_other_account", "register");
            blockingSwitchToPhoneLoginFragment();
        }
    }

    /**
     * Both skip-login stat overrides call the base version first, then log an extra activator
     * event with value 0.
     */
    @Override
    protected void statProvisionClickSkipLoginBtn() {
        super.statProvisionClickSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_skip_login_btn", 0);
    }

    @Override
    protected void statProvisionClickConfirmSkipLoginBtn() {
        super.statProvisionClickConfirmSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_confirm_skip_login_btn", 0);
    }

    /**
     * For example, tapping phone_user2 in the dual layout passes mRegisterUserInfo2 and
     * mActivatorPhoneInfo2 with a null phone. That takes the activator route and logs (2, 2).
     */
    private void register(RegisterUserInfo registerUserInfo, ActivatorPhoneInfo activatorPhoneInfo, String phone, int sumOfActivatorPhones, int simIndex) {
        // The activator route is taken only when activator info exists and no phone was given.
        // For example, a typed-in phone "138..." with null activator info goes to the ticket route.
        final boolean isActivatorPhone = activatorPhoneInfo != null && TextUtils.isEmpty(phone);
        if (isActivatorPhone) {
            statActivatorPhoneEvent("click_reg_btn", sumOfActivatorPhones, simIndex);//sumOfActivatorPhones 1:single sim 2: dual sim, simIndex :1 sim 1 2:sim2
            blockingRegisterGivenNeedPwdConfigure(activatorPhoneInfo);
        } else {
            statPhoneTicketEvent("click_reg_btn");
            // Combines the passed phone with the ticket token carried in registerUserInfo.
            PhoneTokenRegisterParams params = new PhoneTokenRegisterParams.Builder()
                    .phoneTicketToken(phone, registerUserInfo.ticketToken)
                    .build();
            // The ticket route dereferences registerUserInfo, so it must be non-null whenever
            // activator info is missing or a phone was typed.
            registerGivenNeedPwdConfigure(registerUserInfo.phone, params);
        }
    }

}
