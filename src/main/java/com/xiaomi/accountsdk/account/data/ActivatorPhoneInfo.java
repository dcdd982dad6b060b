/*
 * Immutable value that can cross components as a Parcel: writeToParcel writes its five fields in
 * one fixed order, and CREATOR reads them back in that same order through the constructor.
 */
package com.xiaomi.accountsdk.account.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A SIM's own number as the phone-number service obtained it: the number, the token that proves
 * it, the SIM slot, and the operator's licence text and page.
 */
public class ActivatorPhoneInfo implements Parcelable {
    public final String phone;
    public final String activatorToken;
    public final int slotId;
    public final String copyWriter;
    public final String operatorLink;

    public ActivatorPhoneInfo(String phone, String activatorToken, int slotId, String copyWriter,
            String operatorLink) {
        this.phone = phone;
        this.activatorToken = activatorToken;
        this.slotId = slotId;
        this.copyWriter = copyWriter;
        this.operatorLink = operatorLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the parcel format: phone, token, slot, licence text, link. CREATOR
        // must read in exactly this order, so adding a field means changing both places together.
        dest.writeString(phone);
        dest.writeString(activatorToken);
        dest.writeInt(slotId);
        dest.writeString(copyWriter);
        dest.writeString(operatorLink);
    }

    public static final Creator<ActivatorPhoneInfo> CREATOR = new Creator<ActivatorPhoneInfo>() {
        @Override
        public ActivatorPhoneInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads land in the constructor's
            // parameters in the same order the fields were written.
            return new ActivatorPhoneInfo(in.readString(), in.readString(), in.readInt(), in.readString(),
                    in.readString());
        }

        @Override
        public ActivatorPhoneInfo[] newArray(int size) {
            return new ActivatorPhoneInfo[size];
        }
    };
}
