/*
 * Gives callers one entry point for SIM activation, and holds the shared vocabulary of Bundle keys
 * and integer codes for status, method, feature, reason, prompt result, error and progress. Each
 * instance wraps an ActivateSdkHelper built from the given Context and forwards every instance
 * request to it. Asynchronous requests return an ActivateManagerFuture, and
 * blockingGetActivateInfo collapses that future's checked failures into null. Deprecated overloads
 * funnel into the current signatures and drop arguments the helper never receives, such as
 * enableXiaomiAccount, phoneOrCode and accountPassword. promptActivate is static, so it needs no
 * instance.
 */
package com.xiaomi.accountsdk.activate;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ActivateManager {
    public static final boolean DEBUG = true;
    /**
     * Used as the log tag when blockingGetActivateInfo reports a swallowed exception.
     */
    public static final String TAG = "ActivateManager";

    /**
     * The stored string is "supported", not something matching the constant's name, so Bundle
     * lookups must go through this constant rather than a typed literal.
     */
    public static final String KEY_RESULT = "supported";

    public static final String KEY_CALLER_UID = "caller_uid";
    public static final String KEY_CALLER_PID = "caller_pid";
    public static final String KEY_CALLER_PACKAGE = "caller_package";

    public static final String KEY_ACTIVATE_INFO = "activate_info";
    public static final String KEY_ACTIVATE_STATUS = "activate_status";
    public static final String KEY_ACTIVATE_SIM_PASS_TOKEN = "activate_sim_pass_token";
    public static final String KEY_ACTIVATE_XIAOMI_PASS_TOKEN = "activate_xiaomi_pass_token";
    public static final String KEY_ACTIVATE_SIM_USER_ID = "activate_sim_user_id";
    public static final String KEY_ACTIVATE_XIAOMI_USER_ID = "activate_xiaomi_user_id";
    public static final String KEY_USER_TOKEN = "user_token";
    public static final String KEY_USER_SECURITY = "user_security";
    public static final String KEY_USER_CID = "user_cid";
    public static final String KEY_ACTIVATE_METHOD = "activate_method";
    public static final String KEY_ACTIVATE_FEATURE = "activate_feature";
    public static final String KEY_ACTIVATE_PHONE_TICKET  = "activate_phone_ticket";
    public static final String KEY_ACTIVATE_PHONE = "activate_phone";
    /**
     * The value keeps the spelling "hased", and Bundle lookups match exact strings. Correcting it
     * here would stop this key matching any bundle written with the current value.
     */
    public static final String KEY_ACTIVATE_HASHED_DEVICE_ID = "activate_hased_device_id";
    public static final String KEY_ACTIVATE_HASHED_SIM_ID = "activate_hashed_sim_id";
    public static final String KEY_ACTIVATE_HOST = "activate_host";
    public static final String KEY_VKEY2_NONCE = "vkey2_nonce";
    public static final String KEY_VKEY2 = "vkey2";
    public static final String KEY_SIM_INSERTED = "sim_inserted";

    public static final String KEY_PHONEORCODE = "phoneorcode";
    @Deprecated
    public static final String KEY_XIAOMIACCOUNT_PASSWORD = "xiaomiaccount_password";
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_COMPLETE_RECEIVER = "complete_receiver";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_SIM_INDEX = "sim_index";
    public static final String KEY_USERCONFIRMED_SMSSENDING = "userconfirmed_smssending";
    public static final String KEY_PROMPT_ACTIVATE_RESULT = "prompt_activate_result";

    /**
     * Prefix string for activation SMS text; kept public so every party that builds or matches
     * such messages uses the same three characters.
     */
    public static final String ACTIVATION_SMS_PREFIX = "AC/";
    public static final String URL_ACCOUNT_ACTIVATE_HOST = "ac.account.xiaomi.com";
    /**
     * Not final, yet setActivateServiceHostPackage has an empty body, so only a direct assignment
     * to this field can change it.
     */
    public static String sActivateServiceHostPackage = "com.xiaomi.simactivate.service";

    @Deprecated
    public static final int SIM_ID_DEFAULT = 0;

    /**
     * @deprecated has no effect
     */
    @Deprecated
    public static void setActivateServiceHostPackage(String packageName) {
    }

    /**
     * Status values run 0 to 3 in lifecycle order: no SIM, then unactivated, activating and
     * activated.
     */
    public static final class ActivateStatus {
        public static final int SIM_ABSENT = 0;
        public static final int UNACTIVATED = 1;
        public static final int ACTIVATING = 2;
        public static final int ACTIVATED = 3;
    }

    public static final class ActivateMethod {
        public static final int NONE = 0;
        public static final int AUTO_DOWNLINK = 1;
        public static final int UPLINK = 2;
        public static final int MANUAL_DOWNLINK = 3;
    }

    /**
     * Each single feature is a distinct power of two, so features combine with bitwise OR and are
     * tested with AND. For example, MX_AND_VOIP is 0x11, which equals MX (0x01) | VOIP (0x10).
     */
    public static final class ActivateFeature {
        public static final int NONE = 0x00000000;
        public static final int MX = 0x00000001;
        public static final int CALL_LOG_SYNC = 0x00000002;
        public static final int MMS_SYNC = 0x00000004;
        public static final int FIND_DEVICE = 0x00000008;
        public static final int VOIP = 0x00000010;
        public static final int MX_AND_VOIP = 0x00000011;
        public static final int REGISTER_XIAOMI_ACCOUNT = 0x00000020;
        public static final int VERIFY_SIM_TOKEN = 0x00000040;
        public static final int CONTINUE_INTERRUPTED_ACTIVATION = 0x00000080;
        public static final int LIVE_TALK = 0x00000100;
        public static final int REMOTE_ASSIST = 0x00000200;
        public static final int MI_ROAMING = 0x00000400;
    }

    /**
     * Reasons are sequential values from 0 to 0x0A, not bit flags, so only one reason applies at a
     * time. promptActivate accepts a reason but never forwards it to the helper.
     */
    public static final class ActivateReason {
        /**
         * activate manually
         */
        public static final int MANUAL = 0x00000000;

        /**
         * new sim card
         */
        public static final int NEW_SIM_CARD = 0X00000001;

        /**
         * register xiaomi account
         */
        public static final int REGISTER_ACCOUNT = 0X00000002;

        /**
         * failed to send activation sms
         */
        public static final int ACTIVATE_FAILED_SEND_SMS = 0X00000003;

        /**
         * failed to query activation information
         */
        public static final int ACTIVATE_FAILED_QUERY_INFO = 0X00000004;

        /**
         * failed to receive activation sms
         */
        public static final int ACTIVATE_FAILED_RECEIVE_SMS = 0X00000005;

        /**
         * failed to get phone number
         */
        public static final int ACTIVATE_FAILED_PHONE_ERROR = 0X00000006;

        /**
         * server failure
         */
        public static final int ACTIVATE_FAILED_SERVER = 0X00000007;

        @Deprecated
        public static final int ACTIVATE_ALL_GATEWAYS_FAILED_SEND_SMS = 0X00000008;

        @Deprecated
        public static final int ACTIVATE_ALL_GATEWAYS_FAILED_QUERY_INFO = 0X00000009;

        /**
         * failed to collect hardware information
         */
        public static final int ACTIVATE_FAILED_COLLECT_HARDWARD_INFO = 0X0000000A;
    }

    /**
     * Codes for the outcome of a prompt to activate, running 0 to 3.
     */
    public static final class PromptActivateResult {
        public static final int OK = 0;
        public static final int CANCELLED = 1;
        public static final int ACTIVATED = 2;
        public static final int ERROR = 3;
    }

    /**
     * Assigned once in the constructor and never reassigned; every instance method delegates
     * through it.
     */
    private ActivateSdkHelper mSdkHelper;

    /**
     * The numbers do not follow declaration order: INVALID_CREDENTIAL is 7 but is declared before
     * IO_ERROR, which is 6. No constant uses 5 or 8, and NONE is -1 to mean no code has been set
     * yet, so a new code must avoid every value already taken.
     */
    public static final class ErrorCode {
        /**
         * ok
         */
        public static final int OK = 0;

        /**
         * other unknown error
         */
        public static final int FAILED = 1;

        /**
         * the activation procedure is interrupted
         */
        public static final int INTERRUPTED = 2;

        /**
         * SIM card is absent
         */
        public static final int SIM_ABSENT = 3;

        /**
         * SIM is not activated
         */
        public static final int SIM_UNACTIVATED = 4;

        /**
         * the login credential is invalid
         */
        public static final int INVALID_CREDENTIAL = 7;

        /**
         * IO error occurred
         */
        public static final int IO_ERROR = 6;

        /**
         * fail to create xiaomi account
         */
        public static final int FAILED_CREATE_XIAOMI_ACCOUNT = 9;

        /**
         * account already exists
         */
        public static final int XIAOMI_ACCOUNT_ALREADY_EXISTS = 10;

        /**
         * fail to get phone number
         */
        public static final int PHONE_ERROR = 11;

        /**
         * Xiaomi account does not exist
         */
        public static final int NO_XIAOMI_ACCOUNT = 12;

        /**
         * device id does not exist
         */
        public static final int NO_DEVICE_ID = 13;

        /**
         * no vkey on server
         */
        public static final int NO_VKEY_ON_SERVER = 14;

        /**
         * vkey has expired
         */
        public static final int VKEY_EXPIRED = 15;

        /**
         * Codes 16 to 23 carry no descriptions; their meaning rests on their names alone.
         */
        public static final int UPLINK_SMS_LIMITATION = 16;

        public static final int FAILED_SEND_SMS = 17;
        public static final int FAILED_RECEIVE_SMS = 18;
        public static final int REACH_DOWNLINK_SMS_LIMITATION = 19;
        public static final int FAILED_GETTING_GATEWAY = 20;
        public static final int NO_SEND_SMS_PERMISSION = 21;

        public static final int NO_ACTIVATE_FEATURE_ARGUMENT = 22;

        public static final int VIRTUAL_SIM_CARD = 23;

        /**
         * not telephony activated
         */
        public static final int NOT_TELEPHONY_ACTIVATED = 24;

        /**
         * not in service
         */
        public static final int NOT_IN_SERVICE = 25;

        /**
         * no network connection
         */
        public static final int NO_NETWORK = 26;

        /**
         * send uplink sms timeout
         */
        public static final int SEND_SMS_TIMEOUT = 27;

        /**
         * receive downlink sms timeout
         */
        public static final int RECEIVE_SMS_TIMEOUT = 28;

        /**
         * network is roaming
         */
        public static final int NETWORK_ROAMING = 29;

        /**
         * no error code yet
         */
        public static final int NONE = -1;
    }

    /**
     * Unlike the other code sets, progress starts at 1 (PROGRESS_NONE) and runs to 28, so 0 is not
     * a valid progress value.
     */
    public static final class ActivateProgress {
        public static final int PROGRESS_NONE = 1;
        public static final int PROGRESS_ACQUIRE_PHONE_NUMBER = 2;
        public static final int PROGRESS_ACQUIRE_PHONE_NUMBER_SERVER_ERROR = 3;
        public static final int PROGRESS_ACQUIRE_PHONE_NUMBER_SERVER_NO_INFO = 4;
        public static final int PROGRESS_CHECKING_XIAOMI_ACCOUNT = 5;
        public static final int PROGRESS_CHECKING_XIAOMI_ACCOUNT_SERVER_ERROR = 6;
        public static final int PROGRESS_FAILED_GETTING_GATEWAY = 7;
        public static final int PROGRESS_GETTING_GATEWAY = 8;
        public static final int PROGRESS_PREPARE_SENDING_SMS = 9;
        public static final int PROGRESS_QUERY_ACTIVATION_INFO = 10;
        public static final int PROGRESS_QUERY_ACTIVATION_INFO_DOWNLINK_SMS_ERROR = 11;
        public static final int PROGRESS_QUERY_ACTIVATION_INFO_NO_INFO = 12;
        public static final int PROGRESS_QUERY_ACTIVATION_INFO_SERVER_ERROR = 13;
        public static final int PROGRESS_REGISTERING_SIM_ACCOUNT = 14;
        public static final int PROGRESS_REGISTERING_SIM_ACCOUNT_SERVER_ERROR = 15;
        public static final int PROGRESS_REGISTERING_XIAOMI_ACCOUNT = 16;
        public static final int PROGRESS_REGISTERING_XIAOMI_ACCOUNT_SERVER_ERROR = 17;
        public static final int PROGRESS_REQUEST_ACTIVATION_SMS = 18;
        public static final int PROGRESS_REQUEST_ACTIVATION_SMS_SERVER_ERROR = 19;
        public static final int PROGRESS_SENDING_SMS = 20;
        public static final int PROGRESS_SENDING_SMS_FAIL = 21;
        public static final int PROGRESS_SMS_SENT = 22;
        public static final int PROGRESS_WAIT_FOR_SMS = 23;
        public static final int PROGRESS_WAIT_FOR_SMS_FAIL = 24;
        public static final int PROGRESS_WAIT_FOR_SMS_SUCCESS = 25;
        public static final int PROGRESS_SUCCESS = 26;
        public static final int PROGRESS_CANCELLED = 27;
        public static final int PROGRESS_GETTING_DEVICE_ID_ERROR = 28;
    }

    /**
     * Builds a fresh instance, and with it a fresh helper, on every call; nothing is cached. A
     * null context throws IllegalArgumentException from the constructor.
     */
    public static ActivateManager get(Context context) {
        return new ActivateManager(context);
    }

    private ActivateManager(Context context) {
        // Rejecting null here makes the failure surface at once with a clear message, before the
        // helper is built from the context.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null!");
        }

        mSdkHelper = new ActivateSdkHelper(context);
    }

    public static void promptActivate(Context context, int simIndex, int activateFeature, int reason,
            String contextInfo, ActivateServiceResponse response) {
        // Supplies null for appName; the longer overload discards appName anyway.
        promptActivate(context, simIndex, activateFeature, reason, contextInfo, null, response);
    }

    /**
     * prompt user to activate; reason, contextInfo and appName are not used
     */
    public static void promptActivate(Context context, int simIndex, int activateFeature, int reason,
            String contextInfo, String appName, ActivateServiceResponse response) {
        // Only context, simIndex, activateFeature and response reach the helper; reason,
        // contextInfo and appName are dropped.
        ActivateSdkHelper.promptActivate(context, simIndex, activateFeature, response);
    }

    /**
     * @deprecated use the non-deprecated startActivateSim(); enableXiaomiAccount is not used
     */
    @Deprecated
    public void startActivateSim(int simId, int usingMethod, String phoneOrCode, boolean enableXiaomiAccount,
            String accountPassword) {
        // The legacy overload defaults activateFeature to ActivateFeature.NONE.
        startActivateSim(simId, usingMethod, phoneOrCode, enableXiaomiAccount, accountPassword, ActivateFeature.NONE);
    }

    /**
     * @deprecated use the non-deprecated startActivateSim(); enableXiaomiAccount is not used
     */
    @Deprecated
    public void startActivateSim(int simId, int usingMethod, String phoneOrCode, boolean enableXiaomiAccount,
            String accountPassword, int activateFeature) {
        // The legacy paths always pass userConfirmedSmsSending as false, so they never mark SMS
        // sending as confirmed by the user. enableXiaomiAccount is dropped.
        startActivateSim(simId, usingMethod, phoneOrCode, accountPassword, activateFeature, false);
    }

    /**
     * @param accountPassword
     *            not used
     */
    public void startActivateSim(int simId, int usingMethod,
            String phoneOrCode, String accountPassword, int activateFeature, boolean userConfirmedSmsSending) {
        // Neither phoneOrCode nor accountPassword is forwarded. The trailing nulls mean no gateway
        // receiver component and no final argument.
        mSdkHelper.startActivateSimCommand(simId, usingMethod, activateFeature, userConfirmedSmsSending,
                null,
                null);
    }

    /**
     * @param accountPassword
     *            not used
     */
    public void startActivateSimForMiCloud(int simId,
            int usingMethod, String phoneOrCode, String accountPassword, int activateFeature, boolean userConfirmedSmsSending,
            ComponentName gatewayReceivingSmsBroadcastReceiver) {
        // The same command as startActivateSim, except that the caller's ComponentName is passed
        // as the receiver argument instead of null.
        mSdkHelper.startActivateSimCommand(simId, usingMethod, activateFeature, userConfirmedSmsSending,
                gatewayReceivingSmsBroadcastReceiver, null);
    }

    /**
     * @deprecated use the non-deprecated blockingActivateSim(); enableXiaomiAccount is not used
     */
    @Deprecated
    public ActivateManagerFuture<Bundle> blockingActivateSim(int simId, int usingMethod,
            String phoneOrCode, boolean enableXiaomiAccount, String accountPassword) {
        // The legacy overload defaults activateFeature to ActivateFeature.NONE.
        return blockingActivateSim(simId, usingMethod, phoneOrCode, enableXiaomiAccount, accountPassword, ActivateFeature.NONE);
    }

    /**
     * @deprecated use the non-deprecated blockingActivateSim(); enableXiaomiAccount is not used
     */
    @Deprecated
    public ActivateManagerFuture<Bundle> blockingActivateSim(int simId, int usingMethod,
            String phoneOrCode, boolean enableXiaomiAccount, String accountPassword,
            int activateFeature) {
        // As with the start path, the legacy overloads fix userConfirmedSmsSending to false.
        return blockingActivateSim(simId, usingMethod, phoneOrCode, accountPassword, activateFeature, false);
    }

    public ActivateManagerFuture<Bundle> blockingActivateSim(
            int simId, int usingMethod, String phoneOrCode, String accountPassword, int activateFeature,boolean userConfirmedSmsSending) {
        // Returns the helper's future directly; phoneOrCode and accountPassword never reach the
        // helper.
        return mSdkHelper.activateSim(simId, usingMethod, activateFeature, userConfirmedSmsSending);
    }

    /**
     * Each future-returning query below passes only simId (plus authTokenType here) to the helper
     * method of the same name and returns its future unchanged.
     */
    public ActivateManagerFuture<Bundle> getSimAuthToken(int simId, String authTokenType) {
        return mSdkHelper.getSimAuthToken(simId, authTokenType);
    }

    public ActivateManagerFuture<Bundle> verifySimToken(int simId) {
        return mSdkHelper.verifySimToken(simId);
    }

    public ActivateManagerFuture<Bundle> getActivateInfo(int simId) {
        return mSdkHelper.getActivateInfo(simId);
    }

    /**
     * Uses the getResult() overload without a timeout, so the call lasts as long as the future
     * does. Since all three checked exceptions yield null, a caller cannot tell an IO failure, a
     * service failure or a cancellation apart, except from the log.
     */
    public Bundle blockingGetActivateInfo(int simId) {
        ActivateManagerFuture<Bundle> future = getActivateInfo(simId);
        try {
            return future.getResult();
        } catch (IOException e) {
            Log.w(TAG, "blockingGetActivateInfo error and return null:", e);
        } catch (CloudServiceFailureException e) {
            Log.w(TAG, "blockingGetActivateInfo error and return null:", e);
        } catch (OperationCancelledException e) {
            Log.w(TAG, "blockingGetActivateInfo error and return null:", e);
        }
        // Reached only after one of the three caught exceptions. Unchecked exceptions from
        // getResult pass through to the caller.
        return null;
    }

    public ActivateManagerFuture<Bundle> hasLocalGateway(int simId) {
        return mSdkHelper.hasLocalGateway(simId);
    }

    public ActivateManagerFuture<Bundle> getPhoneTicket(int simId) {
        return mSdkHelper.getPhoneTicket(simId);
    }

    public ActivateManagerFuture<Bundle> getMXPhoneTicket(int simId) {
        return mSdkHelper.getMXPhoneTicket(simId);
    }

    public ActivateManagerFuture<Bundle> getVKey2Nonce(int simId) {
        return mSdkHelper.getVKey2Nonce(simId);
    }

    /**
     * clears the ticket obtained by getPhoneTicket
     */
    public void invalidatePhoneTicket(int simId) {
        // Returns nothing and yields no future, so the caller gets no signal of whether the ticket
        // was cleared.
        mSdkHelper.invalidatePhoneTicket(simId);
    }

    /**
     * Counterpart of invalidatePhoneTicket for the ticket obtained by getMXPhoneTicket.
     */
    public void invalidateMXPhoneTicket(int simId) {
        mSdkHelper.invalidateMXPhoneTicket(simId);
    }

    /**
     * Mirrors the cancel, isCancelled and isDone methods of java.util.concurrent.Future, but
     * getResult declares this SDK's own checked exceptions instead of Future's exceptions.
     */
    public interface ActivateManagerFuture<V> {
        boolean cancel(boolean mayInterruptIfRunning);

        boolean isCancelled();

        boolean isDone();

        V getResult() throws IOException, CloudServiceFailureException, OperationCancelledException;

        /**
         * Timed variant that takes a timeout with its TimeUnit; it declares the same three checked
         * exceptions as the untimed getResult.
         */
        V getResult(long timeout, TimeUnit unit) throws IOException, CloudServiceFailureException,
                OperationCancelledException;
    }

    /**
     * Declares no fields or constructors, so it carries no message or cause of its own.
     */
    public static class InvalidCredentialsException extends Exception {
    }
}
