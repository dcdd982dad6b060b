/*
 * Runs Passport.addLocalAccount from MainActivity to a finished login through the phone-ticket
 * login screen, for the phone number of the single user alice.
 */
package com.xiaomi.be.maf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirotix.PassportModule;
import com.xiaomi.passport.LoginScreens;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.v2.ui.PhoneTicketLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Passport.addLocalAccount through the login screens. */
@RunWith(RobolectricTestRunner.class)
public class LocalLoginTest {

    @Test
    public void smsLoginOfARegisteredPhoneWithTheCodeReadFromTheSms() throws Exception {
        LoginScreens screens = new LoginScreens("[{\"userId\":\"10001\",\"userName\":\"alice\","
                + "\"phone\":\"+8613800000001\",\"password\":\"alice-pw1\"}]", "+8613800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactModulesTest.Recorder promise = new ReactModulesTest.Recorder();
        ((PassportModule) ReactModulesTest.module("Passport")).addLocalAccount(promise);

        screens.bringUpStarted(main);
        assertTrue(screens.screen() instanceof PhoneTicketLoginFragment);
        // The number is typed without its +86 prefix, yet it must reach alice, whose phone is
        // +8613800000001.
        screens.type("input_phone_num", "13800000001");
        screens.click("send_vcode_notice");
        // No code is typed: the login must finish during this wait, with the code obtained without
        // input.
        screens.waitSeconds(1);

        assertTrue(screens.activity.isFinishing());
        Map<?, ?> state = (Map<?, ?>) promise.values.get(0);
        // Code "2" with a token and a user id is the promise state of a finished local login.
        assertEquals("2", state.get("code"));
        assertNotNull(state.get("token"));
        assertNotNull(state.get("userId"));
        assertEquals("10001", MiAccountManager.get(main).getXiaomiAccount().name);
    }
}
