/*
 * Turns each SIM-activation request into one binder transaction. The package methods build an
 * argument Bundle; call or send wraps it in a Request; and a Call, which is both a FutureTask and
 * the ServiceConnection, binds, runs the Request once connected, and unbinds when it completes.
 * Callers read results through the ActivateManagerFuture, whose getResult unwraps failures into
 * IOException or CloudServiceFailureException.
 */
package com.xiaomi.accountsdk.activate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Client of the SIM-activation system service in ActivateManager.sActivateServiceHostPackage.
 * Each request binds the service, makes one binder call and unbinds. A call carries the method
 * name, the SIM index and a Bundle of arguments; the answer is a Bundle, a failure when it holds
 * a KEY_ERROR_CODE other than ErrorCode.OK. A request with a result runs on a worker thread once
 * the service is connected; a one-way command is sent on connection and reports, if asked, through
 * an ActivateServiceResponse passed to the service under KEY_RESPONSE.
 */
class ActivateSdkHelper {
    private static final String KEY_AUTH_TOKEN_TYPE = "auth_token_type";

    private final Context mContext;

    ActivateSdkHelper(Context context) {
        // Every bind and its matching unbind go through this one application context, whichever
        // component created the helper.
        mContext = context.getApplicationContext();
    }

    /**
     * Uses a throwaway helper and a one-way send, so nothing is returned; the outcome comes back
     * only through response.
     */
    static void promptActivate(Context context, int simIndex, int activateFeature,
            ActivateServiceResponse response) {
        Bundle args = new Bundle();
        args.putInt(ActivateManager.KEY_ACTIVATE_FEATURE, activateFeature);
        new ActivateSdkHelper(context).send("promptActivate", simIndex, args, response);
    }

    /**
     * Starts an activation without waiting; completeReceiver, if given, gets the result as a
     * broadcast from the service.
     */
    void startActivateSimCommand(int simId, int usingMethod, int activateFeature, boolean userConfirmedSmsSending,
            ComponentName completeReceiver, ActivateServiceResponse response) {
        // activateArgs builds the shared arguments, then the receiver is added, and send adds the
        // response binder to the same Bundle.
        Bundle args = activateArgs(usingMethod, activateFeature, userConfirmedSmsSending);
        args.putParcelable(ActivateManager.KEY_COMPLETE_RECEIVER, completeReceiver);
        send("activateSim", simId, args, response);
    }

    ActivateManager.ActivateManagerFuture<Bundle> activateSim(int simId, int usingMethod, int activateFeature,
            boolean userConfirmedSmsSending) {
        // Unlike startActivateSimCommand, no receiver or response is passed; the result Bundle
        // comes back through the returned future.
        return call("activateSim", simId, activateArgs(usingMethod, activateFeature, userConfirmedSmsSending));
    }

    ActivateManager.ActivateManagerFuture<Bundle> getSimAuthToken(int simId, String authTokenType) {
        Bundle args = new Bundle();
        args.putString(KEY_AUTH_TOKEN_TYPE, authTokenType);
        return call("getSimAuthToken", simId, args);
    }

    ActivateManager.ActivateManagerFuture<Bundle> verifySimToken(int simId) {
        return call("verifySimToken", simId, new Bundle());
    }

    ActivateManager.ActivateManagerFuture<Bundle> getActivateInfo(int simId) {
        return call("getActivateInfo", simId, new Bundle());
    }

    ActivateManager.ActivateManagerFuture<Bundle> hasLocalGateway(int simId) {
        return call("hasLocalGateway", simId, new Bundle());
    }

    ActivateManager.ActivateManagerFuture<Bundle> getPhoneTicket(int simId) {
        return call("getPhoneTicket", simId, new Bundle());
    }

    ActivateManager.ActivateManagerFuture<Bundle> getMXPhoneTicket(int simId) {
        return call("getMXPhoneTicket", simId, new Bundle());
    }

    ActivateManager.ActivateManagerFuture<Bundle> getVKey2Nonce(int simId) {
        return call("getVKey2Nonce", simId, new Bundle());
    }

    void invalidatePhoneTicket(int simId) {
        // With no response, the caller never learns the outcome; a failure is only logged when the
        // Call completes.
        send("invalidatePhoneTicket", simId, new Bundle(), null);
    }

    void invalidateMXPhoneTicket(int simId) {
        send("invalidateMXPhoneTicket", simId, new Bundle(), null);
    }

    private static Bundle activateArgs(int usingMethod, int activateFeature, boolean userConfirmedSmsSending) {
        Bundle args = new Bundle();
        args.putInt(ActivateManager.KEY_ACTIVATE_METHOD, usingMethod);
        args.putInt(ActivateManager.KEY_ACTIVATE_FEATURE, activateFeature);
        args.putBoolean(ActivateManager.KEY_USERCONFIRMED_SMSSENDING, userConfirmedSmsSending);
        return args;
    }

    /**
     * A result-bearing request: the transaction waits for a reply, so it runs on a worker thread.
     */
    private ActivateManager.ActivateManagerFuture<Bundle> call(String method, int simId, Bundle args) {
        return new Call(new Request(method, simId, args, false)).bind();
    }

