/*
 * Drives the phone and account password login screens, the register-ways dialog and the
 * registration screens with Robolectric. Each test builds a MainActivity and then has the Passport
 * module's addLocalAccount open the login flow. A LoginScreens instance holds the fake user list
 * and the device number, and every helper shares it. start builds it and may insert a SIM, whose
 * number server is stopped after each test. Later helpers click, type and read views on whatever
 * activity it currently holds. Screens started for a result are driven by bringUpForResult and
 * then returnResult, in that order, because the two share the starter and request fields.
 */
package com.xiaomi.be.maf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.brirotix.PassportModule;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.passport.LoginScreens;
import com.xiaomi.passport.R;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.ui.BaseFragment;
import com.xiaomi.passport.ui.EmailRegisterActivity;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.LoginActivity;
import com.xiaomi.passport.ui.PhonePasswordLoginFragment;
import com.xiaomi.passport.ui.RegisteredNotRecycledPhoneLoginFragment;
import com.xiaomi.passport.utils.PhoneNumUtil;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.v2.ui.PasswordLoginFragment;
import com.xiaomi.passport.v2.ui.PhoneTicketRegisterFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import numberserver.PhoneNumServer;

/** Password login, the register-ways dialog and the registration screens, as Passport.addLocalAccount opens them. */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {
    /**
     * Two users: 10001 has a name, a +86 number and a password, and 10003 has only a +81 number
     * and a password. No user 10004 exists, so the registration tests expect that id for the
     * account they create.
     */
    private static final String USERS = "[{\"userId\":\"10001\",\"userName\":\"alice\",\"phone\":\"+8613800000001\","
            + "\"password\":\"alice-pw1\"},{\"userId\":\"10003\",\"phone\":\"+819012345678\",\"password\":\"kenji-pw1\"}]";
    /**
     * Shared with ReactModulesTest. assertLoggedIn reads only its first resolved value, so each
     * test here runs addLocalAccount once against it.
     */
    private final ReactModulesTest.Recorder mPromise = new ReactModulesTest.Recorder();
    /**
     * Holds the fake users and the activity in front. Helpers read its activity field and replace
     * it as screens come and go.
     */
    private LoginScreens mScreens;
    /**
     * Set only when a SIM was inserted. stopNumberServer stops it after each test.
     */
    private PhoneNumServer mNumberServer;
    /**
     * Starter activity and the request intent it sent. bringUpForResult records them so that
     * returnResult answers that same request.
     */
    private Activity mStarter;
    private Intent mRequest;

    @After
    public void stopNumberServer() {
        // Tests without a SIM leave the server null, so there is nothing to stop.
        if (mNumberServer != null) {
            mNumberServer.stop();
        }
    }

    /** Opens the login screens (with one SIM of that number, unless null) up to the first screen. */
    private void start(String simNumber) throws Exception {
        // The device's line number belongs to no user in USERS.
        mScreens = new LoginScreens(USERS, "+8613900000009");
        if (simNumber != null) {
            LoginScreens.registerSimServices(mScreens.app);
            // The two extra values are built from the number so that each SIM gets its own. For
            // +8613700000077, substring(5) gives 700000077 and substring(1) gives 8613700000077,
            // which yields 46000700000077 and 89868613700000077.
            mNumberServer = LoginScreens.insertSim(mScreens.app, simNumber, "46000" + simNumber.substring(5),
                    "8986" + simNumber.substring(1));
        }
        // MainActivity must exist before addLocalAccount, which starts the login activity from it.
        // bringUpStarted then brings up the activity that MainActivity started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PassportModule) ReactModulesTest.module("Passport")).addLocalAccount(mPromise);
        mScreens.bringUpStarted(main);
    }

    /** From the first screen (SMS login, or the SIM's screen) to phone + password login. */
    private void openPhonePasswordLogin(String simNumber) throws Exception {
        start(simNumber);
        if (simNumber != null) {
            // With a SIM, the first screen is the SIM's own screen, so the other-account link is
            // clicked before the password-login entry.
            mScreens.click("login_other_account");
        }
        mScreens.click("entry_to_password_login");
        assertTrue(mScreens.screen() instanceof PhonePasswordLoginFragment);
    }

    /** Brings up the activity that the screen in front started for a result. */
    private Activity bringUpForResult() throws Exception {
        mStarter = mScreens.activity;
        // peek reads the started intent without removing it from the queue. The same object is
        // kept as the request that returnResult answers.
        mRequest = shadowOf(mStarter).peekNextStartedActivity();
        return mScreens.bringUpStarted(mStarter);
    }

    /** Hands the result of the finished activity back to its starter, which is in front again. */
    private void returnResult() throws Exception {
        // The activity in front is the one opened by bringUpForResult, and it must already be
        // finishing with its result set.
        Activity done = mScreens.activity;
        assertTrue(done.isFinishing());
        // Delivers the finished activity's code and intent as the answer to the recorded request.
        shadowOf(mStarter).receiveResult(mRequest, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // The starter becomes the screen in front again before settle runs, so later clicks and
        // reads act on it.
        mScreens.activity = mStarter;
        mScreens.settle();
    }

    /**
     * Success means three things: the login activity is finishing, the promise's first resolved
     * map has code "2", and the account manager's account is named by the expected user id.
     */
    private void assertLoggedIn(String userId) {
        assertTrue(mScreens.activity.isFinishing());
        assertEquals("2", ((Map<?, ?>) mPromise.values.get(0)).get("code"));
        assertEquals(userId, MiAccountManager.get(mScreens.app).getXiaomiAccount().name);
    }

    /**
     * Error text set on a text field, or null when the field shows none.
     */
    private CharSequence error(String id) {
        return ((TextView) mScreens.view(id)).getError();
    }

    private String string(int resId) {
        return mScreens.app.getString(resId);
    }

    /** Two wrong passwords are refused with their message, then a captcha is asked for: its code (logged). */
    private String captchaAfterTwoWrongPasswords() throws Exception {
        // A wrong password for an existing account. The caller must already have typed the number
        // or account name.
        mScreens.type("et_account_password", "wrong-pw1");
        for (int i = 0; i < 2; i++) {
            // Each of the first two attempts shows the credential error in a dialog, which is
            // dismissed with its positive button.
            mScreens.click("btn_login");
            assertEquals(string(R.string.passport_error_credential), shadowOf(mScreens.dialog()).getMessage());
            mScreens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // The third attempt brings up the captcha field.
        mScreens.click("btn_login");
        assertEquals(View.VISIBLE, mScreens.view("et_captcha_area").getVisibility());
        // The captcha code is the last space-separated word of the latest SignInService log line.
        // For a message "a b c9" it returns "c9".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SignInService");
        String captcha = logs.get(logs.size() - 1).msg;
        return captcha.substring(captcha.lastIndexOf(' ') + 1);
    }

    @Test
    public void phonePasswordLoginInTheRegionPicked() throws Exception {
        openPhonePasswordLogin(null);
        // Outside the setup guide, the skip button is hidden.
        assertEquals(View.GONE, mScreens.view("btn_skip_login").getVisibility());
        mScreens.click("phone_region_iso");
        // The region picker is a ListActivity started for a result.
        ListActivity picker = (ListActivity) bringUpForResult();
        // Japan's index in PhoneNumUtil's country list is used as the row position to click.
        int japan = PhoneNumUtil.getCountryPhoneDataList().indexOf(PhoneNumUtil.getCounrtyPhoneDataFromIso("JP"));
        picker.getListView().performItemClick(null, japan, japan);
        returnResult();
        // The picked region changes the prefix shown beside the number to +81.
        assertEquals("+81", ((TextView) mScreens.view("phone_region_iso")).getText().toString());

        // The national number is typed with hyphens. With the +81 prefix it reaches user 10003,
        // whose stored phone is +819012345678.
        mScreens.type("input_phone_num", "90-1234-5678");
        mScreens.type("et_account_password", "kenji-pw1");
        mScreens.click("btn_login");
        assertLoggedIn("10003");
    }

    @Test
    public void phonePasswordLoginChecksItsFieldsThenAsksForACaptcha() throws Exception {
        openPhonePasswordLogin(null);
        mScreens.type("et_account_password", "alice-pw1");
        // With a password but no number, the empty-number error is shown on the number field.
        mScreens.click("btn_login");
        assertEquals(string(R.string.passport_error_empty_username), error("input_phone_num"));
        // Seven digits are refused as an invalid number.
        mScreens.type("input_phone_num", "1380000");
        mScreens.click("btn_login");
        assertEquals(string(R.string.passport_error_invalid_phone_num), error("input_phone_num"));
        mScreens.type("input_phone_num", "13800000001");
        // A valid number with an empty password gets the empty-password error.
        mScreens.type("et_account_password", "");
        mScreens.click("btn_login");
        assertEquals(string(R.string.passport_error_empty_pwd), error("et_account_password"));
        // None of the three field checks opened a dialog.
        assertNull(mScreens.dialog());

        String captcha = captchaAfterTwoWrongPasswords();
        mScreens.type("et_account_password", "alice-pw1");
        // The log count is taken to show that the next click, with the captcha empty, adds no log
        // line at all.
        int logs = ShadowLog.getLogs().size();
        mScreens.click("btn_login");
        assertEquals(string(R.string.passport_error_empty_captcha_code), error("et_captcha_code"));
        assertEquals(logs, ShadowLog.getLogs().size());
        // The captcha read from the log, together with the right password, lets the login through.
        mScreens.type("et_captcha_code", captcha);
        mScreens.click("btn_login");
        assertLoggedIn("10001");
    }

    @Test
    public void otherWaysLeadToAccountPasswordLogin() throws Exception {
        openPhonePasswordLogin(null);
        // The other-ways link switches to account-name password login.
        mScreens.click("login_by_other_ways");
        assertTrue(mScreens.screen() instanceof PasswordLoginFragment);
        TextView password = (TextView) mScreens.view("et_account_password");
        // Each click on the eye icon toggles between visible and hidden password. Only the
        // variation bits of the input type are compared.
        mScreens.click("show_password_img");
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        mScreens.click("show_password_img");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        mScreens.click("forgot_pwd");
        // Forgot-password starts an ACTION_VIEW intent whose data is the forget-password URL.
        Intent forgot = shadowOf(mScreens.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(XMPassport.URLs.URL_FORGET_PASSWORD, forgot.getDataString());

        mScreens.type("et_account_name", "alice");
        // The captcha is typed as soon as it appears, and then the right password replaces the
        // wrong one.
        mScreens.type("et_captcha_code", captchaAfterTwoWrongPasswords());
        mScreens.type("et_account_password", "alice-pw1");
        mScreens.click("btn_login");
        assertLoggedIn("10001");
    }

    @Test
    public void skipLoginInTheSetupGuide() throws Exception {
        // Builds the LoginActivity directly with the setup-guide extra and skips addLocalAccount,
        // so no promise is involved here.
        mScreens = new LoginScreens(USERS, "+8613900000009");
        mScreens.activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(BaseFragment.EXTRA_ON_SETUP_GUIDE, true)).setup().get();
        mScreens.settle();
        mScreens.click("entry_to_password_login");
        // In the setup guide, the skip button is shown.
        assertEquals(View.VISIBLE, mScreens.view("btn_skip_login").getVisibility());
        mScreens.click("btn_skip_login");
        // Declining the confirmation keeps the activity open, and confirming finishes it.
        mScreens.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mScreens.activity.isFinishing());
        mScreens.click("btn_skip_login");
        mScreens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mScreens.activity.isFinishing());
    }

    @Test
    public void registerWaysDownlinkOpensSmsRegistration() throws Exception {
        openPhonePasswordLogin(null);
        mScreens.click("btn_reg");
        // Without a SIM the slot entry is hidden, leaving the other ways to register.
        assertEquals(View.GONE, mScreens.view("reg_by_slot1").getVisibility());
        mScreens.click("reg_by_other_phone");
        assertTrue(mScreens.screen() instanceof PhoneTicketRegisterFragment);
    }

    @Test
    public void registerWaysEmailRegistrationEndsLoggedIn() throws Exception {
        openPhonePasswordLogin(null);
        mScreens.click("btn_reg");
        mScreens.click("reg_by_email");
        // Email registration runs in its own activity started for a result. Returning that result
        // logs in the new account 10004.
        assertTrue(bringUpForResult() instanceof EmailRegisterActivity);
        mScreens.type("et_email", "carol@example.com");
        mScreens.type("et_account_password", "carol-pw1");
        mScreens.click("btn_register");
        returnResult();
        assertLoggedIn("10004");
    }

    @Test
    public void registerWaysUplinkWithOneSimReachesThePasswordScreen() throws Exception {
        openPhonePasswordLogin("+8613700000077");
        mScreens.click("btn_reg");
        // With one SIM, the first slot is labelled as uplink registration and the second slot is
        // hidden.
        assertEquals(string(R.string.passport_uplink_reg), ((TextView) mScreens.view("reg_by_slot1")).getText());
        assertEquals(View.GONE, mScreens.view("reg_by_slot2").getVisibility());
        mScreens.click("reg_by_slot1");
        assertTrue(mScreens.screen() instanceof InputRegisterPasswordFragment);
    }

    @Test
    public void uplinkOfARestrictedNumberOffersAnotherPhone() throws Exception {
        start("+8617012345678");
        mScreens.click("entry_to_password_login");
        mScreens.click("btn_reg");
        mScreens.click("reg_by_slot1");
        // This SIM's number is refused with the access-denied message. Confirming moves on to SMS
        // registration with another phone.
        assertEquals(string(R.string.passport_error_access_denied), shadowOf(mScreens.dialog()).getMessage());
        mScreens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mScreens.screen() instanceof PhoneTicketRegisterFragment);
    }

    @Test
    public void newAccountPasswordShownAndGeneratedThenRegistered() throws Exception {
        start("+8613700000078");
        mScreens.click("btn_register");
        // With this SIM, the first screen's register button leads straight to choosing a password.
        assertTrue(mScreens.screen() instanceof InputRegisterPasswordFragment);
        TextView password = (TextView) mScreens.view("et_account_password");
        mScreens.click("btn_password_confirm");
        assertEquals(string(R.string.passport_error_empty_pwd), password.getError());
        mScreens.type("et_account_password", "password");
        mScreens.click("btn_password_confirm");
        // A plain word is refused by the password rules, and the activity stays open.
        assertEquals(string(R.string.passport_error_illegal_pwd), password.getError());
        assertFalse(mScreens.activity.isFinishing());
        mScreens.click("show_password_img");
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        mScreens.click("show_password_img");
        // Generating fills the field with a password that passes the pattern check and shows it in
        // clear text.
        mScreens.click("btn_auto_generate_password");
        String generated = password.getText().toString();
        assertTrue(SysHelper.checkPasswordPattern(generated));
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        mScreens.click("btn_password_confirm");
        assertLoggedIn("10004");
        // Signing in directly with the number and the generated password returns 10004, which
        // shows that the password was stored.
        assertEquals("10004", SignInService.login("+8613700000078", generated, "maf_api").userId);
    }

    @Test
    public void registeredPhoneShowsItsUserAndLogsInWithItsTicket() throws Exception {
        openPhonePasswordLogin("+8613800000001");
        mScreens.click("btn_reg");
        mScreens.click("reg_by_slot1");
        // The SIM's number belongs to user 10001, so uplink registration offers that account
        // instead, and the title carries its user name.
        assertTrue(mScreens.screen() instanceof RegisteredNotRecycledPhoneLoginFragment);
        assertEquals(mScreens.app.getString(R.string.passport_registered_phone_user_name, "alice"),
                ((TextView) mScreens.view("phone_title")).getText().toString());
        // Logging in from this screen needs no password.
        mScreens.click("btn_login_account");
        assertLoggedIn("10001");
    }
}
