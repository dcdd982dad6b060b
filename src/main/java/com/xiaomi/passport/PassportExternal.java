package com.xiaomi.passport;

import com.xiaomi.passport.interfaces.PassportInterface;

/**
 * Holds what the app that hosts the account screens supplies to them.
 */
public class PassportExternal {
    private static PassportInterface sPassportInterface;

    public static void setPassportInterface(PassportInterface passportInterface) {
        sPassportInterface = passportInterface;
    }

    /** The device's SIM state, or null when the app gave none. */
    public static PassportInterface getPassportInterface() {
        return sPassportInterface;
    }
}
