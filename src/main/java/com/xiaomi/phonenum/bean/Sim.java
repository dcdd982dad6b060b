/*
 * Holds one SIM card's identifiers and its line-1 number, as given to the constructor, in final
 * fields.
 */
package com.xiaomi.phonenum.bean;

public class Sim {
    public final String iccid;
    public final String imsi;
    public final String mccmnc;
    public final String line1Number;

    public Sim(String iccid, String imsi, String mccMnc, String line1Number) {
        this.iccid = iccid;
        this.imsi = imsi;
        this.mccmnc = mccMnc;
        this.line1Number = line1Number;
    }
}
