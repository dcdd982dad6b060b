package com.xiaomi.passport.interfaces;

/**
 * What the account screens need to know of the device's SIM cards; the app supplies it
 * through PassportExternal.
 */
public interface PassportInterface {
    /** Whether registering by the SIM's uplink SMS is possible. */
    boolean useUplinkRegister();

    /** The number of inserted SIM cards. */
    int getSimCount();

    int getSlotCount();

    boolean isSimInserted(int slotId);

    CharSequence getSimOperatorName(int slotId);
}
