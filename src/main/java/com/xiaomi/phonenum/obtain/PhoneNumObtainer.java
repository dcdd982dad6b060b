/*
 * Base for obtainers. It copies the client and server method names from its config and takes
 * PhoneUtil and HttpFactory from the handler. Server replies go back through
 * ObtainHandler.parsePhoneNumberResult, so a follow-up reply can start further steps.
 */
package com.xiaomi.phonenum.obtain;

import android.support.annotation.Nullable;

import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.http.HttpFactory;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.phonenum.utils.PhoneUtil;

import java.io.IOException;

/**
 * PhoneNumObtainer is used to obtain phone number
 */

public abstract class PhoneNumObtainer implements Obtainer {
    /**
     * Both names appear in ObtainHandler's log line for each attempt.
     */
    final String clientMethod;
    final String serverMethod;
    private static Logger logger = LoggerManager.getLogger();
    final PhoneUtil phoneUtil;
    final HttpFactory httpFactory;

    /**
     * Kept only to route parsing back to the handler.
     */
    private ObtainHandler obtainHandler;

    public PhoneNumObtainer(Config config, ObtainHandler handler) {
        this.clientMethod = config.clientMethod;
        this.serverMethod = config.serverMethod;
        this.phoneUtil = handler.phoneUtil;
        this.httpFactory = handler.httpFactory;
        this.obtainHandler = handler;
    }

    /**
     * Routes to the handler with needVerify false.
     */
    PhoneNum parsePhoneNumberResult(final int slotId, String result) throws IOException {
        return obtainHandler.parsePhoneNumberResult(slotId, result);
    }

    PhoneNum parsePhoneNumberResult(final int slotId, String result, boolean needVerify) throws IOException {
        return obtainHandler.parsePhoneNumberResult(slotId, result, needVerify);
    }

    /**
     * serverMethod may be null; clientMethod is fixed by each subclass's Config.
     */
    public static class Config {
        //外层方法
        private final String clientMethod;
        //对应的服务器方法
        private final String serverMethod;

        public Config(String clientMethod, @Nullable String serverMethod) {
            this.clientMethod = clientMethod;
            this.serverMethod = serverMethod;
        }
    }
}
