/*
 * Replaces RegisterRelatedTask's request with a phone lookup, and its success step with routing by
 * the phone's status. The Builder gives the phone with either an SMS ticket (downlink) or the
 * hashed SIM id and vKey2 pair (uplink). doInBackground stores the service's answer in mUserInfo,
 * which onRegSuccess then reads on the main thread. The parent gets a bare builder, so no progress
 * dialog is shown, and failures other than access denied use its default alert dialog.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.RegisteredNotRecycledPhoneLoginFragment;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.widget.AlertDialog;

/**
 * Checks a phone for registration with the sign-in service, proving it by its SMS code (downlink)
 * or by its activated SIM (uplink), and goes on by what the service knows of it: a phone without
 * an account to the password of a new one, a registered phone to logging in to its account
 * (unless runnables for these are set), a possibly recycled phone to its runnable. A phone that may
 * not register offers to change the phone.
 */
public class VerifyRegisterPhoneTask extends RegisterRelatedTask {
    private static final String TAG = "VerifyRegisterPhoneTask";

    /**
     * Separate from the parent's builder; the parent keeps an empty one of its own type, used only
     * for its default dialog handling.
     */
    private final Builder mBuilder;
    /**
     * Assigned in doInBackground before RESULT_OK is returned, and onRegSuccess runs only on
     * RESULT_OK, so it reads the value of this run.
     */
    private RegisterUserInfo mUserInfo;

    private VerifyRegisterPhoneTask(Builder builder) {
        super(builder.mActivity, new RegisterRelatedTask.Builder(builder.mActivity));
        mBuilder = builder;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        QueryPhoneInfoParams.Builder query = new QueryPhoneInfoParams.Builder();
        // Uplink proves the phone by the SIM's hashed id and vKey2 with its nonce; downlink proves
        // it by the ticket from the SMS code. Only the chosen way's fields are read.
        if (mBuilder.mIsUplinkReg) {
            query.uplink(mBuilder.mPhone, mBuilder.mHashedSimId, mBuilder.mVKey2, mBuilder.mVKey2Nonce);
        } else {
            query.phoneTicket(mBuilder.mPhone, mBuilder.mPhoneTicket);
        }
        try {
            mUserInfo = XMPassport.queryPhoneUserInfo(query.build());
            return RESULT_OK;
        } catch (Exception e) {
            AccountLog.e(TAG, "verify register phone", e);
            // Any exception is logged and turned into a result code, so onRegFailed gets, for
            // example, 1 for an IOException.
            return getResultCode(e);
        }
    }

    @Override
    protected void onRegSuccess() {
        // Not registered: a set runnable takes over. Otherwise the screen moves on to choosing the
        // new account's password, with the ticket token as proof of the phone.
        if (mUserInfo.status == RegisterUserInfo.STATUS_NOT_REGISTERED) {
            if (mBuilder.mNotRegisteredRunnable != null) {
                mBuilder.mNotRegisteredRunnable.run(mUserInfo);
            } else {
                // Uses the ticket token that the lookup returned, not the phone ticket given to
                // the builder.
                PhoneTokenRegisterParams params = new PhoneTokenRegisterParams.Builder()
                        .phoneTicketToken(mBuilder.mPhone, mUserInfo.ticketToken).build();
                SysHelper.replaceToFragment(mActivity, InputRegisterPasswordFragment.newInstance(mUserInfo.phone,
                        params, nextArguments(), mBuilder.mOnLoginInterface), false);
            }
        } else if (mUserInfo.status == RegisterUserInfo.STATUS_REGISTERED_NOT_RECYCLED) {
            // Registered and not recycled: the phone's account exists, so by default its login
            // screen is shown and told whether the phone came by uplink.
            if (mBuilder.mRegisteredNotRecycledRunnable != null) {
                mBuilder.mRegisteredNotRecycledRunnable.run(mUserInfo);
            } else {
                SysHelper.replaceToFragment(mActivity, RegisteredNotRecycledPhoneLoginFragment.newInstance(
                        mBuilder.mPhone, mUserInfo, mBuilder.mIsUplinkReg, nextArguments(),
                        mBuilder.mOnLoginInterface), false);
            }
        } else {
            // Any other status counts as possibly recycled and is handled only by this runnable;
            // there is no default screen, so it must be set whenever the lookup can return that
            // status.
            mBuilder.mPossiblyRecycledRunnable.run(mUserInfo);
        }
    }

