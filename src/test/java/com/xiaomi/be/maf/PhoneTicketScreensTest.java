/*
 * Drives SMS login, SMS registration and the possibly recycled phone cases with Robolectric. Each
 * flow is opened by the Passport module's addLocalAccount from the MainActivity built in setUp.
 * The fake users mark two numbers as recycled, and the device number belongs to nobody. configure
 * writes an app configuration file and points SignInService at it through a system property;
 * tearDown clears it so it does not carry into the next test. logged reads the codes the sign-in
 * service sends, SMS codes and captchas alike, back from its log lines.
 */
package com.xiaomi.be.maf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.brirotix.PassportModule;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.passport.LoginScreens;
import com.xiaomi.passport.R;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.RegisteredNotRecycledPhoneLoginFragment;
import com.xiaomi.passport.v2.ui.ActivatorPhoneRegisterFragment;
import com.xiaomi.passport.v2.ui.ProbablyRecyclePhoneFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import numberserver.PhoneNumServer;

/** SMS login and registration, and the possibly recycled phone, as Passport.addLocalAccount opens them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTicketScreensTest {
    /**
     * Holds the fake users and the activity in front; helpers act on its current activity.
     */
    private LoginScreens mScreens;
    /**
     * Starts the login activity, and serves as the context for strings and the account manager.
     */
    private MainActivity mMain;
    /**
     * Replaced on each addLocalAccount, so its first value always belongs to the latest flow.
     */
    private ReactModulesTest.Recorder mPromise;
    /**
     * Controller of the latest login activity, kept so that a test can recreate it.
     */
    private ActivityController<? extends Activity> mLogin;

    @Before
    public void setUp() throws Exception {
        // bob's and carol's phones may have passed to new owners; the device's number is nobody's.
        mScreens = new LoginScreens("[{\"userId\":\"10001\",\"userName\":\"alice\",\"phone\":\"+8613800000001\"},"
                + "{\"userId\":\"10002\",\"userName\":\"bob\",\"phone\":\"+8613800000002\",\"recycled\":true},"
                + "{\"userId\":\"10003\",\"userName\":\"carol\",\"phone\":\"+8613800000003\",\"recycled\":true}]",
                "+8613900000009");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the configuration property and reloads, so later tests start with no
        // configuration.
        configure(null);
    }

    /** The app configuration that the sign-in service serves (null: none). */
    private static void configure(String json) throws Exception {
        if (json == null) {
            System.clearProperty(SignInService.APP_CONFIG_FILE);
        } else {
            // The file is temporary and deleted when the JVM exits; SignInService finds it through
            // the property.
            File file = File.createTempFile("appconfig", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            System.setProperty(SignInService.APP_CONFIG_FILE, file.getPath());
        }
        // AppConfigure.update is called after each change so that the screens see the new
        // configuration.
        AppConfigure.update();
    }

    /** Opens the login screens: SMS login, or with a known SIM its account. */
    private void addLocalAccount() throws Exception {
        // A fresh recorder for each flow, since one test may log in more than once.
        mPromise = new ReactModulesTest.Recorder();
        ((PassportModule) ReactModulesTest.module("Passport")).addLocalAccount(mPromise);
        // Brings up the activity that MainActivity was asked to start, and keeps its controller.
        mLogin = mScreens.bringUp(shadowOf(mMain).getNextStartedActivity());
    }

    /** Sends a code to the phone and types the code that the sign-in service logged. */
    private void sendAndTypeCode(String phone) throws Exception {
        mScreens.type("input_phone_num", phone);
        // Sending the code writes an SMS log line whose last word is the code typed next.
        mScreens.click("send_vcode_notice");
        // The +86 prefix is fixed here, so this helper only finds codes sent to +86 numbers.
        mScreens.type("ev_verify_code", logged("SMS to +86" + phone));
    }

    /** The last word of the sign-in service's latest log line that starts so. */
    private static String logged(String start) {
        // Later matching lines overwrite earlier ones, so the latest wins. The result is null when
        // no line matches.
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SignInService")) {
            // The regex keeps the last word and drops one trailing period: the line "a code 4821."
            // gives "4821".
            last = item.msg.startsWith(start) ? item.msg.replaceAll(".*\\s(\\w+)\\.?$", "$1") : last;
        }
        return last;
    }

    private String error(String id) {
        // String.valueOf turns a missing error into "null", so comparing it with a message fails
        // instead of throwing.
        return String.valueOf(((TextView) mScreens.view(id)).getError());
    }

    private void registerWithPassword() throws Exception {
        // Callers must already have reached the password screen.
        assertTrue(mScreens.screen() instanceof InputRegisterPasswordFragment);
        mScreens.type("et_account_password", "newpass123");
        mScreens.click("btn_password_confirm");
    }

    /** Clicks that button of the dialog, which must say so. */
    private void answer(int button, int textId) throws Exception {
        // The button's label is checked before clicking, because login and registration put yes
        // and no on different buttons.
        assertEquals(mMain.getString(textId), mScreens.dialog().getButton(button).getText().toString());
        mScreens.clickDialog(button);
    }

    /**
     * The same success check as the password tests, with the account manager taken from
     * MainActivity.
     */
    private void assertLoggedIn(String userId) {
        assertTrue(mScreens.activity.isFinishing());
        assertEquals("2", ((Map<?, ?>) mPromise.values.get(0)).get("code"));
        assertEquals(userId, MiAccountManager.get(mMain).getXiaomiAccount().name);
    }

    @Test
    public void smsLoginOfAnUnregisteredPhoneRegistersWithAPasswordOrAtOnceAsConfigured() throws Exception {
        // With an empty configuration, an unregistered number goes through the password screen and
        // becomes 10004.
        configure("{}");
        addLocalAccount();
        sendAndTypeCode("13900000001");
        mScreens.click("btn_login_or_register");
        registerWithPassword();
        assertLoggedIn("10004");

        // With REGISTER_PASSWORD's display turned off, the next unregistered number logs in at
        // once as 10005.
        configure("{\"REGISTER_PASSWORD\":{\"display\":false}}");
        addLocalAccount();
        sendAndTypeCode("13900000002");
        mScreens.click("btn_login_or_register");
        assertLoggedIn("10005");
    }

    @Test
    public void smsLoginOfAPossiblyRecycledPhoneAsksAndBothAnswersWork() throws Exception {
        configure("{}");
        addLocalAccount();
        sendAndTypeCode("13800000002");
        mScreens.click("btn_login_or_register");
        // The recycled flag on 10002's number makes login ask whether this is the old account. Yes
        // logs into it.
        assertEquals(mMain.getString(R.string.passport_recycle_account_prompt),
                shadowOf(mScreens.dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE, R.string.passport_login_recycle_account_yes);
        assertLoggedIn("10002");

        addLocalAccount();
        sendAndTypeCode("13800000002");
        mScreens.click("btn_login_or_register");
        // No leads to registering a new account for the number, which ends as 10004.
        answer(DialogInterface.BUTTON_NEGATIVE, R.string.passport_login_recycle_account_no);
        assertTrue(mScreens.screen() instanceof ActivatorPhoneRegisterFragment);
        mScreens.click("btn_register");
        registerWithPassword();
        assertLoggedIn("10004");
    }

    @Test
    public void smsLoginWithoutPhoneOrCodeSendsNothingAndAWrongCodeFailsButTheTypedCodeLogsIn() throws Exception {
        addLocalAccount();
        // The send button checks the number first: an empty number and then a too-short one each
        // get a field error.
        mScreens.click("send_vcode_notice");
        assertEquals(mMain.getString(R.string.passport_error_empty_phone_num), error("input_phone_num"));
        mScreens.type("input_phone_num", "12345");
        mScreens.click("send_vcode_notice");
        assertEquals(mMain.getString(R.string.passport_error_invalid_phone_num), error("input_phone_num"));
        mScreens.type("input_phone_num", "13800000001");
        // With no code typed, the field is refused. The sign-in service logged nothing, and no
        // dialog opened.
        mScreens.click("btn_login_or_register");
        assertEquals(mMain.getString(R.string.passport_error_empty_vcode), error("ev_verify_code"));
        assertTrue(ShadowLog.getLogsForTag("SignInService").isEmpty());
        assertNull(mScreens.dialog());

        // A code typed without one having been sent fails with a login-failed dialog.
        mScreens.type("ev_verify_code", "123456");
        mScreens.click("btn_login_or_register");
        assertEquals(mMain.getString(R.string.passport_login_failed), shadowOf(mScreens.dialog()).getTitle());

        // Sending first and typing the logged code logs into 10001.
        sendAndTypeCode("13800000001");
        mScreens.click("btn_login_or_register");
        assertLoggedIn("10001");
    }

    @Test
    public void smsLoginWithASimNumberOfNoKnownCountryStillChecksTheTypedNumberForChina() throws Exception {
        // The SIM's number carries a country code the screen does not map to a region, so the
        // region falls back to +86.
        shadowOf(mScreens.app.getSystemService(TelephonyManager.class)).setLine1Number("+99912345678");
        addLocalAccount();
        assertEquals("+86", ((TextView) mScreens.view("phone_region_iso")).getText().toString());
        // The short number is then refused under the +86 rules.
        mScreens.type("input_phone_num", "12345");
        mScreens.click("send_vcode_notice");
        assertEquals(mMain.getString(R.string.passport_error_invalid_phone_num), error("input_phone_num"));
    }

    @Test
    public void smsRegistrationTakesThePickedRegionAsksACaptchaOnTheSecondSendThenRegisters() throws Exception {
        configure("{}");
        addLocalAccount();
        mScreens.click("entry_to_quick_register");
        // The country picker's result is fed in by hand, with JP as the country_iso extra.
        mScreens.click("country_area");
        shadowOf(mScreens.activity).receiveResult(shadowOf(mScreens.activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("country_iso", "JP"));
        assertEquals("Japan", ((TextView) mScreens.view("country_region")).getText().toString());

        mScreens.type("input_phone_num", "13900000001");
        mScreens.click("send_vcode_notice");
        // After a 60-second wait, the second send asks for a captcha instead of sending, so the
        // button stays enabled.
        mScreens.waitSeconds(60);
        mScreens.click("send_vcode_notice");
        assertTrue(mScreens.view("send_vcode_notice").isEnabled());
        // The captcha is the last word of the latest log line starting with "captcha ". With it
        // the send goes out, and the button is disabled during the resend countdown.
        mScreens.type("et_captcha_code", logged("captcha "));
        mScreens.click("send_vcode_notice");
        assertFalse(mScreens.view("send_vcode_notice").isEnabled());
        // The number was typed without a prefix, so the SMS line shows +86 before it.
        mScreens.type("ev_verify_code", logged("SMS to +8613900000001"));
        mScreens.click("btn_register");
        registerWithPassword();
        assertLoggedIn("10004");
    }

    @Test
    public void smsRegistrationAfterTheSendLimitShowsItsMessage() throws Exception {
        addLocalAccount();
        // Uses up SEND_LIMIT sends on one number through SMS login. The clock moves an hour after
        // each send so that every resend is allowed.
        for (int i = 0; i < SignInService.SEND_LIMIT; i++) {
            sendAndTypeCode("13900000001");
            ShadowSystemClock.advanceBy(Duration.ofHours(1)); // the resend countdown ends
            mScreens.settle();
        }
        mScreens.click("entry_to_quick_register");
        mScreens.type("input_phone_num", "13900000001");
        // One more send, now from the registration screen, hits the limit, so the limit counts
        // sends from both screens.
        mScreens.click("send_vcode_notice");
        assertEquals(mMain.getString(R.string.passport_error_send_limit), shadowOf(mScreens.dialog()).getMessage());
    }

    @Test
    public void smsRegistrationOfARestrictedNumberOffersAnotherNumber() throws Exception {
        configure("{}");
        addLocalAccount();
        mScreens.click("entry_to_quick_register");
        sendAndTypeCode("17000000001");
        mScreens.click("btn_register");
        // This number is refused at the register step. The positive button offers another number,
        // which then registers as 10004.
        assertEquals(mMain.getString(R.string.passport_error_access_denied), shadowOf(mScreens.dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE, R.string.passport_reg_btn_using_other_phone);
        sendAndTypeCode("13900000001");
        mScreens.click("btn_register");
        registerWithPassword();
        assertLoggedIn("10004");
    }

    @Test
    public void smsRegistrationOfAPossiblyRecycledPhoneAsksAndBothAnswersWork() throws Exception {
        configure("{}");
        addLocalAccount();
        mScreens.click("entry_to_quick_register");
        sendAndTypeCode("13800000002");
        mScreens.click("btn_register");
        // In registration, the yes answer that keeps the old account is the negative button, and
        // it logs into 10002.
        answer(DialogInterface.BUTTON_NEGATIVE, R.string.passport_reg_recycle_account_yes);
        assertLoggedIn("10002");

        addLocalAccount();
        mScreens.click("entry_to_quick_register");
        sendAndTypeCode("13800000003");
        mScreens.click("btn_register");
        // Here the positive button means no, so 10003's number registers a new account 10004.
        answer(DialogInterface.BUTTON_POSITIVE, R.string.passport_reg_recycle_account_no);
        registerWithPassword();
        assertLoggedIn("10004");
    }

    /** Uplink registration with the SIM (bob's number) reaches ProbablyRecyclePhoneFragment. */
    private void registerWithTheSim() throws Exception {
        // From the SIM's screen it goes to other account, then password login, then register ways,
        // then the first SIM slot.
        addLocalAccount();
        mScreens.click("login_other_account");
        mScreens.click("entry_to_password_login");
        mScreens.click("btn_reg");
        mScreens.click("reg_by_slot1");
        assertTrue(mScreens.screen() instanceof ProbablyRecyclePhoneFragment);
    }

    @Test
    public void possiblyRecycledSimLogsInToTheOldAccountOrRegistersAnew() throws Exception {
        configure("{}");
        // Inserts a SIM with recycled user 10002's number. The finally block stops its server even
        // when an assertion fails.
        PhoneNumServer server = LoginScreens.insertSim(mScreens.app, "+8613800000002", "460001234567890",
                "89860012345678901234");
        LoginScreens.registerSimServices(mScreens.app);
        try {
            // recreated, as a rotation does, the screen still knows the phone's account
            registerWithTheSim();
            // After recreation, the login-account button still leads to that account's login
            // screen.
            mScreens.activity = mLogin.recreate().get();
            mScreens.click("btn_login_account");
            assertTrue(mScreens.screen() instanceof RegisteredNotRecycledPhoneLoginFragment);

            registerWithTheSim();
            // Two clicks: the first opens the account's login screen, and the second logs in as
            // 10002.
            mScreens.click("btn_login_account");
            mScreens.click("btn_login_account");
            assertLoggedIn("10002");

            registerWithTheSim();
            // Registering anew instead creates account 10004.
            mScreens.click("btn_reg_account");
            registerWithPassword();
            assertLoggedIn("10004");
        } finally {
            server.stop();
        }
    }
}
