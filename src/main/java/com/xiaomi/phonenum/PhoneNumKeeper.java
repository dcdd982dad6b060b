/*
 * Base for keepers that find the phone number of a SIM slot. Subclasses supply setup, the blocking
 * lookup, invalidation and dispose, and this class runs lookups as futures on one cached thread
 * pool shared by all calls on an instance. Plain and verified lookups are tracked in separate
 * per-slot maps, so asking again for a slot while its lookup is pending returns the same future
 * instead of starting a second one. Cancelling a returned future also cancels the
 * CancellationSignal handed to the blocking lookup.
 */
package com.xiaomi.phonenum;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.utils.CancellationSignal;
import com.xiaomi.phonenum.utils.PhoneUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class PhoneNumKeeper {

    protected PhoneUtil phoneUtil;

    private final int slotCount;

    /**
     * Holds the latest future for each slot id. Entries are replaced once done, never removed.
     */
    private Map<Integer, Future<PhoneNum>> obtainfutures = new HashMap<>();

    private Map<Integer, Future<PhoneNum>> obtainAndVerifyfutures = new HashMap<>();

    private ExecutorService executor = Executors.newCachedThreadPool();

    PhoneNumKeeper(PhoneUtil phoneUtil) {
        // Read once here, so the slot count stays fixed for the life of the keeper.
        slotCount = phoneUtil.getPhoneCount();
        this.phoneUtil = phoneUtil;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public abstract void setUp(SetupFinishedListener listener);

    abstract PhoneNum blockObtainPhoneNum(int slotId, boolean needVerify, CancellationSignal signal) throws IOException;

    public abstract boolean invalidatePhoneNum(int slotId);

    public abstract boolean invalidateVerifiedToken(int slotId);

    public abstract void dispose();

    /**
     * Synchronized so two threads can't both start a lookup for one slot. Example: two calls for
     * slot 0 while the first runs get the same future; a call after it completes starts a new
     * lookup.
     */
    public synchronized Future<PhoneNum> obtainPhoneNum(final int slotId) {
        if (obtainfutures.get(slotId) == null || obtainfutures.get(slotId).isDone()) {
            obtainfutures.put(slotId, obtainPhoneNum(slotId, false));
        }
        return obtainfutures.get(slotId);
    }

    public synchronized Future<PhoneNum> obtainAndVerifyPhoneNum(final int slotId) {
        if (obtainAndVerifyfutures.get(slotId) == null || obtainAndVerifyfutures.get(slotId).isDone()) {
            obtainAndVerifyfutures.put(slotId, obtainPhoneNum(slotId, true));
        }
        return obtainAndVerifyfutures.get(slotId);
    }

    private Future<PhoneNum> obtainPhoneNum(final int slotId, final boolean needVerify) {
        final CancellationSignal cancellationSignal = new CancellationSignal();
        Callable<PhoneNum> callable = new Callable<PhoneNum>() {
            @Override
            public PhoneNum call() {
                try {
                    return blockObtainPhoneNum(slotId, needVerify, cancellationSignal);
                } catch (IOException e) {
                    // An IOException becomes an error result, so the future completes normally
                    // instead of throwing ExecutionException from get.
                    return Error.IO_EXCEPTION.result(e.getMessage());
                }
            }
        };

        FutureTask<PhoneNum> future = new FutureTask<PhoneNum>(callable) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // The signal is cancelled only when super.cancel succeeds, so a task that has
                // already finished or was cancelled leaves it untouched.
                boolean result = super.cancel(mayInterruptIfRunning);
                if (result) {
                    cancellationSignal.cancel();
                }
                return result;
            }
        };

        executor.execute(future);

        return future;
    }

    public interface SetupFinishedListener {
        void onSetupFinished(Error error);
    }

}
