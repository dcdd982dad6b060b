/*
 * Shows a two-choice screen for a phone number that may already belong to an account: log in to
 * that account or register a new one. The registration details, phone number and uplink flag reach
 * the fragment through the arguments bundle that newInstance builds. onCreate moves them into
 * fields, and onSaveInstanceState keeps them across recreation. A click on either button records a
 * stat event and then replaces this fragment with the login fragment or with the password-entry
 * fragment for registration.
 */
package com.xiaomi.passport.v2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.RegisteredNotRecycledPhoneLoginFragment;
import com.xiaomi.passport.utils.SysHelper;

public class ProbablyRecyclePhoneFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ProbablyRecyclePhoneFragment";

    private static final String KEY_REGISTER_USER_INFO = "register_user_info";
    private RegisterUserInfo mRegisterUserInfo;
    private String mPhoneNum;
    private boolean mIsUplinkReg;

    /**
     * registerUserInfo must be non-null or this throws. The caller's arguments are copied first so
     * the three entries written after them win over any same-named keys. The login callback is set
     * on the fragment object, not stored in the bundle.
     */
    public static ProbablyRecyclePhoneFragment newInstance(RegisterUserInfo registerUserInfo, String phoneNum,
                                                           boolean isUplinkReg, Bundle arguments,
                                                           BaseFragment.OnLoginInterface onLoginInterface) {
        if (registerUserInfo == null) {
            throw new IllegalArgumentException("register user info should not be null");
        }
        Bundle bundle = new Bundle();
        if (arguments != null) {
            bundle.putAll(arguments);
        }
        bundle.putParcelable(KEY_REGISTER_USER_INFO, registerUserInfo);
        bundle.putString("extra_phone", phoneNum);
        bundle.putBoolean("extra_is_uplink_reg", isUplinkReg);
        ProbablyRecyclePhoneFragment fragment = new ProbablyRecyclePhoneFragment();
        fragment.setArguments(bundle);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation savedInstanceState is null, so the bundle from newInstance is read.
        // After recreation the saved state is read instead, which still holds the entries removed
        // here.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
        mRegisterUserInfo = arguments.getParcelable(KEY_REGISTER_USER_INFO);
        // Removed after reading so the arguments bundle forwarded by login() and register() does
        // not carry these entries. The uplink flag is not removed, so it is forwarded. A recreated
        // fragment reads all three from what onSaveInstanceState kept.
        arguments.remove(KEY_REGISTER_USER_INFO);
        mPhoneNum = arguments.getString("extra_phone");
        arguments.remove("extra_phone");
        mIsUplinkReg = arguments.getBoolean("extra_is_uplink_reg");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three fields are written back because onCreate removed two of them from the
        // arguments, so the arguments alone could not restore them.
        outState.putParcelable(KEY_REGISTER_USER_INFO, mRegisterUserInfo);
        outState.putString("extra_phone", mPhoneNum);
        outState.putBoolean("extra_is_uplink_reg", mIsUplinkReg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mOnSetupGuide picks the provisioning layout or the regular one, and both are wired by
        // the same lookups below.
        final View layout = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_probably_recycle_phone :
                R.layout.passport_probably_recycle_phone, container, false);
        TextView changeNumberView = (TextView) layout.findViewById(R.id.login_other_account);
        // These two views are null-checked because a layout may lack them. The login and register
        // buttons are used unchecked, so both layouts must contain them.
        if (changeNumberView != null) {
            changeNumberView.setOnClickListener(this);
        }
        TextView regNewView = (TextView) layout.findViewById(R.id.reg_new_account);
        if (regNewView != null) {
            regNewView.setVisibility(View.VISIBLE);
            regNewView.setOnClickListener(this);
        }
        Button loginView = (Button) layout.findViewById(R.id.btn_login_account);
        Button regView = (Button) layout.findViewById(R.id.btn_reg_account);
        loginView.setOnClickListener(this);
        regView.setOnClickListener(this);
        return layout;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the two button ids lead anywhere. Any other view routed here is ignored.
        if (id == R.id.btn_login_account) {
            login(mRegisterUserInfo, mPhoneNum);
        } else if (id == R.id.btn_reg_account) {
            register(mRegisterUserInfo, mPhoneNum);
        }
    }

    private void login(RegisterUserInfo info, String phone) {
        statPhoneRegisterCountEvent("recycled_page_click_login_btn", mIsUplinkReg);
        // The true flag and the stripped arguments are handed on with the phone and registration
        // info. The host activity's current fragment is replaced.
        RegisteredNotRecycledPhoneLoginFragment fragment = RegisteredNotRecycledPhoneLoginFragment.newInstance(phone,
                info, true, getArguments(), mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);
    }

    private void register(RegisterUserInfo info, String phone) {
        statPhoneRegisterCountEvent("recycled_page_click_reg_btn", mIsUplinkReg);
        // The params pair the phone number given to this fragment with the ticket token from the
        // registration info. The next fragment, however, is given info.phone as its number.
        PhoneTokenRegisterParams params = new PhoneTokenRegisterParams.Builder()
                .phoneTicketToken(phone, info.ticketToken)
                .build();
        InputRegisterPasswordFragment fragment = InputRegisterPasswordFragment
                .newInstance(info.phone, params, getArguments(), mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);
    }
}
