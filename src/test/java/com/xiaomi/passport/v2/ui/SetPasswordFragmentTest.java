/*
 * Hosts SetPasswordFragment in the start example's activity and clicks confirm three times. The
 * test checks that an empty or ill-formed password only sets an error on the field, and that a
 * good one reaches the host's onSetPassword.
 */
package com.xiaomi.passport.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.xiaomi.be.maf.StartExample;
import com.xiaomi.passport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SetPasswordFragment in a library caller's activity (as the start example hosts it). */
@RunWith(RobolectricTestRunner.class)
public class SetPasswordFragmentTest {

    @Test
    public void refusesAnEmptyAndAnIllFormedPasswordAndHandsAGoodOneToItsHost() {
        // setup() takes the activity through create, start and resume, so the fragment's views can
        // be found by id.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TextView password = host.findViewById(R.id.et_account_password);
        View set = host.findViewById(R.id.btn_password_confirm);

        set.performClick();
        // getError() returns a CharSequence, so it is turned into a String before comparing.
        assertEquals(host.getString(R.string.passport_error_empty_pwd), String.valueOf(password.getError()));
        password.setText("abc12");
        set.performClick();
        assertEquals(host.getString(R.string.passport_error_illegal_pwd), String.valueOf(password.getError()));
        // Neither rejected attempt reached the host.
        assertNull(host.mPassword);

        password.setText("secret-123");
        set.performClick();
        assertEquals("secret-123", host.mPassword);
    }

    /** The start example's host of the fragment, keeping the password it is handed. */
    public static class Host extends StartExample.SetPasswordHost {
        /**
         * Stays null until the fragment accepts a password.
         */
        String mPassword;

        @Override
        public void onSetPassword(String password, String confirmedPassword) {
            // Only the first argument is kept.
            mPassword = password;
        }
    }
}
