package com.xiaomi.accountsdk.account.data;

/**
 * A registration by phone: the number and the ticket token that the sign-in service gave for it.
 */
public class PhoneTokenRegisterParams {
    public final String phone;
    public final String ticketToken;

    private PhoneTokenRegisterParams(Builder builder) {
        phone = builder.mPhone;
        ticketToken = builder.mTicketToken;
    }

    public static class Builder {
        private String mPhone;
        private String mTicketToken;

        public Builder phoneTicketToken(String phone, String ticketToken) {
            mPhone = phone;
            mTicketToken = ticketToken;
            return this;
        }

        public PhoneTokenRegisterParams build() {
            return new PhoneTokenRegisterParams(this);
        }
    }
}
