package com.xiaomi.accountsdk.account.data;

/**
 * Asks the sign-in service about a phone number, proving the phone by one of: the SMS code sent
 * to it, the vKey2 of its activated SIM (uplink), or the phone-number service's token.
 */
public class QueryPhoneInfoParams {
    public final String phone;
    public final String ticket;
    public final String hashedSimId;
    public final String vKey2;
    public final String vKey2Nonce;
    public final String activatorToken;

    private QueryPhoneInfoParams(Builder builder) {
        phone = builder.mPhone;
        ticket = builder.mTicket;
        hashedSimId = builder.mHashedSimId;
        vKey2 = builder.mVKey2;
        vKey2Nonce = builder.mVKey2Nonce;
        activatorToken = builder.mActivatorToken;
    }

    public static class Builder {
        private String mPhone;
        private String mTicket;
        private String mHashedSimId;
        private String mVKey2;
        private String mVKey2Nonce;
        private String mActivatorToken;

        public Builder phoneTicket(String phone, String ticket) {
            mPhone = phone;
            mTicket = ticket;
            return this;
        }

        public Builder uplink(String phone, String hashedSimId, String vKey2, String vKey2Nonce) {
            mPhone = phone;
            mHashedSimId = hashedSimId;
            mVKey2 = vKey2;
            mVKey2Nonce = vKey2Nonce;
            return this;
        }

        public Builder activatorToken(String phone, String activatorToken) {
            mPhone = phone;
            mActivatorToken = activatorToken;
            return this;
        }

        public QueryPhoneInfoParams build() {
            return new QueryPhoneInfoParams(this);
        }
    }
}
