package com.xiaomi.passport.utils;

import android.content.Context;

import com.xiaomi.passport.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Country calling codes and phone number checks, from the data file res/raw/passport_country_phone_data.txt
 * (one country a line: ISO, calling code, name and the national number's pattern, tab-separated).
 */
public class PhoneNumUtil {
    private static final String ISO_CHINA = "CN";

    private static Map<String, CountryPhoneNumData> sCountries;

    public static class CountryPhoneNumData {
        public final String countryISO;
        public final String countryCode;
        public final String countryName;
        final String pattern;

        CountryPhoneNumData(String[] fields) {
            countryISO = fields[0];
            countryCode = fields[1];
            countryName = fields[2];
            pattern = fields[3];
        }
    }

    /** Loads the data file once. */
    public static synchronized void initializeCountryPhoneData(Context context) {
        if (sCountries != null) {
            return;
        }
        Map<String, CountryPhoneNumData> countries = new LinkedHashMap<String, CountryPhoneNumData>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.passport_country_phone_data), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    CountryPhoneNumData data = new CountryPhoneNumData(line.split("\t"));
                    countries.put(data.countryISO, data);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the country phone data", e);
        }
        sCountries = countries;
    }

    /** The countries in the data file's order (China first). */
    public static List<CountryPhoneNumData> getCountryPhoneDataList() {
        return new ArrayList<CountryPhoneNumData>(sCountries.values());
    }

    /** @return the country's data, or null for an unknown ISO */
    public static CountryPhoneNumData getCounrtyPhoneDataFromIso(String iso) {
        return iso == null ? null : sCountries.get(iso.toUpperCase());
    }

    /** @return the ISO of the first country (in the data file's order) that accepts the number, or null */
    public static String getCountryISOFromPhoneNum(String phoneNum) {
        for (CountryPhoneNumData data : sCountries.values()) {
            if (!checkNumber(phoneNum, data).isEmpty()) {
                return data.countryISO;
            }
        }
        return null;
    }

    /**
     * Checks a number typed for the given country, with or without "+" and the calling code; spaces and
     * dashes are dropped.
     *
     * @return the number to send: a Chinese number as its national number, any other as "+", calling code
     * and national number; empty when the number is invalid for that country; without country data, the
     * number as given
     */
    public static String checkNumber(String phoneNum, CountryPhoneNumData data) {
        if (data == null) {
            return phoneNum;
        }
        String prefix = "+" + data.countryCode;
        String number = phoneNum.replaceAll("[\\s-]", "");
        if (number.startsWith(prefix)) {
            number = number.substring(prefix.length());
        }
        if (!number.matches(data.pattern)) {
            return "";
        }
        return ISO_CHINA.equals(data.countryISO) ? number : prefix + number;
    }
}
