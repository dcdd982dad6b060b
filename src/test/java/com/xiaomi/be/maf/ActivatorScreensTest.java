/*
 * Robolectric tests that drive Passport.addLocalAccount from MainActivity into the login activity,
 * on a device whose SIM numbers a local PhoneNumServer resolves. They check which activator screen
 * appears and what finishing it does. USERS defines two existing accounts tied to SIM1 and SIM2;
 * any other number leads to the register screens. Each test creates its LoginScreens and number
 * server, starts the flow with addLocalAccount, and uses loggedIn to read the resulting local
 * account. The shadow answers per-subscription TelephonyManager queries, so a second SIM can be
 * configured.
 */
package com.xiaomi.be.maf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brirotix.PassportModule;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.passport.LoginScreens;
import com.xiaomi.passport.R;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.ui.InputRegisterPasswordFragment;
import com.xiaomi.passport.ui.LicenseActivity;
import com.xiaomi.passport.v2.ui.ActivatorPhoneLoginFragment;
import com.xiaomi.passport.v2.ui.ActivatorPhoneRegisterFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import numberserver.PhoneNumServer;

/**
 * Passport.addLocalAccount on a device whose SIM numbers the phone-number service obtains: the
 * login activity's first screen and the activator phone screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivatorScreensTest.ShadowDualSimTelephonyManager.class)
public class ActivatorScreensTest {
    private static final String SIM1 = "+8613800000001";
    private static final String SIM2 = "+8613800000002";
    private static final String USERS = "[{\"userId\":\"10001\",\"phone\":\"" + SIM1 + "\"},"
            + "{\"userId\":\"10002\",\"phone\":\"" + SIM2 + "\"}]";
    /**
     * The promise handed to addLocalAccount; loggedIn reads its first value.
     */
    private final ReactModulesTest.Recorder mPromise = new ReactModulesTest.Recorder();
    private LoginScreens mScreens;
    private PhoneNumServer mNumberServer;
    private ActivityController<? extends Activity> mLogin;

    @After
    public void tearDown() {
        // Every test must assign mNumberServer, or this throws NullPointerException. Tests that
        // replace the server stop the earlier one themselves.
        mNumberServer.stop();
    }

    @Test
    public void knownSimNumberLogsInAndShowsTheOperatorTerms() throws Exception {
        mScreens = new LoginScreens(USERS, SIM1);
        mNumberServer = LoginScreens.insertSim(mScreens.app, SIM1, "460001234567890", "89860012345678901234");
        Activity login = addLocalAccount();
        assertTrue(mScreens.screen() instanceof ActivatorPhoneLoginFragment);

        mScreens.click("extra_license");
        Activity license = mScreens.bringUpStarted(login);
        assertTrue(license instanceof LicenseActivity);
        WebView terms = (WebView) ((ViewGroup) license.findViewById(android.R.id.content)).getChildAt(0);
        // The terms page address is the server's strategy address with /strategy replaced by
        // /terms.
        assertEquals(System.getProperty(PhoneNumServer.URL_PROPERTY).replace("/strategy", "/terms"),
                shadowOf(terms).getLastLoadedUrl());

        // Points the helper back at the login activity, so the next click lands on its login
        // button.
        mScreens.activity = login;
        mScreens.click("btn_login_account");
        assertEquals("10001", loggedIn());
    }

    @Test
    public void twoSimsOfTwoUsersOfferBothAndTheSecondLogsInItsUser() throws Exception {
        mScreens = new LoginScreens(USERS, SIM1);
        // SIM 1 as insertSim makes it; SIM 2 on subscription 2; a number server that knows both
        LoginScreens.insertSim(mScreens.app, SIM1, "460001234567890", "89860012345678901234").stop();
        TelephonyManager phone = mScreens.app.getSystemService(TelephonyManager.class);
        // A manager for subscription 2. Registering it makes createForSubscriptionId(2), and so
        // the shadow's per-subscription queries, answer with SIM 2's values.
        TelephonyManager sim2 = new TelephonyManager(mScreens.app, 2);
        shadowOf(phone).setPhoneCount(2);
        shadowOf(phone).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setTelephonyManagerForSubscriptionId(2, sim2);
        shadowOf(sim2).setLine1Number(SIM2);
        shadowOf(sim2).setSubscriberId("460001234567892");
        shadowOf(sim2).setSimSerialNumber("89860012345678901232");
        // Copies the default manager's service state onto SIM 2's manager.
        shadowOf(sim2).setServiceState(phone.getServiceState());
        shadowOf(mScreens.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                LoginScreens.sub(1, 0, "89860012345678901234", SIM1), LoginScreens.sub(2, 1, "89860012345678901232", SIM2));
        // Keys are the subscriber ids set on each SIM above; values are the numbers the server
        // reports for them.
        Map<String, String> numbers = new HashMap<>();
        numbers.put("460001234567890", SIM1);
        numbers.put("460001234567892", SIM2);
        mNumberServer = new PhoneNumServer(numbers, mScreens.app);
        mNumberServer.start();
        addLocalAccount();

        assertTrue(mScreens.screen() instanceof ActivatorPhoneLoginFragment);
        // The second SIM's entry must log in SIM2's owner, 10002, not SIM1's.
        mScreens.click("phone_user2");
        assertEquals("10002", loggedIn());
    }

    @Test
    public void knownAndUnknownSimNumbersAreShownAgainWhenTheScreenIsRecreated() throws Exception {
        mScreens = new LoginScreens(USERS, SIM1);
        mNumberServer = LoginScreens.insertSim(mScreens.app, SIM1, "460001234567890", "89860012345678901234");
        addLocalAccount();
        // After recreation the login screen must still show SIM1, and its button must still log
        // in.
        recreate();
        assertTrue(mScreens.screen() instanceof ActivatorPhoneLoginFragment);
        assertEquals(mScreens.app.getString(R.string.passport_registered_phone_num, SIM1), text("phone_summary"));
        mScreens.click("btn_login_account");
        assertEquals("10001", loggedIn());

        // Stopped here, since tearDown stops only the last server assigned.
        mNumberServer.stop();
        // This number is in neither user's record, so the register screen appears, and it too must
        // keep the number across recreation.
        mScreens = new LoginScreens(USERS, "+8613800000009");
        mNumberServer = LoginScreens.insertSim(mScreens.app, "+8613800000009", "460001234567899",
                "89860012345678901239");
        addLocalAccount();
        recreate();
        assertTrue(mScreens.screen() instanceof ActivatorPhoneRegisterFragment);
        assertEquals(mScreens.app.getString(R.string.passport_registered_phone_num, "+8613800000009"),
                text("user_phone"));
    }

    @Test
    public void unknownSimNumberRegistersWithAPassword() throws Exception {
        registerUnknownSim();
        assertTrue(mScreens.screen() instanceof InputRegisterPasswordFragment);
        mScreens.type("et_account_password", "new-pw-123");
        mScreens.click("btn_password_confirm");
        // A new account is created, so the logged-in id must belong to neither existing user.
        assertFalse(Arrays.asList("10001", "10002").contains(loggedIn()));
    }

    @Test
    public void unknownSimNumberRegistersAtOnceWhenNoPasswordIsConfigured() throws Exception {
        File config = File.createTempFile("appconfig", ".json");
        config.deleteOnExit();
        // A config that hides the register password, so register completes without
        // InputRegisterPasswordFragment.
        Files.write(config.toPath(), "{\"REGISTER_PASSWORD\":{\"display\":false}}".getBytes(StandardCharsets.UTF_8));
        System.setProperty(SignInService.APP_CONFIG_FILE, config.getPath());
        AppConfigure.update();
        try {
            registerUnknownSim();
            assertFalse(Arrays.asList("10001", "10002").contains(loggedIn()));
        } finally {
            System.clearProperty(SignInService.APP_CONFIG_FILE);
            AppConfigure.update();
        }
    }

    /** An unknown SIM number: the first screen offers to register it, and its button does. */
    private void registerUnknownSim() throws Exception {
        mScreens = new LoginScreens(USERS, "+8613800000009");
        mNumberServer = LoginScreens.insertSim(mScreens.app, "+8613800000009", "460001234567899",
                "89860012345678901239");
        addLocalAccount();
        assertTrue(mScreens.screen() instanceof ActivatorPhoneRegisterFragment);
        mScreens.click("btn_register");
    }

    /** Starts the login activity as local addAccount does, with the maker's SIM services. */
    private Activity addLocalAccount() throws Exception {
        LoginScreens.registerSimServices(mScreens.app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PassportModule) ReactModulesTest.module("Passport")).addLocalAccount(mPromise);
        // The login activity is only recorded as started by MainActivity; it is built here from
        // that intent, and mLogin keeps its controller for recreate.
        mLogin = mScreens.bringUp(shadowOf(main).getNextStartedActivity());
        return mLogin.get();
    }

    /** Recreates the login activity with its saved state, as a rotation does. */
    private void recreate() throws Exception {
        // Points the helper at the new instance before settling and reading its views.
        mScreens.activity = mLogin.recreate().get();
        mScreens.settle();
    }

    private String text(String id) {
        return ((TextView) mScreens.view(id)).getText().toString();
    }

    /** The user id of the local account that the login activity ended addAccount with. */
    private String loggedIn() {
        // The activity must have finished itself, and the promise's first value must carry code
        // "2", the code these tests treat as a completed login.
        assertTrue(mScreens.activity.isFinishing());
        assertEquals("2", ((Map<?, ?>) mPromise.values.get(0)).get("code"));
        return MiAccountManager.get(mScreens.app).getXiaomiAccount().name;
    }


    /** A dual-SIM phone's hidden per-subscription queries, answered by each subscription's manager. */
    @Implements(TelephonyManager.class)
    public static class ShadowDualSimTelephonyManager extends ShadowTelephonyManager {
        /**
         * The TelephonyManager this shadow belongs to, used to reach per-subscription managers.
         */
        @RealObject
        private TelephonyManager mPhone;

        /**
         * Each per-subscription getter is answered by the manager that createForSubscriptionId
         * returns for that id. Values set on a subscription's own shadow, as in the two-SIM test,
         * therefore reach code that queries by id.
         */
        @Implementation
        protected String getSimSerialNumber(int subId) {
            return mPhone.createForSubscriptionId(subId).getSimSerialNumber();
        }

        @Implementation
        protected String getSubscriberId(int subId) {
            return mPhone.createForSubscriptionId(subId).getSubscriberId();
        }

        @Implementation
        protected String getLine1Number(int subId) {
            return mPhone.createForSubscriptionId(subId).getLine1Number();
        }
    }
}
