/*
 * ObtainStrategy calls this factory while iterating, with one method for each clientMethod ("sms",
 * "data", "server"). Each gets the parsed config and the handler and returns the obtainer to try
 * next.
 */
package com.xiaomi.phonenum.obtain;

/**
 * ObtainerFactory used to create {@link SmsObtainer}, {@link DataObtainer} or {@link ServerObtainer}
 */

public abstract class ObtainerFactory {

    public abstract PhoneNumObtainer createSmsObtainer(SmsObtainer.Config config,
                                                       ObtainHandler handler);

    public abstract PhoneNumObtainer createDataObtainer(DataObtainer.Config config,
                                                        ObtainHandler handler);

    public abstract PhoneNumObtainer createServerObtainer(ServerObtainer.Config config,
                                                          ObtainHandler handler);

}
