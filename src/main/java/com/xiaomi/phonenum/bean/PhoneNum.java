/*
 * Carries one SIM number lookup result. It is either an error with a code and message, or the
 * number with its hash, ICCID, token, operator texts and verified flag. It is built through its
 * Builder, field by field or from the phone-number service's Bundle, and its fields are final
 * after that. Error.result fills only the code and message, leaving the other fields at their
 * defaults.
 */
package com.xiaomi.phonenum.bean;

import android.os.Bundle;

/**
 * A SIM's number, or an error result when errorCode is not {@link Error#NONE}'s code.
 */
public class PhoneNum {
    public final int errorCode;
    public final String errorMsg;
    public final String number;
    public final String numberHash;
    public final String iccid;
    public final String token;
    public final String copywriter;
    public final String operatorLink;
    /**
     * PhoneNumDBHelper returns this as false for a cached row older than the expire time, even
     * when the row was stored as verified.
     */
    public final boolean isVerified;

    private PhoneNum(Builder builder) {
        errorCode = builder.errorCode;
        errorMsg = builder.errorMsg;
        number = builder.number;
        numberHash = builder.numberHash;
        iccid = builder.iccid;
        token = builder.token;
        copywriter = builder.copywriter;
        operatorLink = builder.operatorLink;
        isVerified = builder.isVerified;
    }

    /**
     * Leaves out numberHash, token, copywriter and operatorLink, so the printed form never
     * contains the token.
     */
    @Override
    public String toString() {
        return "PhoneNum{errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", number=" + number
                + ", iccid=" + iccid + ", isVerified=" + isVerified + "}";
    }

    /**
     * Fields start at Java defaults. An unset errorCode is 0, which is Error.NONE's code, so a
     * builder given no errorCode yields a success result.
     */
    public static class Builder {
        private int errorCode;
        private String errorMsg;
        private String number;
        private String numberHash;
        private String iccid;
        private String token;
        private String copywriter;
        private String operatorLink;
        private boolean isVerified;

        public Builder errorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public Builder number(String number) {
            this.number = number;
            return this;
        }

        public Builder numberHash(String numberHash) {
            this.numberHash = numberHash;
            return this;
        }

        public Builder iccid(String iccid) {
            this.iccid = iccid;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder copywriter(String copywriter) {
            this.copywriter = copywriter;
            return this;
        }

        public Builder operatorLink(String operatorLink) {
            this.operatorLink = operatorLink;
            return this;
        }

        public Builder isVerified(boolean isVerified) {
            this.isVerified = isVerified;
            return this;
        }

        /**
         * Reads a number as the system phone-number service returns it, under the field names.
         */
        public Builder bundle(Bundle bundle) {
            // A missing key gives 0, null or false from Bundle's getters, so a bundle without
            // "errorCode" reads as success. Every field set earlier on this builder is
            // overwritten.
            errorCode = bundle.getInt("errorCode");
            errorMsg = bundle.getString("errorMsg");
            number = bundle.getString("number");
            numberHash = bundle.getString("numberHash");
            iccid = bundle.getString("iccid");
            token = bundle.getString("token");
            copywriter = bundle.getString("copywriter");
            operatorLink = bundle.getString("operatorLink");
            isVerified = bundle.getBoolean("isVerified");
            return this;
        }

        /**
         * Each call makes a new object from the builder's current fields, so one builder can
         * produce several results.
         */
        public PhoneNum build() {
            return new PhoneNum(this);
        }
    }
}
