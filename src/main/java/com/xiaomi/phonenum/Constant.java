package com.xiaomi.phonenum;

public class Constant {
    /**
     * Where the number server answers the strategy query; the system property
     * "phonenum.strategy.url" overrides the default.
     */
    public static final String OBTAIN_STRATEGY_URL =
            System.getProperty("phonenum.strategy.url", "http://127.0.0.1:8080/phonenum/strategy");
}
