package com.xiaomi.accountsdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the sign-in service tells of a phone number: whether it is registered (and whether it may
 * have passed to a new owner), the user it belongs to, and a ticket token that proves the phone
 * for one login or registration.
 */
public class RegisterUserInfo implements Parcelable {
    public static final int STATUS_NOT_REGISTERED = 0;
    public static final int STATUS_REGISTERED_NOT_RECYCLED = 1;
    public static final int STATUS_USED_POSSIBLY_RECYCLED = 2;

    public final int status;
    public final String phone;
    public final String ticketToken;
    public final String userName;
    public final String maskedUserId;
    public final String avatarAddress;

    public RegisterUserInfo(int status, String phone, String ticketToken, String userName, String maskedUserId,
            String avatarAddress) {
        this.status = status;
        this.phone = phone;
        this.ticketToken = ticketToken;
        this.userName = userName;
        this.maskedUserId = maskedUserId;
        this.avatarAddress = avatarAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(phone);
        dest.writeString(ticketToken);
        dest.writeString(userName);
        dest.writeString(maskedUserId);
        dest.writeString(avatarAddress);
    }

    public static final Creator<RegisterUserInfo> CREATOR = new Creator<RegisterUserInfo>() {
        @Override
        public RegisterUserInfo createFromParcel(Parcel in) {
            return new RegisterUserInfo(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public RegisterUserInfo[] newArray(int size) {
            return new RegisterUserInfo[size];
        }
    };
}
