package com.xiaomi.phonenum.obtain;

import com.xiaomi.phonenum.bean.PhoneNum;

import java.io.IOException;

/**
 * Obtainer is used to obtain phone number.
 */

public interface Obtainer {
    /**
     * Returns the number or an error result for the SIM in slotId. IOException signals a transport
     * failure.
     */
    PhoneNum obtainPhoneNum(int slotId) throws IOException;
}
