/*
 * Shows one or two accounts found for activator phone numbers and lets the user log in with one of
 * them, switch to ordinary phone login, register, or skip during setup. newInstance puts up to two
 * RegisterUserInfo/ActivatorPhoneInfo pairs into the arguments. onCreate moves them into fields,
 * reading saved state instead when the fragment is recreated, and onSaveInstanceState writes them
 * back. onCreateView then builds the screen from those fields. It picks a single-account or a
 * two-account layout, using provision variants when mOnSetupGuide is set, and fills the account
 * rows through initUserInfo. Every action view sends its clicks to onClick, which starts a login
 * or calls one of the inherited blocking switch or skip methods and records a stat event.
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
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.LicenseActivity;
import com.xiaomi.passport.v2.utils.UserLicenseUtils;

public class ActivatorPhoneLoginFragment extends PhoneLoginBaseFragment implements View.OnClickListener {
    private static final String TAG = "ActivatorPhoneLoginFragment";

    /**
     * Bundle keys for the first account pair and for the optional second pair (the "2" keys).
     */
    private static final String KEY_REGISTER_USER_INFO = "register_user_info";
    private static final String KEY_REGISTER_USER_INFO2 = "register_user_info2";
    private static final String KEY_ACTIVATOR_PHONE_INFO = "activator_phone_info";
    private static final String KEY_ACTIVATOR_PHONE_INFO2 = "activator_phone_info2";

    @Override
    protected String getPageName() {
        return TAG;
    }

    /**
     * Entries from extra are copied first, so the account keys written afterwards replace any
     * extra entries with the same names. The second pair is stored only if at least one of its
     * members is non-null; otherwise its keys are absent and onCreate reads null.
     */
    public static final ActivatorPhoneLoginFragment newInstance(RegisterUserInfo registerUserInfo1,
                                                                ActivatorPhoneInfo activatorPhoneInfo1,
                                                                RegisterUserInfo registerUserInfo2,
                                                                ActivatorPhoneInfo activatorPhoneInfo2,
                                                                Bundle extra, BaseFragment.OnLoginInterface onLoginInterface) {
        ActivatorPhoneLoginFragment fragment = new ActivatorPhoneLoginFragment();

        Bundle bundle = new Bundle();
        if (extra != null) {
            bundle.putAll(extra);
        }
        bundle.putParcelable(KEY_REGISTER_USER_INFO, registerUserInfo1);
        bundle.putParcelable(KEY_ACTIVATOR_PHONE_INFO, activatorPhoneInfo1);
        if (registerUserInfo2 != null || activatorPhoneInfo2 != null) {
            bundle.putParcelable(KEY_REGISTER_USER_INFO2, registerUserInfo2);
            bundle.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, activatorPhoneInfo2);
        }
        fragment.setArguments(bundle);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    private RegisterUserInfo mRegisterUserInfo;
    private ActivatorPhoneInfo mActivatorPhoneInfo;

    private RegisterUserInfo mRegisterUserInfo2;
    private ActivatorPhoneInfo mActivatorPhoneInfo2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments because, after the first onCreate, the arguments no
        // longer hold the pairs.
        Bundle argument = savedInstanceState != null ? savedInstanceState : getArguments();
        mRegisterUserInfo = argument.getParcelable(KEY_REGISTER_USER_INFO);
        mActivatorPhoneInfo = argument.getParcelable(KEY_ACTIVATOR_PHONE_INFO);
        // After these removals the arguments no longer hold the entries, and these fields are the
        // only copy; onSaveInstanceState keeps them for a recreated fragment.
        argument.remove(KEY_REGISTER_USER_INFO);
        argument.remove(KEY_ACTIVATOR_PHONE_INFO);

        // These read null when newInstance skipped the second pair, and onCreateView then treats
        // the screen as one machine.
        mRegisterUserInfo2 = argument.getParcelable(KEY_REGISTER_USER_INFO2);
        mActivatorPhoneInfo2 = argument.getParcelable(KEY_ACTIVATOR_PHONE_INFO2);
        argument.remove(KEY_REGISTER_USER_INFO2);
        argument.remove(KEY_ACTIVATOR_PHONE_INFO2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_REGISTER_USER_INFO, mRegisterUserInfo);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO, mActivatorPhoneInfo);
        outState.putParcelable(KEY_REGISTER_USER_INFO2, mRegisterUserInfo2);
        outState.putParcelable(KEY_ACTIVATOR_PHONE_INFO2, mActivatorPhoneInfo2);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-account layout is used only when both second fields are non-null, so a
        // half-filled second pair still counts as one machine. If both pairs share a maskedUserId,
        // one row is shown that lists both phone numbers.
        boolean oneMachine = (mRegisterUserInfo2 == null || mActivatorPhoneInfo2 == null);
        boolean oneUserForTwoMachine = !oneMachine && TextUtils.equals(mRegisterUserInfo.maskedUserId,
                mRegisterUserInfo2.maskedUserId);
        boolean oneUserInfo = oneMachine || oneUserForTwoMachine;
        int layoutId = oneUserInfo ? R.layout.passport_activator_phone_login :
                R.layout.passport_activator_phones_layout;
        // The setup-guide layouts replace the normal ones but follow the same single-or-two
        // choice.
        if (mOnSetupGuide) {
            layoutId = oneUserInfo ? R.layout.passport_miui_provision_activator_phone_login :
                    R.layout.passport_miui_provision_activator_phones_layout;
        }

        View view = inflater.inflate(layoutId, container, false);

        // In the single-account layout these rows may be missing; the checkbox listener
        // null-checks them, while the two-account branch below dereferences both.
        View userInfo1 = view.findViewById(R.id.phone_user1);
        View userInfo2= view.findViewById(R.id.phone_user2);
        final Button loginBtn = (Button) view.findViewById(R.id.btn_login_account);

        final View otherAccountView = view.findViewById(R.id.other_account_layout);

        TextView topPrompt = (TextView) view.findViewById(R.id.top_prompt);
        if (topPrompt != null) {
            topPrompt.setText(R.string.passport_select_the_login_account);
        }

        if (oneUserInfo) {
            if (oneUserForTwoMachine) {
                // Passing the second phone makes initUserInfo show both numbers under a single
                // name.
                initUserInfo(view, mRegisterUserInfo, mRegisterUserInfo2.phone);
            } else {
                initUserInfo(view, mRegisterUserInfo, null);
            }

            // In the single layout the login button always uses the first pair.
            loginBtn.setOnClickListener(this);
        } else {
            // In the two-account layout each row acts as a login button for its own pair, so it
            // gets a click listener and a visible arrow.
            userInfo1.setOnClickListener(this);
            userInfo2.setOnClickListener(this);

            initUserInfo(userInfo1, mRegisterUserInfo, null);
            initUserInfo(userInfo2, mRegisterUserInfo2, null);

            View arrowRight = userInfo1.findViewById(R.id.arrow_right);
            arrowRight.setVisibility(View.VISIBLE);

            arrowRight = userInfo2.findViewById(R.id.arrow_right);
            arrowRight.setVisibility(View.VISIBLE);
            // This optional row is reused as a "log in with other account" entry: its title is
            // replaced and its summary is hidden.
            if (otherAccountView != null) {
                otherAccountView.setOnClickListener(this);

                TextView title = (TextView) otherAccountView.findViewById(R.id.phone_title);
                title.setText(R.string.passport_login_other_account);

                View phoneSummary = otherAccountView.findViewById(R.id.phone_summary);
                phoneSummary.setVisibility(View.GONE);

                arrowRight = otherAccountView.findViewById(R.id.arrow_right);
                arrowRight.setVisibility(View.VISIBLE);
            }
        }
        final TextView loginOtherAccount = (TextView) view.findViewById(R.id.login_other_account);
        if (loginOtherAccount != null) {
            loginOtherAccount.setOnClickListener(this);
        }
        final TextView regNewAccount = (TextView) view.findViewById(R.id.reg_new_account);
        if (regNewAccount != null) {
            regNewAccount.setVisibility(View.VISIBLE);
            regNewAccount.setOnClickListener(this);
        }

        final CheckBox licenseCheckBox = (CheckBox) view.findViewById(R.id.license);
        // Every action view is enabled only while the license box is checked; views missing from
        // the current layout are skipped by the null checks.
        new UserLicenseUtils().initLoginCheckBox(getActivity(), licenseCheckBox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (loginBtn != null) {
                    loginBtn.setEnabled(isChecked);
                }
                if (userInfo1 != null) {
                    userInfo1.setEnabled(isChecked);
                }
                if (userInfo2 != null) {
                    userInfo2.setEnabled(isChecked);
                }
                if (otherAccountView != null) {
                    otherAccountView.setEnabled(isChecked);
                }
                if (regNewAccount != null) {
                    regNewAccount.setEnabled(isChecked);
                }
                if (loginOtherAccount != null) {
                    loginOtherAccount.setEnabled(isChecked);
                }
            }
        });

        TextView extraLicense = (TextView) view.findViewById(R.id.extra_license);
        // The operator license text always comes from the first pair, even in the two-account
        // layout; tapping it opens LicenseActivity with that pair's operatorLink.
        if (extraLicense != null && mActivatorPhoneInfo != null) {
            extraLicense.setVisibility(View.VISIBLE);
            extraLicense.setText(mActivatorPhoneInfo.copyWriter);
            extraLicense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = LicenseActivity.newCustomLicenseInstance(getActivity(),
                            mActivatorPhoneInfo.operatorLink);
                    startActivity(intent);
                }
            });
        }
        TextView skipLoginButton =(TextView) view.findViewById(R.id.btn_skip_login);
        if (skipLoginButton != null) {
            // The skip button is visible only during the setup guide.
            skipLoginButton.setVisibility(mOnSetupGuide? View.VISIBLE: View.GONE);
            skipLoginButton.setOnClickListener(this);
        }
        return view;

    }

    /**
     * Fills the icon, title and summary inside parentView, and does nothing if the view or the
     * info is null. The title uses userName and falls back to maskedUserId when the name is empty.
     */
    private void initUserInfo(View parentView, RegisterUserInfo registerUserInfo,
                              String oneUserPhone) {
        if (parentView == null || registerUserInfo == null) {
            return;
        }
        ImageView avatar = (ImageView) parentView.findViewById(R.id.phone_icon);
        TextView title = (TextView) parentView.findViewById(R.id.phone_title);
        TextView phoneSummary = (TextView) parentView.findViewById(R.id.phone_summary);

        String userName = !TextUtils.isEmpty(registerUserInfo.userName)
                ? registerUserInfo.userName
                : registerUserInfo.maskedUserId;
        title.setText(
                getString(R.string.passport_registered_phone_user_name, userName));

        String phoneNum = registerUserInfo.phone;
        // For example, phone "138****0000" with oneUserPhone "139****1111" becomes
        // "138****0000\n139****1111", so both numbers appear on separate lines of the summary.
        if (!TextUtils.isEmpty(oneUserPhone)) {
            phoneNum = String.format("%s\n%s", phoneNum, oneUserPhone);
        }
        phoneSummary.setText(getString(R.string.passport_registered_phone_num, phoneNum));

        downloadUserAvatarAndRefresh(avatar, registerUserInfo.avatarAddress, getResources());
    }

    @Override
    public void onClick(View view) {
        // Login clicks pass the number of accounts shown and a position: the single-account button
        // sends (1, 0), and the two rows send (2, 1) and (2, 2). Both "other account" entries
        // record the same event and open phone login.
        final int id = view.getId();
        if (id == R.id.btn_login_account) {
            login(mActivatorPhoneInfo, 1, 0);
        } else if (id == R.id.phone_user1) {
            login(mActivatorPhoneInfo, 2, 1);
        } else if (id == R.id.phone_user2) {
            login(mActivatorPhoneInfo2, 2, 2);
        } else if (id == R.id.login_other_account) {
            statActivatorPhoneEvent("login_other_account", "login");
            blockingSwitchToPhoneLoginFragment();
        } else if (id == R.id.reg_new_account) {
            statActivatorPhoneEvent("click_downLink_reg_btn", "login");
            blockingSwitchToInputPhoneRegisterFragment();
        } else if (id == R.id.btn_skip_login) {
            blockingSkipLoginDialogForFindDevice();
        } else if (id == R.id.other_account_layout) {
            statActivatorPhoneEvent("login_other_account", "login");
            blockingSwitchToPhoneLoginFragment();
        }
    }

    /**
     * Records the click with the count and index first, then starts the blocking login with the
     * chosen pair.
     */
    private void login(ActivatorPhoneInfo activatorPhoneInfo, int sumOfActivatorPhones, int index) {
        statActivatorPhoneEvent("click_login_btn", sumOfActivatorPhones, index);
        blockingLoginByActivatorPhone(activatorPhoneInfo);
    }

    @Override
    protected void statProvisionClickSkipLoginBtn() {
        // Both provision overrides call super first, then add an activator-specific event with
        // value 0.
        super.statProvisionClickSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_skip_login_btn", 0);
    }

    @Override
    protected void statProvisionClickConfirmSkipLoginBtn() {
        super.statProvisionClickConfirmSkipLoginBtn();
        statActivatorPhoneEvent("provision_click_confirm_skip_login_btn", 0);
    }
}
