/*
 * A one-method contract: getResult returns the value or throws one of nine checked exceptions,
 * which are android.accounts errors, IOException, or the sign-in service's refusals from this
 * library.
 */
package com.xiaomi.passport.LocalFeatures;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

/**
 * The result of a MiLocalFeaturesManager request, or the error the sign-in service gave.
 */
public interface LocalFeaturesManagerFuture<T> {
    /**
     * LocalFeaturesManagerCallback.run receives this future once the request can be read; callers
     * must catch or declare every listed exception.
     */
    T getResult() throws OperationCanceledException, IOException, AuthenticatorException,
            InvalidCredentialException, InvalidUserNameException, AccessDeniedException, InvalidResponseException,
            IllegalDeviceException, AuthenticationFailureException;
}
