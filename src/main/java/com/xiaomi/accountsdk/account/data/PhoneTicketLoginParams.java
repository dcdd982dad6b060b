package com.xiaomi.accountsdk.account.data;

/**
 * A login by phone: the number and the ticket token that the sign-in service gave for it.
 */
public class PhoneTicketLoginParams {
    public final String phone;
    public final String ticketToken;

    private PhoneTicketLoginParams(Builder builder) {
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

        public PhoneTicketLoginParams build() {
            return new PhoneTicketLoginParams(this);
        }
    }
}
