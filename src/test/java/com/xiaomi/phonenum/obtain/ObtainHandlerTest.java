/*
 * Checks how ObtainHandler turns server bodies into results and marks numbers from verifying
 * queries as verified. The second test replaces HTTP with a factory whose clients, cellular or
 * not, answer each request with status 200 and the next queued string, so the order of requests is
 * scripted by the order of answers.
 */
package com.xiaomi.phonenum.obtain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.http.HttpClient;
import com.xiaomi.phonenum.http.HttpFactory;
import com.xiaomi.phonenum.http.Response;
import com.xiaomi.phonenum.http.UrlConnHttpFactory;
import com.xiaomi.phonenum.utils.PhoneUtil;
import com.xiaomi.phonenum.utils.PhoneUtilImpl;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;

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
        // parsePhoneNumberResult takes the body directly, so the HTTP factory passed here matters
        // only for construction.
        ObtainHandler handler = new ObtainHandler(app, "appId", new ObtainerFactoryImpl(), phoneUtil,
                new UrlConnHttpFactory(phoneUtil));
        // A body that is not JSON and JSON with an unrecognized "result" both map to Error.JSON.
        assertEquals(Error.JSON.code, handler.parsePhoneNumberResult(0, "<html>busy</html>").errorCode);
        assertEquals(Error.JSON.code, handler.parsePhoneNumberResult(0, "{\"code\":0,\"result\":\"other\"}").errorCode);
    }

    @Test
    public void aNumberTheServerAnswersToAVerifyingQueryIsVerified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission and a ready SIM in slot 0 let obtainPhoneNumber get past its checks to
        // the requests.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_READY);
        PhoneUtil phoneUtil = new PhoneUtilImpl(app);
        final String number = "{\"code\":0,\"result\":\"phoneNumber\",\"phoneNumber\":"
                + "{\"number\":\"13800138000\",\"numberHash\":\"h\",\"token\":\"t\",\"iccid\":\"i\"}}";
        // Requests are answered in order from answers.
        final Deque<String> answers = new ArrayDeque<>(Collections.singletonList(number));
        ObtainHandler handler = new ObtainHandler(app, "appId", new ObtainerFactoryImpl(), phoneUtil, new HttpFactory() {
            @Override
            public HttpClient createHttpClient() {
                // Each request takes one answer off the front of the queue; an empty queue gives a
                // null body.
                return request -> new Response(200, answers.poll());
            }

            @Override
            public HttpClient createCellularHttpClient(int slotId) {
                // The cellular client answers from the same queue, so the operator gateway request
                // in the second lookup is scripted too.
                return createHttpClient();
            }
        });
        // A verifying query with no cancellation signal; the scripted phoneNumber answer comes
        // back marked verified.
        PhoneNum verified = handler.obtainPhoneNumber(0, true, null);
        assertEquals("13800138000", verified.number);
        assertTrue(verified.isVerified);
        // A data request answered by the operator, whose answer the follow-up turns into the number.
        answers.addAll(Arrays.asList("{\"code\":0,\"result\":\"data\",\"dataRequest\":{\"followup\":\"http://127.0.0.1/data\","
                + "\"request\":{\"url\":\"http://127.0.0.1/gateway\"}}}", "ticket", number));
        // Three answers are taken in order: the data instruction, "ticket" for the gateway
        // request, then the number for the follow-up.
        assertTrue(handler.obtainPhoneNumber(0, true, null).isVerified);
    }
}
