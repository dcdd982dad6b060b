/*
 * queryPhoneUserInfo runs XMPassport.queryPhoneUserInfo on the shared passport executor and turns
 * the outcome, a RegisterUserInfo or the thrown exception, into one Object. tell sorts that object
 * into one callback method: by status for user info, by exception type otherwise. The
 * callbackOnUiThread flag decides whether tell runs in doInBackground or in onPostExecute, and for
 * each query it runs in only one of them.
 */
package com.xiaomi.passport.uicontroller;

import android.os.AsyncTask;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.io.IOException;

/**
 * Asks the sign-in service, in the background, what it knows of a proven phone, and tells the
 * answer to a callback.
 */
public class PhoneLoginController {

    public enum ErrorCode {
        ERROR_NETWORK,
        ERROR_ACCESS_DENIED,
        ERROR_UNKNOWN
    }

    public interface PhoneUserInfoCallback {
        void onRecycledOrNotRegisteredPhone(RegisterUserInfo info);

        void onNotRecycledRegisteredPhone(RegisterUserInfo info);

        void onProbablyRecycleRegisteredPhone(RegisterUserInfo info);

        void onPhoneNumInvalid();

        void onTicketOrTokenInvalid();

        void onQueryFailed(ErrorCode errorCode, String errorMsg);
    }

    /**
     * @param callbackOnUiThread whether the callback is told on the main thread (else on the
     *                           worker thread)
     */
    public void queryPhoneUserInfo(final QueryPhoneInfoParams params, final PhoneUserInfoCallback callback,
            final boolean callbackOnUiThread) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                // Holds either the user info or the exception, so both outcomes reach tell in the
                // same form.
                Object result;
                try {
                    result = XMPassport.queryPhoneUserInfo(params);
                } catch (Exception e) {
                    result = e;
                }
                // With the flag off, the callback runs on the worker thread before the task
                // finishes.
                if (!callbackOnUiThread) {
                    tell(result, callback);
                }
                // Returned in both cases; onPostExecute ignores it unless the flag is on.
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (callbackOnUiThread) {
                    tell(result, callback);
                }
            }
        }.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    private static void tell(Object result, PhoneUserInfoCallback callback) {
        if (result instanceof RegisterUserInfo) {
            RegisterUserInfo info = (RegisterUserInfo) result;
            // Any status other than the two checked here goes to onProbablyRecycleRegisteredPhone.
            if (info.status == RegisterUserInfo.STATUS_NOT_REGISTERED) {
                callback.onRecycledOrNotRegisteredPhone(info);
            } else if (info.status == RegisterUserInfo.STATUS_REGISTERED_NOT_RECYCLED) {
                callback.onNotRecycledRegisteredPhone(info);
            } else {
                callback.onProbablyRecycleRegisteredPhone(info);
            }
        } else if (result instanceof InvalidUserNameException) {
            callback.onPhoneNumInvalid();
        } else if (result instanceof InvalidCredentialException) {
            callback.onTicketOrTokenInvalid();
        } else {
            // Every other result becomes a failure: IOException gives ERROR_NETWORK,
            // AccessDeniedException gives ERROR_ACCESS_DENIED and anything else gives
            // ERROR_UNKNOWN; a null result is unknown, with the message "null".
            callback.onQueryFailed(result instanceof IOException ? ErrorCode.ERROR_NETWORK
                    : result instanceof AccessDeniedException ? ErrorCode.ERROR_ACCESS_DENIED : ErrorCode.ERROR_UNKNOWN,
                    String.valueOf(result));
        }
    }
}