    @Override
    protected void onRegFailed(int resultCode) {
        // Access denied means the phone may not register. The dialog's positive button hands over
        // to the change-phone listener, and cancel just closes it.
        if (resultCode == RESULT_ACCESS_DENIED) {
            new AlertDialog.Builder(mActivity).setTitle(R.string.passport_reg_failed)
                    .setMessage(mActivity.getString(R.string.passport_error_access_denied))
                    .setPositiveButton(R.string.passport_reg_btn_using_other_phone, mBuilder.mChangePhoneListener)
                    .setNegativeButton(android.R.string.cancel, null).create().show();
        } else {
            // Other codes use the parent's handling, which with the bare builder shows the code's
            // message in an alert dialog.
            super.onRegFailed(resultCode);
        }
    }

    /** The arguments of the screen that follows. */
    private Bundle nextArguments() {
        // Carries the setup-guide flag, the caller package and the region to whichever screen
        // onRegSuccess opens by default.
        Bundle args = new Bundle();
        args.putBoolean(BaseFragment.EXTRA_ON_SETUP_GUIDE, mBuilder.mOnSetupGuide);
        args.putString(BaseFragment.EXTRA_CALLER_PACKAGE, mBuilder.mCallerPackageName);
        args.putString(BaseFragment.EXTRA_BUILD_REGION_INFO, mBuilder.mRegion);
        return args;
    }

    /**
     * Receives the lookup's user info on the main thread in place of the default next step.
     */
    public interface onVerifySuccessRunnable {
        void run(RegisterUserInfo userInfo);
    }

    public static class Builder {
        private final Activity mActivity;
        private final boolean mIsUplinkReg;
        private final boolean mOnSetupGuide;
        private final String mCallerPackageName;
        private String mPhone;
        private String mPhoneTicket;
        private String mHashedSimId;
        private String mVKey2;
        private String mVKey2Nonce;
        private String mRegion;
        private BaseFragment.OnLoginInterface mOnLoginInterface;
        private DialogInterface.OnClickListener mChangePhoneListener;
        private onVerifySuccessRunnable mNotRegisteredRunnable;
        private onVerifySuccessRunnable mPossiblyRecycledRunnable;
        private onVerifySuccessRunnable mRegisteredNotRecycledRunnable;

        /**
         * The verification way and the setup-guide context are fixed at construction; everything
         * else is set through optional setters.
         */
        public Builder(Activity activity, boolean isUplinkReg, boolean onSetupGuide, String callerPackageName) {
            mActivity = activity;
            mIsUplinkReg = isUplinkReg;
            mOnSetupGuide = onSetupGuide;
            mCallerPackageName = callerPackageName;
        }

        public Builder setRegPhoneNum(String phone) {
            mPhone = phone;
            return this;
        }

        public Builder setPhoneTicket(String phoneTicket) {
            mPhoneTicket = phoneTicket;
            return this;
        }

        public Builder setHashedSimId(String hashedSimId) {
            mHashedSimId = hashedSimId;
            return this;
        }

        public Builder setVKey2(String vKey2) {
            mVKey2 = vKey2;
            return this;
        }

        public Builder setVKey2Nonce(String vKey2Nonce) {
            mVKey2Nonce = vKey2Nonce;
            return this;
        }

        public Builder setRegion(String region) {
            mRegion = region;
            return this;
        }

        public Builder setOnLoginInterface(BaseFragment.OnLoginInterface onLoginInterface) {
            mOnLoginInterface = onLoginInterface;
            return this;
        }

        /**
         * Used only by the access-denied dialog's change-phone button.
         */
        public Builder setOnClickChangePhoneListenerIfPhoneRestricted(DialogInterface.OnClickListener listener) {
            mChangePhoneListener = listener;
            return this;
        }

        public Builder setNotRegisteredPhoneRunnable(onVerifySuccessRunnable runnable) {
            mNotRegisteredRunnable = runnable;
            return this;
        }

        public Builder setPossiblyRecycledPhoneRunnable(onVerifySuccessRunnable runnable) {
            mPossiblyRecycledRunnable = runnable;
            return this;
        }

        public Builder setRegisteredNotRecycledPhoneRunnable(onVerifySuccessRunnable runnable) {
            mRegisteredNotRecycledRunnable = runnable;
            return this;
        }

        public VerifyRegisterPhoneTask build() {
            return new VerifyRegisterPhoneTask(this);
        }
    }
}
