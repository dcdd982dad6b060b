/*
 * Holds a one-way cancel flag and one listener under the object's lock, and calls the listener
 * outside the lock.
 */
package com.xiaomi.phonenum.utils;

/**
 * Cancels a lookup once; a listener set after the cancel is called at once.
 */
public class CancellationSignal {
    private boolean mCanceled;
    private OnCancelListener mListener;

    public synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Only the first cancel calls the listener; later calls return at once.
     */
    public void cancel() {
        OnCancelListener listener;
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            mCanceled = true;
            listener = mListener;
        }
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * A listener set after cancel runs at once on the calling thread.
     */
    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (this) {
            mListener = listener;
            if (!mCanceled) {
                return;
            }
        }
        listener.onCancel();
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
