/*
 * Checks that PhoneNumUtil.checkNumber normalises a number for a country's data, or returns empty
 * when the number doesn't fit, and that getCountryISOFromPhoneNum finds the country from a number.
 */
package com.xiaomi.passport.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumUtilTest {

    @Test
    public void checkNumberGivesTheNumberToSendOrEmpty() {
        PhoneNumUtil.initializeCountryPhoneData(RuntimeEnvironment.getApplication());
        PhoneNumUtil.CountryPhoneNumData china = PhoneNumUtil.getCounrtyPhoneDataFromIso("CN");
        PhoneNumUtil.CountryPhoneNumData uk = PhoneNumUtil.getCounrtyPhoneDataFromIso("GB");
        // Spaces and dashes are dropped, and a Chinese number comes back without a country code.
        assertEquals("13800138000", PhoneNumUtil.checkNumber("138 0013-8000", china));
        assertEquals("13800138000", PhoneNumUtil.checkNumber("+8613800138000", china));
        // Only ten digits, so it is rejected.
        assertEquals("", PhoneNumUtil.checkNumber("1380013800", china));
        assertEquals("", PhoneNumUtil.checkNumber("7123456789", china));
        // A British number comes back with its +44 prefix added.
        assertEquals("+447123456789", PhoneNumUtil.checkNumber("7123456789", uk));
        assertEquals("+447123456789", PhoneNumUtil.checkNumber("+447123456789", uk));
        // Without country data the input is returned unchanged, spaces included.
        assertEquals("12 34", PhoneNumUtil.checkNumber("12 34", null));
        assertEquals("GB", PhoneNumUtil.getCountryISOFromPhoneNum("+447123456789"));
        assertEquals("CN", PhoneNumUtil.getCountryISOFromPhoneNum("13800138000"));
    }
}
