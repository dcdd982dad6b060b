/*
 * Reads one SIM slot's ICCID, IMSI, operator code and line-1 number by reflectively calling
 * per-slot methods of miui.telephony.TelephonyManager, and returns them as a Sim. If the class or
 * a method is missing or a reflective call fails, it falls back to the inherited getSim for the
 * same slot.
 */
package com.xiaomi.phonenum.miui;

import android.content.Context;

import com.xiaomi.phonenum.bean.Sim;
import com.xiaomi.phonenum.utils.PhoneUtilImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MiuiReflPhoneUtil extends PhoneUtilImpl {

    public MiuiReflPhoneUtil(Context context) {
        super(context);
    }

    @Override
    public Sim getSim(int slotId) {
        Sim sim = null;
        try {
            // Looking the class up by name lets this run where the class is absent; a
            // ClassNotFoundException then leads to the fallback below.
            Class<?> classTelephonyManager = Class.forName("miui.telephony.TelephonyManager");
            Method methodGetDefault = classTelephonyManager.getMethod("getDefault");
            methodGetDefault.setAccessible(true);
            // getDefault is static, so it is invoked with a null receiver; its result is the
            // instance the per-slot calls below run on.
            Object telephonyManager = methodGetDefault.invoke(null);
            Method methodGetSimSerialNumber = classTelephonyManager.getMethod("getSimSerialNumberForSlot",int.class);
            methodGetSimSerialNumber.setAccessible(true);
            String iccid = (String) methodGetSimSerialNumber.invoke(telephonyManager,slotId);
            Method methodGetSubscriber = classTelephonyManager.getMethod("getSubscriberIdForSlot",int.class);
            methodGetSubscriber.setAccessible(true);
            String imsi = (String)  methodGetSubscriber.invoke(telephonyManager,slotId);
            Method methodGetSimOperator = classTelephonyManager.getMethod("getSimOperatorForSlot",int.class);
            methodGetSimOperator.setAccessible(true);
            String mccMnc = (String)  methodGetSimOperator.invoke(telephonyManager,slotId);
            Method methodGetLine1Number = classTelephonyManager.getMethod("getLine1NumberForSlot",int.class);
            methodGetLine1Number.setAccessible(true);
            String line1Number = (String) methodGetLine1Number.invoke(telephonyManager,slotId);
            // Both ICCID and IMSI are required; if either is null, null is returned here without
            // trying the fallback.
            if (iccid != null && imsi != null) {
                sim = new Sim(iccid, imsi, mccMnc, line1Number);
            }
            return sim;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions has been printed.
        return super.getSim(slotId);
    }
}
