/*
 * Gives the phone screens their shared steps. These are switching between the login, registration
 * and password screens with the same arguments and login callback, registering or logging in with
 * a phone ticket token, sending the login SMS code on a background task, and recording stat
 * events. The activator-phone paths and two of the screen switches hand their work as a Runnable
 * to blockingForCheckFindDevice. No screen switch here adds a back-stack entry.
 */
package com.xiaomi.passport.v2.ui;

import android.text.TextUtils;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.PhonePasswordLoginFragment;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.widget.AlertDialog;

/**
 * Base of the phone screens: login by phone ticket and by the SIM's own number, registration
 * (with a password when configured), the SMS code of a login, and the switches between screens.
 * A phone proven by the phone-number service logs in and registers with its token as the ticket.
 */
public abstract class PhoneLoginBaseFragment extends BaseFragment {
    /**
     * Each fragment instance creates its own controller for subclasses to use.
     */
    protected PhoneLoginController mLoginUIController = new PhoneLoginController();

    /** Registers the phone: on the password screen when registration asks for one, else at once. */
    protected void registerGivenNeedPwdConfigure(String phone, PhoneTokenRegisterParams params) {
        // With the password step enabled, the phone and the built params go to the password screen
        // together with this fragment's arguments and login callback. Otherwise registerByPhone is
        // called at once with null as its second argument.
        if (AppConfigure.getDisplay(AppConfigure.ConfigureId.REGISTER_PASSWORD, true)) {
            SysHelper.replaceToFragment(getActivity(),
                    InputRegisterPasswordFragment.newInstance(phone, params, getArguments(), mOnLoginInterface), false);
        } else {
            registerByPhone(params, null);
        }
    }

    /**
     * The activator phone's number and activatorToken become the phone ticket token of the
     * register params. The work goes inside the Runnable given to blockingForCheckFindDevice.
     */
    protected void blockingRegisterGivenNeedPwdConfigure(final ActivatorPhoneInfo info) {
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                registerGivenNeedPwdConfigure(info.phone, new PhoneTokenRegisterParams.Builder()
                        .phoneTicketToken(info.phone, info.activatorToken).build());
            }
        });
    }

    /**
     * Logs in with the activator phone's number and activatorToken as the phone ticket token,
     * inside the Runnable given to blockingForCheckFindDevice.
     */
    protected void blockingLoginByActivatorPhone(final ActivatorPhoneInfo info) {
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                loginByPhone(new PhoneTicketLoginParams.Builder().phoneTicketToken(info.phone, info.activatorToken)
                        .build());
            }
        });
    }

    /**
     * The new login screen takes over this fragment's arguments and login callback. It replaces
     * this screen without a back-stack entry, so Back does not return here.
     */
    protected void blockingSwitchToPhoneLoginFragment() {
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                PhoneTicketLoginFragment fragment = PhoneTicketLoginFragment.newInstance(getArguments());
                fragment.setOnLoginInterface(mOnLoginInterface);
                SysHelper.replaceToFragment(getActivity(), fragment, false);
            }
        });
    }

    protected void blockingSwitchToInputPhoneRegisterFragment() {
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                SysHelper.replaceToFragment(getActivity(),
                        PhoneTicketRegisterFragment.newInstance(getArguments(), mOnLoginInterface), false);
            }
        });
    }

    /**
     * Not wrapped in blockingForCheckFindDevice, unlike the switches above. It passes the same
     * arguments and callback and adds no back-stack entry.
     */
    protected void switchToPasswordLoginFragment() {
        PhonePasswordLoginFragment fragment = new PhonePasswordLoginFragment();
        fragment.setArguments(getArguments());
        fragment.setOnLoginInterface(mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, false);
    }

    /** Sends the SMS code of a login; onSent runs once it is sent, needCaptchaRunnable if a captcha is asked for. */
    protected void sendPhoneVerifyCode(final SendPhoneTicketParams params, Runnable needCaptchaRunnable,
            Runnable onSent) {
        // The send runs on the shared cached thread pool. The runnable returns RESULT_OK, or the
        // code that getResultCode derives from the exception. The task is given onSent as its
        // success runnable and needCaptchaRunnable for a captcha request.
        new RegisterRelatedTask.Builder(getActivity())
                .setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {
                    @Override
                    public int run() {
                        try {
                            XMPassport.sendPhoneLoginTicket(params);
                            return RegisterRelatedTask.RESULT_OK;
                        } catch (Exception e) {
                            // The failure is logged under the page name and not rethrown, so the
                            // task always receives a result code.
                            AccountLog.e(getPageName(), "send verify code", e);
                            return RegisterRelatedTask.getResultCode(e);
                        }
                    }
                })
                .setRegSuccessRunnable(onSent)
                .setNeedCaptchaRunnable(needCaptchaRunnable)
                .build().executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /**
     * The single OK button has a null listener, so it only dismisses the dialog.
     */
    protected void showDetailMsgDialog(int titleResId, int msgResId) {
        new AlertDialog.Builder(getActivity()).setTitle(titleResId).setMessage(getString(msgResId))
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    protected void statPhoneTicketEvent(String key) {
        MiStatInterface.recordCountEvent(STAT_CATEGORY, "phone_ticket_" + key);
    }

    /** An activator-phone event with its values (page, or number of phones and index). */
    protected void statActivatorPhoneEvent(String key, Object... values) {
        // Values are joined by "_" after the key. For example, key "show" with values 2 and 0
        // gives "activator_phone_show_2_0"; with no values the name ends in
        // "activator_phone_show_".
        MiStatInterface.recordCountEvent(STAT_CATEGORY, "activator_phone_" + key + "_" + TextUtils.join("_", values));
    }
}
