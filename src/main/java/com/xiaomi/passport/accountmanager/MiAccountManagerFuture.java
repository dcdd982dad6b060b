/*
 * Lets MiAccountManager hand out an AccountManagerFuture for results it settles itself. It calls
 * set or setException, FutureTask then calls done, and done posts the callback. getResult turns
 * FutureTask's exceptions back into the AccountManager ones.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A local-mode result of MiAccountManager, settled once by set or setException (it is never run);
 * its callback then runs on the given handler's thread, or on the main thread without one.
 */
class MiAccountManagerFuture<V> extends FutureTask<V> implements AccountManagerFuture<V> {
    private final AccountManagerCallback<V> mCallback;
    private final Handler mHandler;

    MiAccountManagerFuture(AccountManagerCallback<V> callback, Handler handler) {
        super(new Callable<V>() {
            @Override
            public V call() {
                throw new UnsupportedOperationException();
            }
        });
        mCallback = callback;
        // Resolved once here, so done never posts to a null handler.
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /**
     * Overridden only so that FutureTask's protected set can be called from MiAccountManager in
     * this package; setException below is the same.
     */
    @Override
    protected void set(V result) {
        super.set(result);
    }

    /** Settles with an OperationCanceledException or an AuthenticatorException. */
    @Override
    protected void setException(Throwable exception) {
        super.setException(exception);
    }

    @Override
    protected void done() {
        if (mCallback != null) {
            // FutureTask calls done once the future settles. Posting the callback rather than
            // calling it makes it run on the handler's thread, where getResult finds the result
            // already there and does not wait.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.run(MiAccountManagerFuture.this);
                }
            });
        }
    }

    @Override
    public V getResult() throws OperationCanceledException, AuthenticatorException {
        // Long.MAX_VALUE milliseconds makes the wait as good as unbounded, while sharing the
        // exception mapping of the timed form.
        return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
        try {
            return get(timeout, unit);
        } catch (CancellationException | InterruptedException | TimeoutException e) {
            throw new OperationCanceledException(e);
        } catch (ExecutionException e) {
            // MiAccountManager settles with either OperationCanceledException or
            // AuthenticatorException, so the cause is unwrapped and rethrown as its own type.
            if (e.getCause() instanceof OperationCanceledException) {
                throw (OperationCanceledException) e.getCause();
            }
            throw (AuthenticatorException) e.getCause();
        }
    }
}
