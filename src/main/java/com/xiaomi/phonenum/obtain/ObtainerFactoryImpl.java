/*
 * Default factory that builds the concrete obtainer matching each config and passes the handler
 * on. It never returns null, so every entry it is given is attempted.
 */
package com.xiaomi.phonenum.obtain;

/**
 * ObtainerFactory implementation, create {@link SmsObtainer}, {@link DataObtainer}
 * or {@link ServerObtainer}
 */

public class ObtainerFactoryImpl extends ObtainerFactory {

    @Override
    public PhoneNumObtainer createSmsObtainer(SmsObtainer.Config config, ObtainHandler handler) {
        return new SmsObtainer(config, handler);
    }

    @Override
    public PhoneNumObtainer createDataObtainer(DataObtainer.Config config, ObtainHandler handler) {
        return new DataObtainer(config, handler);
    }

    @Override
    public PhoneNumObtainer createServerObtainer(ServerObtainer.Config config, ObtainHandler handler) {
        return new ServerObtainer(config, handler);
    }
}
