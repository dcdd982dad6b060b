package com.xiaomi.passport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.simactivate.service.PhoneNumService;
import com.xiaomi.simactivate.service.SimActivateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import numberserver.PhoneNumServer;

/**
 * Drives the account screens under Robolectric: the sign-in stand-in's users and this device's
 * number (which gets its SMS codes), background tasks on worker threads that settle() waits for,
 * the system services of the SIM, and the screen in front (an activity started by another, its
 * fragment, views by id name or text, the dialog in front).
 */
public class LoginScreens {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The activity in front, as bringUpStarted left it. */
    public Activity activity;
    private final ExecutorService mWorkers = Executors.newCachedThreadPool();
    private final List<Future<?>> mTasks = new CopyOnWriteArrayList<>();

    /** Users as in SignInService (a JSON array); deviceNumber is this device's phone number. */
    public LoginScreens(String usersJson, String deviceNumber) throws Exception {
        this(deviceNumber);
        File users = File.createTempFile("users", ".json");
        users.deleteOnExit();
        Files.write(users.toPath(), usersJson.getBytes(StandardCharsets.UTF_8));
        System.setProperty(SignInService.USERS_FILE, users.getPath());
    }

    /** The users of the file that the run names (-Dsignin.users); deviceNumber is this device's phone number. */
    public LoginScreens(String deviceNumber) {
        SignInService.setDevice(app, deviceNumber);
        ShadowPausedAsyncTask.overrideExecutor(task -> mTasks.add(mWorkers.submit(task)));
    }

    /** Registers the SIM-activation and phone-number system services of the phone's maker. */
    public static void registerSimServices(Application app) {
        String host = ActivateManager.sActivateServiceHostPackage;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(host,
                SimActivateService.class.getName()), Robolectric.setupService(SimActivateService.class).onBind(null));
        ComponentName name = new ComponentName(host, PhoneNumService.class.getName());
        String action = host + ".ACTION_BIND_SYSTEM_PHONE_SERVICE";
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));
        Intent intent = new Intent(action).setPackage(host);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                Robolectric.setupService(PhoneNumService.class).onBind(intent));
        shadowOf(app).grantPermissions("com.xiaomi.permission.CLOUD_MANAGER");
    }

    /**
     * A ready SIM in slot 0, in service, with its number, IMSI and ICCID and an active subscription
     * (READ_PHONE_STATE granted); the number server started here knows it (stop it when done).
     */
    public static PhoneNumServer insertSim(Application app, String number, String imsi, String iccid)
            throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setTelephonyManagerForSubscriptionId(1, app.getSystemService(TelephonyManager.class));
        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        phone.setLine1Number(number);
        phone.setSubscriberId(imsi);
        phone.setSimSerialNumber(iccid);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        phone.setServiceState(inService);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sub(1, 0, iccid, number));
        PhoneNumServer server = new PhoneNumServer(Collections.singletonMap(imsi, number), app);
        server.start();
        return server;
    }

    /** The subscription of a SIM in that slot. */
    public static SubscriptionInfo sub(int id, int slot, String iccid, String number) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setIccId(iccid)
                .setNumber(number).setCarrierName("Operator").buildSubscriptionInfo();
    }

    /** Brings up the activity that the starter started last (resolving an action) and settles. */
    public Activity bringUpStarted(Activity starter) throws Exception {
        return bringUp(shadowOf(starter).getNextStartedActivity()).get();
    }

    /** Brings up the activity that handles the intent (resolving an action) in front and settles; null if none does. */
    public ActivityController<? extends Activity> bringUp(Intent intent) throws Exception {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null) {
            return null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), new Intent(intent)).setup();
        activity = controller.get();
        settle();
        return controller;
    }

    /** Runs the main looper until no background task is left. */
    public void settle() throws InterruptedException {
        while (true) {
            boolean busy = busy();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && !busy()) {
                return;
            }
            Thread.sleep(5);
        }
    }

    /** Lets time pass (an SMS arrives a second after it is sent), then settles. */
    public void waitSeconds(long seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private boolean busy() {
        for (Future<?> task : mTasks) {
            if (!task.isDone()) {
                return true;
            }
        }
        return false;
    }

    /** The screen (fragment) in front. */
    public Fragment screen() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The view of that id name, or else the first whose text starts with the name, in the dialog in
     * front or else in the activity in front.
     */
    public View view(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog dialog = dialogInFront();
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), id, name);
        return view != null ? view : find(activity.getWindow().getDecorView(), id, name);
    }

    private static View find(View root, int id, String text) {
        if (id != 0) {
            return root.findViewById(id);
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    /** Clicks the view (see view(name)); an item of a list is picked. */
    public void click(String name) throws InterruptedException {
        View view = view(name);
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    public AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog if it shows, else null. */
    public Dialog dialogInFront() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the latest dialog. */
    public void clickDialog(int which) throws InterruptedException {
        dialog().getButton(which).performClick();
        settle();
    }
}
