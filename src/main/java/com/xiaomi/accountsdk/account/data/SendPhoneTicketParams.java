/*
 * Immutable request parameters built through Builder: each setter overwrites its own fields and
 * returns the builder so calls chain, and build copies whatever was set, leaving any field never
 * set as null.
 */
package com.xiaomi.accountsdk.account.data;

/**
 * Asks the sign-in service to send an SMS code to a phone, with the captcha when it asked for one.
 */
public class SendPhoneTicketParams {
    public final String phone;
    public final String captchaCode;
    public final String captchaIck;
    public final String region;
    public final String serviceId;

    private SendPhoneTicketParams(Builder builder) {
        phone = builder.mPhone;
        captchaCode = builder.mCaptchaCode;
        captchaIck = builder.mCaptchaIck;
        region = builder.mRegion;
        serviceId = builder.mServiceId;
    }

    public static class Builder {
        private String mPhone;
        private String mCaptchaCode;
        private String mCaptchaIck;
        private String mRegion;
        private String mServiceId;

        public Builder phone(String phone) {
            mPhone = phone;
            return this;
        }

        /**
         * The code and ick are always set as a pair; calling this again replaces both.
         */
        public Builder captchaCode(String code, String ick) {
            mCaptchaCode = code;
            mCaptchaIck = ick;
            return this;
        }

        public Builder region(String region) {
            mRegion = region;
            return this;
        }

        public Builder serviceId(String serviceId) {
            mServiceId = serviceId;
            return this;
        }

        /**
         * Nothing is checked here, so a builder with nothing set yields all-null parameters; the
         * built object keeps its values even if the builder is changed afterwards.
         */
        public SendPhoneTicketParams build() {
            return new SendPhoneTicketParams(this);
        }
    }
}
