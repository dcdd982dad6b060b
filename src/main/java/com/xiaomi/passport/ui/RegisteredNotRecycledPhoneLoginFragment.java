/*
 * Shows the account already bound to a phone the user tried to register, with its name, phone line
 * and avatar, and offers one login button. newInstance keeps the phone, the user info and the
 * uplink flag in fields, and passes only args through setArguments. A click records a statistics
 * event, then calls loginByPhone with the phone and the user info's ticket token.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.passport.R;

/**
 * A phone to register turned out to have an account: shows that account, and logs in to it with
 * the phone's ticket token.
 */
public class RegisteredNotRecycledPhoneLoginFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Also returned as the page name.
     */
    private static final String TAG = "RegisteredNotRecycledPhoneLoginFragment";

    private String mPhone;
    private RegisterUserInfo mUserInfo;
    private boolean mIsUplinkReg;

    public static RegisteredNotRecycledPhoneLoginFragment newInstance(String phone, RegisterUserInfo userInfo,
            boolean isUplinkReg, Bundle args, OnLoginInterface onLoginInterface) {
        RegisteredNotRecycledPhoneLoginFragment fragment = new RegisteredNotRecycledPhoneLoginFragment();
        // These three are kept in fields, not in the arguments bundle.
        fragment.mPhone = phone;
        fragment.mUserInfo = userInfo;
        fragment.mIsUplinkReg = isUplinkReg;
        fragment.setArguments(args);
        fragment.setOnLoginInterface(onLoginInterface);
        return fragment;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_registered_phone_login, container, false);
        // A null or empty userName falls back to the masked user id.
        String userName = !TextUtils.isEmpty(mUserInfo.userName) ? mUserInfo.userName : mUserInfo.maskedUserId;
        ((TextView) view.findViewById(R.id.phone_title)).setText(
                getString(R.string.passport_registered_phone_user_name, userName));
        ((TextView) view.findViewById(R.id.phone_summary)).setText(
                getString(R.string.passport_registered_phone_num, mUserInfo.phone));
        // The avatar is fetched from the info's avatar address into the phone_icon view.
        downloadUserAvatarAndRefresh((ImageView) view.findViewById(R.id.phone_icon), mUserInfo.avatarAddress,
                getResources());
        view.findViewById(R.id.btn_login_account).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the login button has this listener, so every click here is a login; mIsUplinkReg is
        // passed through to the event.
        statPhoneRegisterCountEvent("registered_page_click_login_btn", mIsUplinkReg);
        // Logs in with the phone and the ticket token from the user info, without a password.
        loginByPhone(new PhoneTicketLoginParams.Builder().phoneTicketToken(mPhone, mUserInfo.ticketToken).build());
    }
}
