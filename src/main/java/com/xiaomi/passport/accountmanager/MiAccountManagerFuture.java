package com.xiaomi.passport.accountmanager;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A local-mode result of MiAccountManager, settled once; its callback then runs on the given
 * handler's thread, or on the main thread without one.
 */
class MiAccountManagerFuture<V> implements AccountManagerFuture<V> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private final AccountManagerCallback<V> mCallback;
    private final Handler mHandler;
    private V mResult;
    private Exception mException;

    MiAccountManagerFuture(AccountManagerCallback<V> callback, Handler handler) {
        mCallback = callback;
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    void set(V result) {
        settle(result, null);
    }

    /** Settles with an OperationCanceledException or an AuthenticatorException. */
    void setException(Exception exception) {
        settle(null, exception);
    }

    private synchronized void settle(V result, Exception exception) {
        if (isDone()) {
            return;
        }
        mResult = result;
        mException = exception;
        mDone.countDown();
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.run(MiAccountManagerFuture.this);
                }
            });
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }
        setException(new OperationCanceledException());
        return true;
    }

    @Override
    public boolean isCancelled() {
        return mException instanceof OperationCanceledException;
    }

    @Override
    public boolean isDone() {
        return mDone.getCount() == 0;
    }

    @Override
    public V getResult() throws OperationCanceledException, AuthenticatorException {
        return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
        try {
            if (!mDone.await(timeout, unit)) {
                throw new OperationCanceledException("timed out");
            }
        } catch (InterruptedException e) {
            throw new OperationCanceledException(e);
        }
        if (mException instanceof OperationCanceledException) {
            throw (OperationCanceledException) mException;
        }
        if (mException != null) {
            throw (AuthenticatorException) mException;
        }
        return mResult;
    }
}
