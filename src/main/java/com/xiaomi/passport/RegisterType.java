package com.xiaomi.passport;

/**
 * Ways to register that a screen may be asked for (by ordinal, extra "register_type_index").
 */
public enum RegisterType {
    EMAIL_REG
}
