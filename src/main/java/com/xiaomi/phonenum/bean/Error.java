package com.xiaomi.phonenum.bean;

/**
 * Error results of a lookup. The code is the position in this list, so NONE is 0.
 */
public enum Error {
    NONE,
    UNKNOW,
    IO_EXCEPTION,
    NO_READ_PHONE_STATE_PERMISSION,
    NOT_SUPPORT,
    SIM_NOT_READY,
    JSON,
    NOT_IN_SERVICE,
    INTERRUPTED,
    FAILED_ALL,
    NO_SEND_SMS_PERMISSION,
    NETWORK_ROAMING,
    SMS_OBTAIN_FAILED,
    SEND_SMS_FAILED,
    RECIVE_UNIKEY_FAILED;

    public final int code;

    Error() {
        code = ordinal();
    }

    public PhoneNum result() {
        return result(name());
    }

    public PhoneNum result(String msg) {
        return new PhoneNum.Builder().errorCode(code).errorMsg(msg).build();
    }
}
