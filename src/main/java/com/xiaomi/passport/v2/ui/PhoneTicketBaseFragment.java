/*
 * Shared base for phone-number screens that send an SMS verification code: it reads and validates
 * the number against a chosen country code, asks for a captcha when one has been shown, and hands
 * sending, captcha refresh and code handling to subclasses through abstract methods. After a
 * subclass calls onVCodeSentSuccess, a 4-second progress dialog runs while an SMS receiver waits
 * to fill in the code. A resend countdown also starts, and its length doubles on each send.
 * onPause unregisters the receiver and ends both timers, and onDestroy cancels any captcha
 * download. The country code is picked in a separate activity whose result refreshes the prefix
 * label.
 */
package com.xiaomi.passport.v2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.task.DownloadCaptchaTask;
import com.xiaomi.passport.ui.SimpleDialogFragment;
import com.xiaomi.passport.utils.AccountSmsVerifyCodeReceiver;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.widget.AlertDialog;

import java.util.Locale;

public abstract class PhoneTicketBaseFragment extends PhoneLoginBaseFragment implements View.OnClickListener {
    /**
     * doubled before each send-vcode countdown
     */
    private long millisCountDownGetVerifyCode = 30000;

    /**
     * captcha
     */
    private View mCaptchaLayoutView;
    private ImageView mCaptchaIckView;
    /**
     * Token returned with the downloaded captcha image and passed to sendPhoneVCode with the typed
     * captcha; null until a download succeeds.
     */
    private String mCaptchaIck;
    private EditText mInputCaptchaCodeView;
    /**
     * phone number
     */
    private PhoneNumUtil.CountryPhoneNumData mCountryPhoneNumData;
    private TextView mPhoneIsoView;
    private EditText mInputPhoneView;
    private EditText mInputVCodeView;
    private TextView mSendVCodeNoticeView;

