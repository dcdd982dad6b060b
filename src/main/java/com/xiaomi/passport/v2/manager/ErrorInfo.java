/*
 * Maps each phone-screen error to its message string resource, and looks up a controller error
 * code by matching the constant of the same name.
 */
package com.xiaomi.passport.v2.manager;

import com.xiaomi.passport.R;
import com.xiaomi.passport.uicontroller.PhoneLoginController;

/**
 * The messages of the phone screens' errors; those of PhoneLoginController.ErrorCode go by the
 * same names.
 */
public enum ErrorInfo {
    ERROR_INVALID_PHONE_NUM(R.string.passport_error_invalid_phone_num),
    ERROR_PHONE_TICKET(R.string.passport_error_credential),
    ERROR_NETWORK(R.string.passport_error_network),
    ERROR_ACCESS_DENIED(R.string.passport_error_access_denied),
    ERROR_UNKNOWN(R.string.passport_error_unknown);

    public final int errorMessageId;

    ErrorInfo(int errorMessageId) {
        this.errorMessageId = errorMessageId;
    }

    /**
     * valueOf throws IllegalArgumentException when the controller's code has a name that matches
     * none of these five constants.
     */
    public static int getMsgIdGivenErrorCode(PhoneLoginController.ErrorCode errorCode) {
        return valueOf(errorCode.name()).errorMessageId;
    }
}
