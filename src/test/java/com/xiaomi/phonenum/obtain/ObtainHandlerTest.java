package com.xiaomi.phonenum.obtain;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.http.UrlConnHttpFactory;
import com.xiaomi.phonenum.utils.PhoneUtil;
import com.xiaomi.phonenum.utils.PhoneUtilImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObtainHandlerTest {

    @Test
    public void aResponseThatIsNotJsonOrOfAnUnknownResultGivesJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneUtil phoneUtil = new PhoneUtilImpl(app);
        ObtainHandler handler = new ObtainHandler(app, "appId", new ObtainerFactoryImpl(), phoneUtil,
                new UrlConnHttpFactory(phoneUtil));
        assertEquals(Error.JSON.code, handler.parsePhoneNumberResult(0, "<html>busy</html>").errorCode);
        assertEquals(Error.JSON.code, handler.parsePhoneNumberResult(0, "{\"code\":0,\"result\":\"other\"}").errorCode);
    }
}