    private static final int REQUEST_CODE_PHONE_REGION_ISO = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The country table is loaded here so the ISO lookups made from onViewCreated can find
        // their data.
        PhoneNumUtil.initializeCountryPhoneData(getActivity().getApplicationContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPhoneIsoView = (TextView) view.findViewById(R.id.phone_region_iso);
        // The region label, phone field and captcha image are null-checked because a layout may
        // leave them out, but the send-code notice is used directly, so every subclass layout must
        // contain it.
        if (mPhoneIsoView != null) {
            mPhoneIsoView.setOnClickListener(this);
            // Passing null selects the China default.
            refreshPhoneISOView(null);
        }

        mInputPhoneView = (EditText) view.findViewById(R.id.input_phone_num);
        if (mInputPhoneView != null) {
            mInputPhoneView.requestFocus();
        }
        mInputVCodeView = (EditText) view.findViewById(R.id.ev_verify_code);
        mSendVCodeNoticeView = (TextView) view.findViewById(R.id.send_vcode_notice);
        mSendVCodeNoticeView.setOnClickListener(this);

        mCaptchaLayoutView = view.findViewById(R.id.et_captcha_area);
        mInputCaptchaCodeView = (EditText) view.findViewById(R.id.et_captcha_code);
        mCaptchaIckView = (ImageView) view.findViewById(R.id.et_captcha_image);

        if (mCaptchaIckView != null) {
            mCaptchaIckView.setOnClickListener(this);
        }
        // Runs after the region label is bound, because a readable SIM number replaces both the
        // region and the phone field text.
        initLine1PhoneNum();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current region unchanged.
        if (requestCode == REQUEST_CODE_PHONE_REGION_ISO
                && Activity.RESULT_OK == resultCode) {
            String regionIso = data.getStringExtra("country_iso");
            refreshPhoneISOView(regionIso);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.phone_region_iso) {
            Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            // Tells the area-code picker whether it is running inside the setup guide.
            intent.putExtra("extra_show_skip_login", mOnSetupGuide);
            // Limits the intent to this app's own package, so only a picker in this app can
            // answer.
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, REQUEST_CODE_PHONE_REGION_ISO);
      
        } else if (id == R.id.send_vcode_notice) {
            onSendVCodeViewClicked();
        
        } else if (id == R.id.et_captcha_image) {
            downLoadCaptchaIck();
        }
    }

    protected abstract void downLoadCaptchaIck();

    /**
     * An invalid phone number returns quietly here, because getPhoneNumber has already shown the
     * error. A captcha is required only while the captcha area is visible, which
     * downloadCaptchaCodeAndRefreshViews turns on.
     */
    private void onSendVCodeViewClicked() {
        String phone = getPhoneNumber();
        if (!TextUtils.isEmpty(phone)) {
            String captchaCode = null;
            if (mCaptchaLayoutView.getVisibility() == View.VISIBLE) {
                captchaCode = mInputCaptchaCodeView.getText().toString();
                if (TextUtils.isEmpty(captchaCode)) {
                    mInputCaptchaCodeView.requestFocus();
                    mInputCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
                    return;
                }
            }
            // The code field is cleared before sending so a stale code is not submitted, and so
            // the SMS listener, which fills the field only while it is empty, can insert the new
            // code.
            mInputVCodeView.setText(null);
            mInputVCodeView.requestFocus();
            // mCaptchaIck may still be null if no captcha has been downloaded yet.
            sendPhoneVCode(phone, captchaCode, mCaptchaIck);
        }
    }

    protected abstract void sendPhoneVCode(String phone, String captchaCode, String captchaIck);

    @Override
    public void onResume() {
        super.onResume();
        SysHelper.displaySoftInputIfNeed(getActivity(), mInputPhoneView, true);
    }

    @Override
    public void onPause() {
        // The receiver is registered in onVCodeSentSuccess; nulling it after unregistering stops a
        // second unregister, which Android rejects with IllegalArgumentException.
        if (mSmsReceiver != null) {
            getActivity().unregisterReceiver(mSmsReceiver);
            mSmsReceiver = null;
        }
        // Both cancel helpers also run the timers' onFinish, so pausing dismisses the SMS dialog
        // and re-enables the send-code notice.
        cancelCountDownAutoReadSmsTimer();
        cancelCountDownSendVCodeTimer();
        SysHelper.displaySoftInputIfNeed(getActivity(), mInputPhoneView, false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mDownloadCaptchaTask != null) {
            mDownloadCaptchaTask.cancel(true);
            mDownloadCaptchaTask = null;
        }
        super.onDestroy();
    }

    /**
     * @param regionISO if empty, the China region is used
     * */
    private void refreshPhoneISOView(String regionISO) {
        // An empty or null ISO falls back to "CN" from Locale.CHINA; the label then shows "+"
        // followed by that country's dialing code.
        mCountryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(TextUtils
                .isEmpty(regionISO) ? Locale.CHINA.getCountry() : regionISO);
        mPhoneIsoView.setText("+" + mCountryPhoneNumData.countryCode);
    }

    /**
     * get phone number of the sim card.
     * */
    private void initLine1PhoneNum() {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
        String line1Number = null;
        // Without phone-state permission getLine1Number can throw SecurityException; it is logged
        // and handled as if there were no number.
        try {
            line1Number = tm.getLine1Number();
        } catch (SecurityException e) {
            AccountLog.w(getPageName(), e);
        }

        if (!TextUtils.isEmpty(line1Number)) {
            String iso = PhoneNumUtil.getCountryISOFromPhoneNum(line1Number);
            PhoneNumUtil.CountryPhoneNumData countryPhoneNumData = PhoneNumUtil.getCounrtyPhoneDataFromIso(iso);
            // skip numbers whose country can't be determined
            if (countryPhoneNumData != null) {
                String phoneNum = line1Number;
                // With a "+" prefix, substring skips the "+" plus the country code digits, so for
                // a two-digit code the first three characters are dropped; a number without "+" is
                // used unchanged.
                if (line1Number.startsWith("+")) {
                    // cut country code
                    phoneNum = line1Number.substring(countryPhoneNumData.countryCode.length() + 1);
                }
                refreshPhoneISOView(iso);
                mInputPhoneView.setText(phoneNum);
                // Puts the cursor after the filled-in number.
                mInputPhoneView.setSelection(phoneNum.length());
            }
        }

    }

    /**
     * get phone number from edit view.
     * */
    protected String getPhoneNumber() {
        // Returns the value normalised by PhoneNumUtil.checkNumber, not the raw text, or null
        // after focusing the field and setting an error when the text is empty or fails the check
        // for the current country; every caller therefore gets these UI side effects too.
        String phoneValue = mInputPhoneView.getText().toString();
        if (TextUtils.isEmpty(phoneValue)) {
            mInputPhoneView.requestFocus();
            mInputPhoneView.setError(getString(R.string.passport_error_empty_phone_num));
            return null;
        } else {
            // check phone number valid or not.
            phoneValue = PhoneNumUtil.checkNumber(phoneValue, mCountryPhoneNumData);
            if (TextUtils.isEmpty(phoneValue)) {
                mInputPhoneView.requestFocus();
                mInputPhoneView.setError(getString(R.string.passport_error_invalid_phone_num));
                return null;
            }
        }
        return phoneValue;
    }

    /**
     * @return verify code from edit view, else return null
     * */
    protected String getPhoneVCode() {
        final String verifCodeValue = mInputVCodeView.getText().toString();
        if (TextUtils.isEmpty(verifCodeValue)) {
            // On an empty code, the end padding is set to the send-code notice's current width
            // while top, bottom and start padding are kept, and then the error is shown.
            int topPadding = mInputVCodeView.getPaddingTop();
            int bottomPadding = mInputVCodeView.getPaddingBottom();
            int rightPadding = mSendVCodeNoticeView.getWidth();
            mInputVCodeView.requestFocus();
            // From API 17, relative padding is used, so the widened side is the end side in
            // right-to-left layouts too.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mInputVCodeView.setPaddingRelative(mInputVCodeView.getPaddingStart(), topPadding,
                        rightPadding, bottomPadding);
            } else {
                mInputVCodeView.setPadding(mInputVCodeView.getPaddingLeft(), topPadding,
                        rightPadding, bottomPadding);
            }
            mInputVCodeView.setError(getString(R.string.passport_error_empty_vcode));
            return null;
        }
        return verifCodeValue;
    }

    /**
     * AutoReadSms
     * */
    private CountDownTimer mAutoReadSmsCountDownTimer;

    private void countDownAutoReadSmsTimer() {
        SimpleDialogFragment countDownProgressDialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(
                SimpleDialogFragment.TYPE_PROGRESS).setMessage(
                getString(R.string.passport_trying_read_verify_code_sms)).setCancelable(false)
                .create();

        countDownProgressDialog.show(getFragmentManager(), "autoReadSmsProgress");

        // Runs 4000 ms with a 1000 ms tick whose handler is empty; its only job is to dismiss the
        // progress dialog after four seconds or when cancelled.
        mAutoReadSmsCountDownTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // The dialog is dismissed only while its activity exists and is not finishing;
                // dismissAllowingStateLoss avoids a crash if this fires after state has been
                // saved.
                if (countDownProgressDialog != null && countDownProgressDialog.getActivity() != null
                        && !countDownProgressDialog.getActivity().isFinishing()) {
                    countDownProgressDialog.dismissAllowingStateLoss();
                }
                mAutoReadSmsCountDownTimer = null;
            }
        };
        mAutoReadSmsCountDownTimer.start();
    }

    /**
     * AutoReadSms
     * */
    private void cancelCountDownAutoReadSmsTimer() {
        // cancel() alone would skip onFinish, so onFinish is called directly to dismiss the dialog
        // at once, for example when an SMS arrives early.
        if (mAutoReadSmsCountDownTimer != null) {
            mAutoReadSmsCountDownTimer.cancel();
            mAutoReadSmsCountDownTimer.onFinish();
            mAutoReadSmsCountDownTimer = null;
        }
    }

    /**
     * SendVCode, every time send for verify code, millisCountDownGetVerifyCode
     * times 2.
     * */
    private CountDownTimer mSendVCodeCountDownTimer;

    protected void countDownGetVerifyCodeTime() {
        // The notice stays disabled for the whole countdown; each tick shows whole seconds left,
        // e.g. 45200 ms left shows 45.
        mSendVCodeNoticeView.setEnabled(false);
        millisCountDownGetVerifyCode = millisCountDownGetVerifyCode * 2;
        mSendVCodeCountDownTimer = new CountDownTimer(millisCountDownGetVerifyCode, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSendVCodeNoticeView.setText(getString(R.string.passport_getting_verify_code)
                        + " (" + (millisUntilFinished / 1000) + ")");
            }

            @Override
            public void onFinish() {
                // When time runs out the notice becomes the re-send prompt and can be clicked
                // again.
                mSendVCodeNoticeView.setText(getString(R.string.passport_re_get_verify_code));
                mSendVCodeNoticeView.setEnabled(true);
                mSendVCodeCountDownTimer = null;
            }
        };
        mSendVCodeCountDownTimer.start();
    }

    /**
     * SendVCode, 取消获取验证码 timer
     * */
    private void cancelCountDownSendVCodeTimer() {
        if (mSendVCodeCountDownTimer != null) {
            mSendVCodeCountDownTimer.cancel();
            // Calling onFinish after cancel re-enables the notice right away, so after a pause the
            // user can request a new code without waiting.
            mSendVCodeCountDownTimer.onFinish();
            mSendVCodeCountDownTimer = null;
        }
    }

    /**
     * SendVCode, send vcode success.
     * */
    protected void onVCodeSentSuccess() {
        // A successful send starts the dialog, then the resend countdown, then the receiver; an
        // existing receiver is unregistered first so repeated sends keep only one registration.
        countDownAutoReadSmsTimer();
        countDownGetVerifyCodeTime();
        // Listens for the platform's incoming-SMS broadcast; the receiver extracts the code and
        // passes it to SmsVerifyCodeListener.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        if (mSmsReceiver != null) {
            getActivity().unregisterReceiver(mSmsReceiver);
        }
        mSmsReceiver = new AccountSmsVerifyCodeReceiver(new SmsVerifyCodeListener());
        getActivity().registerReceiver(mSmsReceiver, intentFilter);
    }

    /**
     * SendVCode
     * */
    private AccountSmsVerifyCodeReceiver mSmsReceiver;

    /**
     * SendVCode, redeem sms code and callback methods.
     * */
    private class SmsVerifyCodeListener implements
            AccountSmsVerifyCodeReceiver.SmsVerifyCodeMessageListener {
        @Override
        public void onReceived(String smsContent, String vcode) {
            // The code is filled in and passed to onReceivedSmsCode only when the user has typed
            // nothing and the phone number still validates; the progress dialog is closed in every
            // case.
            String inputVCode = mInputVCodeView.getText().toString();
            String phoneNumber = getPhoneNumber();
            if (TextUtils.isEmpty(inputVCode) && !TextUtils.isEmpty(phoneNumber)) {
                mInputVCodeView.setText(vcode);
                onReceivedSmsCode(vcode);
            }
            cancelCountDownAutoReadSmsTimer();
        }
    }

    /**
     * sms code received.
     * */
    protected abstract void onReceivedSmsCode(String vcode);

    /**
     * 下载验证码
     */
    private DownloadCaptchaTask mDownloadCaptchaTask;

    /**
     * 需要下载验证码的情况
     */
    protected void downloadCaptchaCodeAndRefreshViews(String captchaUrl) {
        // Showing the captcha area is what makes onSendVCodeViewClicked require a typed captcha.
        // The verification code field is cleared as well.
        mCaptchaLayoutView.setVisibility(View.VISIBLE);
        mInputVCodeView.setText(null);
        mDownloadCaptchaTask = new DownloadCaptchaTask.Builder()
                .setCaptchaUrl(captchaUrl)
                .setOnPostExecuteRunnable(new DownloadCaptchaTask.OnPostExecuteRunnable() {
                    @Override
                    public void run(Pair<Bitmap, String> result) {
                        // A null result leaves the previous image and token in place.
                        if (result != null) {
                            mCaptchaIckView.setImageBitmap(result.first);
                            mCaptchaIck = result.second;
                        }
                    }
                }).build();
        // The download runs on the shared passport executor and its callback updates the image and
        // token.
        mDownloadCaptchaTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /**
     * Shows a recycle-account confirmation with a header for the registered user and an HTML
     * message that includes phoneNum; the caller supplies both button labels and listeners.
     */
    protected void confirmIsYourAccount(final String phoneNum, RegisterUserInfo userInfo, int posTextId,
            DialogInterface.OnClickListener posListener, int negTextId, DialogInterface.OnClickListener negListener) {
        final Activity activity = getActivity();
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.passport_account_title, null);
        initUserInfo(dialogView, userInfo);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.passport_recycle_account_prompt)
            .setView(dialogView)
            .setMessage(Html.fromHtml(getString(R.string.passport_confirm_recycle_account_msg, phoneNum)))
            .setPositiveButton(posTextId, posListener)
            .setNegativeButton(negTextId, negListener)
            .create().show();
    }

    /**
     * Does nothing if the view or user info is missing. Shows userName, or maskedUserId when the
     * name is empty, together with the registered phone number, and has the base fragment load the
     * avatar into the icon.
     */
    private void initUserInfo(View rootView, RegisterUserInfo registerUserInfo) {
        if (rootView == null || registerUserInfo == null) {
            return;
        }
        ImageView phoneIcon = (ImageView) rootView.findViewById(R.id.phone_icon);
        TextView phoneTitle = (TextView) rootView.findViewById(R.id.phone_title);
        TextView phoneSummary = (TextView) rootView.findViewById(R.id.phone_summary);
        String userName = !TextUtils.isEmpty(registerUserInfo.userName) ? registerUserInfo.userName
                : registerUserInfo.maskedUserId;
        phoneTitle.setText(getString(R.string.passport_registered_phone_user_name, userName));
        phoneSummary.setText(getString(R.string.passport_registered_phone_num, registerUserInfo.phone));
        downloadUserAvatarAndRefresh(phoneIcon, registerUserInfo.avatarAddress, getResources());
    }
}
