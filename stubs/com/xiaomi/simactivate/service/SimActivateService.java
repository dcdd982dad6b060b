/*
 * Stand-in for the phone maker's SIM-activation system service (package
 * ActivateManager.sActivateServiceHostPackage) that ActivateSdkHelper binds. Its binder answers
 * ActivateSdkHelper's calls (method name, SIM index, argument Bundle; answer Bundle) from the
 * device's SIM state: it activates the SIM in a slot from its ICCID and number (SubscriptionManager),
 * keeps activations and phone tickets in memory, asks the user in PromptActivity, and derives each
 * SIM's vKey2 secret from an uplink registration key, so a vKey2 can be checked from the hashed SIM
 * id and nonce alone. A run or test registers it with Robolectric
 * (shadowOf(app).setComponentNameAndServiceForBindService).
 */
package com.xiaomi.simactivate.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.activate.ActivateManager.ActivateStatus;
import com.xiaomi.accountsdk.activate.ActivateManager.ErrorCode;
import com.xiaomi.accountsdk.activate.ActivateManager.PromptActivateResult;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SimActivateService extends Service {
    private static final String UPLINK_KEY = "sim-activate-uplink";

    private final SecureRandom mRandom = new SecureRandom();
    /** activation info by ICCID */
    private final Map<String, Bundle> mActivations = new HashMap<String, Bundle>();
    /** phone tickets by ICCID and getter */
    private final Map<String, String> mTickets = new HashMap<String, String>();

    private final Binder mBinder = new Binder() {
        // Every transaction code is read as a method name, slot and argument Bundle and answered
        // with true. That includes platform codes such as INTERFACE_TRANSACTION and
        // DUMP_TRANSACTION, which android.os.Binder's own onTransact would answer itself.
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            String method = data.readString();
            int slot = data.readInt();
            Bundle args = data.readBundle(getClassLoader());
            Bundle result = answer(method, slot, args);
            if (result != null) {
                report(args, result);
            }
            if (reply != null) {
                reply.writeBundle(result);
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The answer to a call, or null when it comes later (a prompt waiting for the user). */
    private synchronized Bundle answer(String method, final int slot, final Bundle args) {
        SubscriptionInfo sim = getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(slot);
        if (sim == null) {
            return failure(method, ErrorCode.SIM_ABSENT);
        }
        String iccid = sim.getIccId();
        Bundle activation = mActivations.get(iccid);
        Bundle result = new Bundle();
        switch (method) {
            case "activateSim":
                if (TextUtils.isEmpty(sim.getNumber())) {
                    return failure(method, ErrorCode.PHONE_ERROR);
                }
                String hashedSimId = hmac("sim-id", iccid);
                activation = new Bundle();
                activation.putString(ActivateManager.KEY_ACTIVATE_PHONE, sim.getNumber());
                activation.putString(ActivateManager.KEY_ACTIVATE_HASHED_SIM_ID, hashedSimId);
                activation.putString(ActivateManager.KEY_ACTIVATE_SIM_USER_ID,
                        String.valueOf(Long.parseLong(hashedSimId.substring(0, 12), 16)));
                mActivations.put(iccid, activation);
                // falls through: answers with the new activation info
            case "getActivateInfo":
                if (activation != null) {
                    result.putAll(activation);
                }
                result.putInt(ActivateManager.KEY_ACTIVATE_STATUS,
                        activation == null ? ActivateStatus.UNACTIVATED : ActivateStatus.ACTIVATED);
                return result;
            case "promptActivate":
                if (activation == null) {
                    ask(slot, args);
                    return null;
                }
                result.putInt(ActivateManager.KEY_PROMPT_ACTIVATE_RESULT, PromptActivateResult.ACTIVATED);
                return result;
            case "hasLocalGateway":
                // no SMS gateway on this device
                result.putBoolean(ActivateManager.KEY_RESULT, false);
                return result;
            default:
                break;
        }
        if (activation == null) {
            return failure(method, ErrorCode.SIM_UNACTIVATED);
        }
        String secret = hmac(UPLINK_KEY, activation.getString(ActivateManager.KEY_ACTIVATE_HASHED_SIM_ID));
        switch (method) {
            case "getSimAuthToken":
                result.putString(ActivateManager.KEY_ACTIVATE_SIM_USER_ID,
                        activation.getString(ActivateManager.KEY_ACTIVATE_SIM_USER_ID));
                result.putString(ActivateManager.KEY_USER_TOKEN, hmac(secret, args.getString("auth_token_type")));
                break;
            case "verifySimToken":
                // the kept activation still holds for the SIM's number
                result.putBoolean(ActivateManager.KEY_RESULT,
                        TextUtils.equals(sim.getNumber(), activation.getString(ActivateManager.KEY_ACTIVATE_PHONE)));
                break;
            case "getPhoneTicket":
            case "getMXPhoneTicket":
                if (!mTickets.containsKey(iccid + method)) {
                    mTickets.put(iccid + method, Long.toHexString(mRandom.nextLong()));
                }
                result.putString(ActivateManager.KEY_ACTIVATE_PHONE_TICKET, mTickets.get(iccid + method));
                break;
            case "invalidatePhoneTicket":
                mTickets.remove(iccid + "getPhoneTicket");
                break;
            case "invalidateMXPhoneTicket":
                mTickets.remove(iccid + "getMXPhoneTicket");
                break;
            case "getVKey2Nonce":
                String nonce = Long.toHexString(mRandom.nextLong());
                result.putString(ActivateManager.KEY_VKEY2_NONCE, nonce);
                result.putString(ActivateManager.KEY_VKEY2,
                        vKey2(activation.getString(ActivateManager.KEY_ACTIVATE_HASHED_SIM_ID), nonce));
                break;
            default:
                return failure(method, ErrorCode.FAILED);
        }
        return result;
    }

    /** Reports a result to the caller's response and complete receiver, where it gave them. */
    private void report(Bundle args, Bundle result) {
        IBinder response = args.getBinder(ActivateManager.KEY_RESPONSE);
        if (response != null) {
            Parcel data = Parcel.obtain();
            try {
                data.writeBundle(result);
                response.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                Log.w("SimActivateService", "caller gone", e);
            } finally {
                data.recycle();
            }
        }
        ComponentName receiver = args.getParcelable(ActivateManager.KEY_COMPLETE_RECEIVER);
        if (receiver != null) {
            sendBroadcast(new Intent().setComponent(receiver).putExtras(result));
        }
    }

    /** Asks the user in PromptActivity; activates on OK and reports the PromptActivateResult. */
    private void ask(final int slot, final Bundle args) {
        ResultReceiver answer = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int promptResult, Bundle unused) {
                Bundle result = promptResult == PromptActivateResult.OK
                        ? answer("activateSim", slot, args) : new Bundle();
                result.putInt(ActivateManager.KEY_PROMPT_ACTIVATE_RESULT,
                        result.containsKey(ActivateManager.KEY_ERROR_CODE) ? PromptActivateResult.ERROR : promptResult);
                report(args, result);
            }
        };
        startActivity(new Intent(this, PromptActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ActivateManager.KEY_SIM_INDEX, slot).putExtra(ActivateManager.KEY_RESPONSE, answer));
    }

    private static Bundle failure(String method, int errorCode) {
        Bundle result = new Bundle();
        result.putInt(ActivateManager.KEY_ERROR_CODE, errorCode);
        if ("promptActivate".equals(method)) {
            result.putInt(ActivateManager.KEY_PROMPT_ACTIVATE_RESULT, PromptActivateResult.ERROR);
        }
        return result;
    }

    /** The vKey2 of a SIM for a nonce, which the sign-in service can compute from the hashed SIM id alone. */
    public static String vKey2(String hashedSimId, String nonce) {
        return hmac(hmac(UPLINK_KEY, hashedSimId), nonce);
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service's prompt: asks whether to activate the SIM and hands the answer to the service. */
    public static class PromptActivity extends Activity
            implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            new AlertDialog.Builder(this)
                    .setMessage("Activate the SIM in slot " + (getIntent().getIntExtra(ActivateManager.KEY_SIM_INDEX, 0) + 1) + "?")
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setOnCancelListener(this)
                    .show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            answer(which == DialogInterface.BUTTON_POSITIVE ? PromptActivateResult.OK : PromptActivateResult.CANCELLED);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            answer(PromptActivateResult.CANCELLED);
        }

        private void answer(int promptResult) {
            ResultReceiver answer = getIntent().getParcelableExtra(ActivateManager.KEY_RESPONSE);
            answer.send(promptResult, null);
            finish();
        }
    }
}
