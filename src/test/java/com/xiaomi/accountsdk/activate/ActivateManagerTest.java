/*
 * Robolectric tests of ActivateManager against SimActivateService bound in-process. There is one
 * active subscription, id 1 in slot 0, whose number is PHONE, so slot 1 serves as an empty slot.
 * Requests return futures; result idles the main looper so the binding's connection callback runs,
 * then blocks for the answer. The tests cover activation status, failures on an empty slot,
 * timeout and cancellation, ticket reuse, nonce freshness and the prompt-activate dialog.
 */
package com.xiaomi.accountsdk.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import com.xiaomi.accountsdk.activate.ActivateManager.ActivateManagerFuture;
import com.xiaomi.simactivate.service.SimActivateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivateManagerTest {
    private static final String PHONE = "+8613812345678";

    private Application mApp;
    private ActivateManager mManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Makes bindService to the host package's SimActivateService connect to that service's own
        // binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(ActivateManager.sActivateServiceHostPackage, SimActivateService.class.getName()),
                Robolectric.setupService(SimActivateService.class).onBind(null));
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setIccId("89860012345678901234").setNumber(PHONE).buildSubscriptionInfo());
        mManager = ActivateManager.get(mApp);
    }

    /** Lets the service connect on the main looper, then waits for the request's worker thread. */
    private static Bundle result(ActivateManagerFuture<Bundle> future) throws Exception {
        // Without this idle the queued connection callback never runs, and getResult times out;
        // timeoutAndCancelGiveOperationCancelled relies on exactly that.
        shadowOf(Looper.getMainLooper()).idle();
        return future.getResult(5, TimeUnit.SECONDS);
    }

    private Bundle activate() throws Exception {
        return result(mManager.blockingActivateSim(0, ActivateManager.ActivateMethod.UPLINK, null, null,
                ActivateManager.ActivateFeature.REGISTER_XIAOMI_ACCOUNT, false));
    }

    @Test
    public void activatesInsertedSim() throws Exception {
        assertEquals(ActivateManager.ActivateStatus.UNACTIVATED,
                result(mManager.getActivateInfo(0)).getInt(ActivateManager.KEY_ACTIVATE_STATUS));

        Bundle activated = activate();
        assertEquals(PHONE, activated.getString(ActivateManager.KEY_ACTIVATE_PHONE));
        String hashedSimId = activated.getString(ActivateManager.KEY_ACTIVATE_HASHED_SIM_ID);
        assertFalse(hashedSimId.isEmpty());

        Bundle info = result(mManager.getActivateInfo(0));
        assertEquals(ActivateManager.ActivateStatus.ACTIVATED, info.getInt(ActivateManager.KEY_ACTIVATE_STATUS));
        // getActivateInfo must report the same hashed SIM id that activation returned.
        assertEquals(hashedSimId, info.getString(ActivateManager.KEY_ACTIVATE_HASHED_SIM_ID));
    }

    @Test
    public void emptySlotFails() throws Exception {
        try {
            // Slot 1 has no subscription in setUp, so activation there must fail with SIM_ABSENT
            // rather than return a Bundle.
            result(mManager.blockingActivateSim(1, ActivateManager.ActivateMethod.UPLINK, null, null, ActivateManager.ActivateFeature.NONE, false));
            fail();
        } catch (CloudServiceFailureException e) {
            assertEquals(ActivateManager.ErrorCode.SIM_ABSENT, e.getErrorCode());
        }
        // blockingGetActivateInfo waits on this (main) thread, so the service connects at once here
        shadowOf(mApp).setBindServiceCallsOnServiceConnectedDirectly(true);
        // For an empty slot the blocking call gives null rather than throwing.
        assertNull(mManager.blockingGetActivateInfo(1));
    }

    @Test
    public void timeoutAndCancelGiveOperationCancelled() throws Exception {
        // not idled: the service does not connect in time
        ActivateManagerFuture<Bundle> late = mManager.getActivateInfo(0);
        try {
            // No connection arrives within 50 ms; the timeout surfaces as
            // OperationCancelledException and leaves the future cancelled.
            late.getResult(50, TimeUnit.MILLISECONDS);
            fail();
        } catch (OperationCancelledException expected) {
            assertTrue(late.isCancelled());
        }

        ActivateManagerFuture<Bundle> cancelled = mManager.getActivateInfo(0);
        // cancel returns true because the request has not finished, and idling afterwards does not
        // revive it.
        assertTrue(cancelled.cancel(true));
        try {
            result(cancelled);
            fail();
        } catch (OperationCancelledException expected) {
        }
    }

    @Test
    public void phoneTicketStaysUntilInvalidated() throws Exception {
        activate();
        String ticket = result(mManager.getPhoneTicket(0)).getString(ActivateManager.KEY_ACTIVATE_PHONE_TICKET);
        String mxTicket = result(mManager.getMXPhoneTicket(0)).getString(ActivateManager.KEY_ACTIVATE_PHONE_TICKET);
        // A second getPhoneTicket returns the same ticket, while the MX ticket is a different
        // value.
        assertEquals(ticket, result(mManager.getPhoneTicket(0)).getString(ActivateManager.KEY_ACTIVATE_PHONE_TICKET));
        assertNotEquals(ticket, mxTicket);

        // Invalidating the plain ticket forces a new one but leaves the MX ticket as it was.
        mManager.invalidatePhoneTicket(0);
        String renewed = result(mManager.getPhoneTicket(0)).getString(ActivateManager.KEY_ACTIVATE_PHONE_TICKET);
        assertNotEquals(ticket, renewed);
        assertEquals(mxTicket, result(mManager.getMXPhoneTicket(0)).getString(ActivateManager.KEY_ACTIVATE_PHONE_TICKET));
    }

    @Test
    public void vKey2NonceIsFreshPerCall() throws Exception {
        activate();
        Bundle first = result(mManager.getVKey2Nonce(0));
        Bundle second = result(mManager.getVKey2Nonce(0));
        // Each call must yield a new nonce and a new vKey2, unlike the tickets.
        assertNotEquals(first.getString(ActivateManager.KEY_VKEY2_NONCE), second.getString(ActivateManager.KEY_VKEY2_NONCE));
        assertNotEquals(first.getString(ActivateManager.KEY_VKEY2), second.getString(ActivateManager.KEY_VKEY2));
    }

    @Test
    public void promptActivateReportsResult() throws Exception {
        final Bundle[] reported = new Bundle[1];
        ActivateServiceResponse response = new ActivateServiceResponse() {
            @Override
            public void onResult(Bundle result) {
                reported[0] = result;
            }
        };
        ActivateManager.promptActivate(mApp, 0, ActivateManager.ActivateFeature.MX,
                ActivateManager.ActivateReason.MANUAL, null, response);
        // Lets the prompt request reach the service, which starts its PromptActivity. Robolectric
        // does not launch started activities, so the activity is built here from the recorded
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(SimActivateService.PromptActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        // Confirming the dialog activates the SIM; the next idle delivers OK to the response.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivateManager.PromptActivateResult.OK,
                reported[0].getInt(ActivateManager.KEY_PROMPT_ACTIVATE_RESULT));
        assertEquals(ActivateManager.ActivateStatus.ACTIVATED,
                result(mManager.getActivateInfo(0)).getInt(ActivateManager.KEY_ACTIVATE_STATUS));

        // A second prompt on the now-activated SIM builds no activity: after one idle the response
        // already reports ACTIVATED.
        ActivateManager.promptActivate(mApp, 0, ActivateManager.ActivateFeature.MX,
                ActivateManager.ActivateReason.MANUAL, null, response);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivateManager.PromptActivateResult.ACTIVATED,
                reported[0].getInt(ActivateManager.KEY_PROMPT_ACTIVATE_RESULT));
    }
}