    private void send(String method, int simId, Bundle args, ActivateServiceResponse response) {
        // This writes into the caller's Bundle; with a null response the key is still present,
        // holding null.
        args.putBinder(ActivateManager.KEY_RESPONSE, response);
        new Call(new Request(method, simId, args, true)).bind();
    }

    /** One binder call to the service, made once it is connected. */
    private static final class Request implements Callable<Bundle> {
        private final String mMethod;
        private final int mSimId;
        private final Bundle mArgs;
        private final boolean mOneway;
        /**
         * Written in onServiceConnected on the main thread and read in call, which may run on a
         * pool thread, hence volatile.
         */
        private volatile IBinder mService;

        Request(String method, int simId, Bundle args, boolean oneway) {
            mMethod = method;
            mSimId = simId;
            mArgs = args;
            mOneway = oneway;
        }

        @Override
        public Bundle call() throws IOException, CloudServiceFailureException {
            Parcel data = Parcel.obtain();
            // A one-way transaction has no reply, so no reply parcel is obtained; a null reply
            // later signals the one-way path.
            Parcel reply = mOneway ? null : Parcel.obtain();
            try {
                data.writeString(mMethod);
                data.writeInt(mSimId);
                data.writeBundle(mArgs);
                // Method name, SIM index and Bundle, in that order, make up the whole message,
                // under the single transaction code FIRST_CALL_TRANSACTION.
                mService.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, mOneway ? IBinder.FLAG_ONEWAY : 0);
                if (reply == null) {
                    return null;
                }
                // Reads with this class's loader so Parcelable values inside the Bundle can be
                // rebuilt.
                Bundle result = reply.readBundle(getClass().getClassLoader());
                // A missing error code counts as OK, so a reply Bundle without that key is a
                // success.
                int errorCode = result.getInt(ActivateManager.KEY_ERROR_CODE, ActivateManager.ErrorCode.OK);
                if (errorCode != ActivateManager.ErrorCode.OK) {
                    throw new CloudServiceFailureException(errorCode);
                }
                return result;
            } catch (RemoteException e) {
                // A failed binder call surfaces as IOException naming the method.
                throw new IOException(mMethod + " failed", e);
            } finally {
                // The finally block recycles both parcels on every path, including when
                // CloudServiceFailureException is thrown.
                data.recycle();
                if (reply != null) {
                    reply.recycle();
                }
            }
        }
    }

    private final class Call extends FutureTask<Bundle>
            implements ActivateManager.ActivateManagerFuture<Bundle>, ServiceConnection {
        private final Request mRequest;

        Call(Request request) {
            super(request);
            mRequest = request;
        }

        Call bind() {
            String host = ActivateManager.sActivateServiceHostPackage;
            Intent intent = new Intent(host + ".ACTION_BIND_SIM_ACTIVATE_SERVICE").setPackage(host);
            // If no service matches, the future fails at once with IOException and no connection
            // callback follows.
            if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                setException(new IOException("no SIM-activation service in " + host));
            }
            return this;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRequest.mService = service;
            // A one-way transact does not wait, so it runs right on the connection callback's
            // thread; a call that waits for a reply goes to the AsyncTask pool instead.
            if (mRequest.mOneway) {
                run();
            } else {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // If the task has already completed, this has no effect, since a FutureTask completes
            // only once.
            setException(new IOException("SIM-activation service disconnected"));
        }

        @Override
        protected void done() {
            // done runs on every completion, whether success, failure or cancellation, so this is
            // the one place the service is unbound.
            mContext.unbindService(this);
            // No caller reads a one-way future, so get here only turns a failure into a log line
            // instead of losing it.
            if (mRequest.mOneway) {
                try {
                    get();
                } catch (Exception e) {
                    Log.w(ActivateManager.TAG, mRequest.mMethod + " failed", e);
                }
            }
        }

        @Override
        public Bundle getResult() throws IOException, CloudServiceFailureException, OperationCancelledException {
            // A null unit makes getResult wait with no time limit.
            return getResult(0, null);
        }

        /** A request not answered in time is cancelled, as with AccountManagerFuture. */
        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws IOException, CloudServiceFailureException, OperationCancelledException {
            try {
                return unit == null ? get() : get(timeout, unit);
            } catch (ExecutionException e) {
                // Example: the service replies with KEY_ERROR_CODE 7, Request throws
                // CloudServiceFailureException(7), FutureTask wraps it in ExecutionException, and
                // here the original is rethrown. A cause that is neither this nor IOException is
                // wrapped in RuntimeException.
                if (e.getCause() instanceof CloudServiceFailureException) {
                    throw (CloudServiceFailureException) e.getCause();
                }
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            } catch (CancellationException | InterruptedException | TimeoutException e) {
                // Cancelling interrupts a running worker and triggers done, which unbinds the
                // service.
                cancel(true);
                throw new OperationCancelledException(mRequest.mMethod + ": " + e);
            }
        }
    }
}
