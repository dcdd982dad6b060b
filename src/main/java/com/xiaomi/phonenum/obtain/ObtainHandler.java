/*
 * Gets the phone number for one SIM slot by checking permission and SIM readiness, asking the
 * server for a reply via ObtainStrategyFetcher, and reading that JSON reply in
 * parsePhoneNumberResult. A reply holds an error code, the number itself, or a next step: an SMS
 * wait, a data request whose reply is parsed again, or a strategy of ordered obtainers. For a
 * strategy, the handler stores the verify expiry and sets default HTTP timeouts. It may start an
 * extra request on a shared thread pool, waits for cellular service, then tries each obtainer
 * until one succeeds. When verification is asked for, SMS reception runs for the whole call and
 * stops at the end or on cancel.
 */
package com.xiaomi.phonenum.obtain;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.db.PhoneNumDBHelper;
import com.xiaomi.phonenum.http.HttpClientConfig;
import com.xiaomi.phonenum.http.HttpFactory;
import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.http.Response;
import com.xiaomi.phonenum.utils.CancellationSignal;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.phonenum.utils.MapUtil;
import com.xiaomi.phonenum.utils.PhoneUtil;
import com.xiaomi.phonenum.utils.PrefUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ObtainHandler handles obtain logic when {@link Obtainer#obtainPhoneNum(int)}
 */

public class ObtainHandler implements Obtainer {
    private static final String TAG = ObtainHandler.class.getSimpleName();
    /**
     * Static, so every handler shares one cached pool; it only runs the inNetTimeMethod request,
     * so the caller's thread goes on to the obtainer loop right away.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private ObtainerFactory obtainerFactory;
    /**
     * Package-private so ObtainStrategyFetcher and PhoneNumObtainer can read appId, httpFactory
     * and phoneUtil directly.
     */
    String appId;
    HttpFactory httpFactory;
    PhoneUtil phoneUtil;

    /**
     * Held in a field so the cancel listener and the finally block in obtainPhoneNumber stop the
     * same waiter.
     */
    PhoneUtil.SmsWaiter smsWaiter;

    /**
     * Used for the package name in the User-Agent, for PrefUtils and for the PhoneNumDBHelper
     * instance.
     */
    Context context;
    private Logger logger = LoggerManager.getLogger();

    public ObtainHandler(Context context, @NonNull String appId,
                         @NonNull ObtainerFactory obtainerFactory,
                         @NonNull PhoneUtil phoneUtil, @NonNull HttpFactory httpFactory) {
        this.context = context;
        this.obtainerFactory = obtainerFactory;
        this.appId = appId;
        this.phoneUtil = phoneUtil;
        this.httpFactory = httpFactory;
    }

    /**
     * Default entry point: no verification and no cancellation signal.
     */
    @Override
    public PhoneNum obtainPhoneNum(int slotId) throws IOException {
        return obtainPhoneNumber(slotId, false, null);
    }


    /**
     * Checks run in order, permission first and SIM state second; each failure returns an error
     * PhoneNum instead of throwing, while an IOException from the fetch reaches the caller.
     */
    public PhoneNum obtainPhoneNumber(final int slotId, boolean needVerify,
                                      CancellationSignal cancellationSignal) throws IOException {

        PhoneNum phoneNum;

        if (!phoneUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            phoneNum = Error.NO_READ_PHONE_STATE_PERMISSION.result();
        } else if (!phoneUtil.isSimStateReady(slotId)) {
            phoneNum = Error.SIM_NOT_READY.result();
        } else if (!needVerify) { //不需要验证，则直接执行此流程
            ObtainStrategyFetcher strategyFetcher = new ObtainStrategyFetcher();

            String result = strategyFetcher.fetch(slotId, false, this);
            phoneNum = parsePhoneNumberResult(slotId, result);

        } else {
            // Reception starts before the strategy fetch, so it is already running while any
            // obtainer in the chain waits for a message.
            smsWaiter = phoneUtil.startReciveSms();
            //取消时停止接收短信
            if (cancellationSignal != null) {
                // On cancel, the listener stops reception at once, even while the fetch or parse
                // is still running.
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        phoneUtil.stopReciveSms(smsWaiter);
                    }
                });
            }

            try {
                ObtainStrategyFetcher strategyFetcher = new ObtainStrategyFetcher();
                String result = strategyFetcher.fetch(slotId, true, this);
                phoneNum = parsePhoneNumberResult(slotId, result, true);

            } finally {
                // If the signal was cancelled, the listener has already stopped the waiter, so it
                // is not stopped a second time here.
                if (cancellationSignal == null || !cancellationSignal.isCanceled()) {  //未取消时，由此处停止接收短信
                    phoneUtil.stopReciveSms(smsWaiter);
                }
            }
        }
        return phoneNum;
    }

    /**
     * Marks results reached this way as not verified; obtainers use this overload through
     * PhoneNumObtainer.
     */
    PhoneNum parsePhoneNumberResult(final int slotId, String result) throws IOException {
        return parsePhoneNumberResult(slotId, result, false);
    }

    /**
     * A non-zero code gives an error PhoneNum; code 0 dispatches on the "result" type. Any missing
     * required key or unknown type ends in the JSONException catch as Error.JSON, while network
     * IOExceptions from nested steps reach the caller.
     */
    PhoneNum parsePhoneNumberResult(final int slotId, String result, boolean needVerify) throws IOException {
        PhoneNum phoneNum;
        try {
            JSONObject resultJson = new JSONObject(result);
            int code = resultJson.getInt("code");
            if (code != 0) {
                // optString makes the message an empty string when "desc" is absent.
                phoneNum = new PhoneNum.Builder()
                        .errorCode(code)
                        .errorMsg(resultJson.optString("desc"))
                        .build();

            } else {
                String resultType = resultJson.getString("result");
                if ("phoneNumber".equals(resultType)) {
                    JSONObject phoneNumberJson = resultJson.getJSONObject("phoneNumber");
                    String numberHash = phoneNumberJson.getString("numberHash");
                    String number = phoneNumberJson.getString("number");
                    String token = phoneNumberJson.getString("token");
                    String iccid = phoneNumberJson.getString("iccid");
                    // copywriter and operatorLink may be null, while the four phoneNumber fields
                    // are required and throw when absent.
                    String copywriter = resultJson.optString("copywriter", null);
                    String operatorLink = resultJson.optString("operatorLink", null);
                    // isVerified copies needVerify, so it stays true through "data" steps reached
                    // on the verified path.
                    phoneNum = new PhoneNum.Builder()
                            .number(number)
                            .numberHash(numberHash)
                            .iccid(iccid)
                            .token(token)
                            .copywriter(copywriter)
                            .operatorLink(operatorLink)
                            .isVerified(needVerify)
                            .build();
                } else if ("obtainStrategy".equals(resultType)) {
                    // The constructor throws when "methods" is missing, which lands in the JSON
                    // catch below.
                    final ObtainStrategy obtainStrategy = new ObtainStrategy(resultJson, this);

                    // The expiry is saved, and the two timeouts become the static defaults in
                    // HttpClientConfig before any obtainer below opens a connection.
                    PrefUtils.saveLong(context, "verifyExpireTime",
                            obtainStrategy.verifyExpireTime);
                    HttpClientConfig.setDefaultConnectTimeoutMs(obtainStrategy.connectTimeoutMs);
                    HttpClientConfig.setDefaultWaitCellularTimeoutMs(obtainStrategy.waitCellularTimeoutMs);

                    // The request runs on the pool thread, and its reply goes through
                    // parsePhoneNumberResult there without touching the value this call returns.
                    // An IOException is only logged; JSON errors are handled inside the parse.
                    if (obtainStrategy.inNetTimeMethod != null) {
                        JSONObject jsonObject = obtainStrategy.inNetTimeMethod;
                        final String followup = jsonObject.getString("followup");
                        JSONObject requestJson = jsonObject.getJSONObject("request");
                        // Parsed on the caller's thread, so a malformed request object turns the
                        // whole reply into Error.JSON before anything is scheduled.
                        final Request request = parseRequestJson(requestJson);

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    logger.i(TAG, "start inNetTimeMethod");
                                    Response response = new DataProxy(httpFactory).excute(slotId, request, followup);
                                    logger.d(TAG, "inNetTimeMethod response" + response);
                                    parsePhoneNumberResult(slotId, response.body);
                                } catch (IOException e) {
                                    logger.e(TAG, "inNetTimeMethod IOEx", e);
                                }
                            }
                        });
                    }

                    // Blocks while waiting for service and running the obtainers in order.
                    phoneNum = obtainPhoneNumber(slotId, obtainStrategy);

                } else if ("sendUniKey".equals(resultType)) {
                    String smsId = resultJson.getString("msg");
                    long waitTime = resultJson.getLong("waitTime");
                    String followup = resultJson.getString("followup");
                    // The SMS obtainer waits up to waitTime for the message named by "msg", then
                    // uses followup.
                    SmsReceiveObtainer.Config config = new SmsReceiveObtainer.Config(smsId, waitTime, followup);
                    SmsReceiveObtainer obtainer = new SmsReceiveObtainer(config, this);
                    phoneNum = obtainer.obtainPhoneNum(slotId);

                } else if ("data".equals(resultType)) {
                    JSONObject dataRequestJson = resultJson.getJSONObject("dataRequest");
                    String followup = dataRequestJson.getString("followup");
                    JSONObject requestJson = dataRequestJson.getJSONObject("request");
                    Request request = parseRequestJson(requestJson);
                    // The body may be another step, so the recursion continues with the same
                    // needVerify until a number, an error code or a JSON failure ends it.
                    Response response = new DataProxy(httpFactory).excute(slotId, request, followup);
                    phoneNum = parsePhoneNumberResult(slotId, response.body, needVerify);

                } else {
                    // Thrown so an unknown result type is handled the same as malformed JSON.
                    throw new JSONException("result not support" + resultJson);
                }
            }
        } catch (JSONException e) {
            logger.e(TAG, "parsePhoneNumberResult error:" + result, e);
            phoneNum = Error.JSON.result();
        }
        return phoneNum;
    }

    /**
     * Only "url" is required. followRedirects is true only when the field is exactly 1, so a
     * missing field (optInt gives 0) or a value of 2 means false.
     */
    Request parseRequestJson(JSONObject requestJson) throws JSONException {
        String url = requestJson.getString("url");
        boolean followRedirects = requestJson.optInt("followRedirects") == 1;
        Map<String, String> headers = MapUtil.jsonToMap(requestJson.optJSONObject("headers"));
        Map<String, String> formBody = MapUtil.jsonToMap(requestJson.optJSONObject("formBody"));

        return new Request.Builder()
                .url(url)
                .headers(headers)
                .formBody(formBody)
                .followRedirects(followRedirects)
                .build();
    }


    /**
     * Waits up to waitServiceTime ms for service; a false result returns NOT_IN_SERVICE with, for
     * the default, the message "timeout-5000". An interrupt returns INTERRUPTED rather than
     * propagating.
     */
    private PhoneNum obtainPhoneNumber(final int slotId, ObtainStrategy obtainStrategy) {
        try {
            boolean isServiceGood = phoneUtil.waitForService(slotId, obtainStrategy.waitServiceTime);
            if (!isServiceGood) {
                return Error.NOT_IN_SERVICE.result("timeout-" + obtainStrategy.waitServiceTime);
            }
        } catch (InterruptedException e) {
            return Error.INTERRUPTED.result("waitForService");
        }

        // Collects "code_msg," for each failed obtainer; failures with codes 3 and 7 and messages
        // "x" and "y" give "3_x,7_y,".
        String errorMsg = "";
        // Counts every entry, nulls included, so the logged strategy number is the 1-based
        // position in the methods array.
        int index = 0;
        for (PhoneNumObtainer phoneNumObtainer : obtainStrategy.iterator(obtainerFactory)) {
            index++;
            // Null when the entry's clientMethod is unknown or its config fields could not be
            // read.
            if (phoneNumObtainer == null) {
                logger.i(TAG, "obtain method is not implement, next");
                continue;
            }
            logger.i(TAG, "slotId_" + slotId + "_strategy_" + index + " : "
                    + phoneNumObtainer.clientMethod + "/" + phoneNumObtainer.serverMethod);

            PhoneNum phoneNum;
            try {
                phoneNum = phoneNumObtainer.obtainPhoneNum(slotId);
            } catch (IOException e) {
                logger.e(TAG, "obtainer obtain with IOException, continue", e);
                continue;
            }

            // A null result adds nothing to errorMsg.
            if (phoneNum != null) {
                // The first success is saved to the database and returned; later methods are not
                // tried.
                if (phoneNum.errorCode == Error.NONE.code) {
                    PhoneNumDBHelper.getInstance(context).updatePhoneNum(phoneNum);
                    return phoneNum;
                } else {
                    errorMsg += phoneNum.errorCode + "_" + phoneNum.errorMsg + ",";
                }
            }
            logger.d(TAG, "slotId_" + slotId + "_strategy_" + index + ":" + phoneNum);
        }
        // Reached when every entry failed or the array was empty; errorMsg is then empty.
        return Error.FAILED_ALL.result(errorMsg);
    }


}
