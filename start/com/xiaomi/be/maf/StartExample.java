/*
 * Runs the app under Robolectric from a script. It sets up the device, brings up the main activity
 * and collects every native module by name. Then each line of the script is echoed, run as a
 * screen action or a module call, and the app is settled before that step's log lines are printed.
 * Settling keeps a stack of screens: it brings up activities the app starts and pops finished
 * ones, handing results back only to screens that asked for one.
 */
package com.xiaomi.be.maf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.xiaomi.passport.LoginScreens;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.v2.ui.SetPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import numberserver.PhoneNumServer;

/**
 * Starts the app and plays the JavaScript side and the host: runs the lines of the file named by the
 * system property "start" (see README). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** The framework's own lifecycle chatter, left out of the printed log. */
    private static final List<String> QUIET_TAGS = Arrays.asList("LifecycleMonitor", "WindowOnBackDispatcher");
    /**
     * Keyed by getName(), which is the part before the dot in a "Module.method" line; a later
     * module with the same name replaces an earlier one.
     */
    private final Map<String, NativeModule> mModules = new HashMap<>();
    /** The device, its background tasks and the screen in front; users as the run gives them (-Dsignin.users). */
    private final LoginScreens mScreens = new LoginScreens("+8613800000001");
    /** The screens, front first, each with the intent that started it if that asked for a result. */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /**
     * Holds each screen brought up by settle, with its start intent only when it was started for a
     * result and null otherwise; settle removes the entry when it pops the screen.
     */
    private final Map<Activity, Intent> mStartIntents = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The device: its user has granted the app's permissions; it has an IMEI, a SIM with its
        // number (known to the number server), the maker's SIM services and GPS on.
        MainApplication app = (MainApplication) mScreens.app;
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // insertSim returns the number server behind the SIM, which is stopped once the script
        // ends.
        PhoneNumServer numberServer = LoginScreens.insertSim(app, "+8613800000001", "460001234567890",
                "89860012345678901234");
        LoginScreens.registerSimServices(app);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The main activity stays at the bottom of the stack: settle pops only while more than one
        // screen is left.
        mStack.push(mScreens.bringUp(new Intent(app, MainActivity.class)));
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(app.getReactContext())) {
                mModules.put(module.getName(), module);
            }
        }
        // Settled once before the script, so activities started during startup are already up for
        // the first line.
        settle();
        // Read a line at a time, after the one before it has run and printed: the file may be a named pipe.
        BufferedReader lines = Files.newBufferedReader(Paths.get(System.getProperty("start", "start/example.txt")));
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            // The limit of 3 keeps the rest of the line whole as the third word, so "type password
            // my secret" types "my secret" into the password field.
            String[] words = line.trim().split("\\s+", 3);
            // A blank line trims and splits to a single empty word, so it is skipped like a
            // comment.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            // Clearing the log first means the loop below prints only what this step logged.
            ShadowLog.clear();
            if (words[0].equals("show")) {
                show(mScreens.activity.findViewById(android.R.id.content), "  ");
                Dialog dialog = mScreens.dialogInFront();
                if (dialog != null) {
                    System.out.println("  dialog:");
                    show(dialog.getWindow().getDecorView(), "  ");
                }
            } else if (words[0].equals("click")) {
                // The click target is the whole rest of the line, so labels may contain spaces.
                mScreens.click(line.trim().substring("click".length()).trim());
            } else if (words[0].equals("wait")) {
                mScreens.waitSeconds(Long.parseLong(words[1]));
            } else if (words[0].equals("set-password")) {
                mStack.push(mScreens.bringUp(new Intent(app, SetPasswordHost.class)));
            } else if (words[0].equals("back")) {
                mScreens.activity.onBackPressed();
            } else if (words[0].equals("system-account")) {
                addSystemAccount(app, line.trim().split("\\s+"));
            } else if (words[0].equals("type")) {
                // With no third word the field is typed an empty string.
                mScreens.type(words[1], words.length > 2 ? words[2] : "");
            } else {
                call(line.trim().split("\\s+"));
            }
            // Settling after each command brings up any screens it started before the step's logs
            // are printed.
            settle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (QUIET_TAGS.contains(item.tag)) continue;
                System.out.println("  log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        lines.close();
        numberServer.stop();
    }

    /** The phone's own account app: adds its account (type com.xiaomi) with a maf_api token and a cUserId. */
    private static void addSystemAccount(MainApplication app, String[] words) {
        // The words are name, token and cUserId: "system-account user1 TOKEN 42" adds account
        // user1 with maf_api token TOKEN and cUserId 42.
        Account account = new Account(words[1], "com.xiaomi");
        Bundle userData = new Bundle();
        userData.putString(MiAccountManager.KEY_CUSER_ID, words[3]);
        AccountManager.get(app).addAccountExplicitly(account, null, userData);
        AccountManager.get(app).setAuthToken(account, "maf_api", words[2]);
    }

    /** Calls Module.method with the words after it as arguments, as the bridge would. */
    private void call(String[] words) throws Exception {
        // Only the first method found with the name and the ReactMethod annotation is invoked; an
        // unknown module gives an empty method list, so "no such method" is printed.
        String[] name = words[0].split("\\.");
        NativeModule module = mModules.get(name[0]);
        for (Method method : module == null ? new Method[0] : module.getClass().getMethods()) {
            if (!method.getName().equals(name[1]) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // i walks the parameters and w the words after the name; a Promise parameter takes no
            // word. So m(String, Promise) called as "M.m abc" gets "abc" and a PrintingPromise.
            for (int i = 0, w = 1; i < types.length; i++) {
                args[i] = types[i] == Promise.class ? new PrintingPromise() : convert(types[i], words[w++]);
            }
            method.invoke(module, args);
            return;
        }
        System.out.println("  no such method");
    }

    /**
     * "null" gives null for any type; int, long, double and boolean, boxed or not, are parsed, and
     * any other type receives the word as a String.
     */
    private static Object convert(Class<?> type, String word) {
        if (word.equals("null")) return null;
        if (type == int.class || type == Integer.class) return Integer.valueOf(word);
        if (type == long.class || type == Long.class) return Long.valueOf(word);
        if (type == double.class || type == Double.class) return Double.valueOf(word);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(word);
        return word;
    }

    /** Settles; brings up the activities started meanwhile and hands finished ones' results back. */
    private void settle() throws Exception {
        // Each pass handles one started or one finished screen and settles again, until neither is
        // left.
        while (true) {
            mScreens.settle();
            Intent started = shadowOf(mScreens.app).getNextStartedActivity();
            if (started != null) {
                // The current activity's record of the same start tells whether it asked for a
                // result; plain starts are recorded with a negative request code.
                boolean forResult = shadowOf(mScreens.activity).getNextStartedActivityForResult().requestCode >= 0;
                ActivityController<? extends Activity> screen = mScreens.bringUp(started);
                // A start that nothing handles is printed and dropped, and the loop goes on
                // settling.
                if (screen == null) {
                    System.out.println("  nothing handles " + started);
                    continue;
                }
                mStartIntents.put(screen.get(), forResult ? started : null);
                mStack.push(screen);
            } else if (mStack.size() > 1 && mScreens.activity.isFinishing()) {
                ActivityController<? extends Activity> done = mStack.pop();
                // The screen below becomes current before the result reaches it, so receiveResult
                // is delivered to the caller and not to the finished screen.
                mScreens.activity = mStack.peek().get();
                Intent request = mStartIntents.remove(done.get());
                if (request != null) shadowOf(mScreens.activity).receiveResult(request,
                        shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                // The finished screen is taken through pause, stop and destroy only after its
                // result has been read.
                done.pause().stop().destroy();
            } else {
                return;
            }
        }
    }

    /**
     * Prints the view tree depth-first, each child indented two more spaces. A view that is not
     * VISIBLE is skipped with its whole subtree; each line gives the class, the resource id name,
     * the text and any error shown on a TextView.
     */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof TextView && ((TextView) view).getError() != null) {
            text += " error \"" + ((TextView) view).getError() + "\"";
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            show(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /** The caller's host of SetPasswordFragment: prints the password that it hands over. */
    public static class SetPasswordHost extends Activity implements SetPasswordFragment.SetPasswordInterface {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction().add(android.R.id.content, new SetPasswordFragment()).commit();
        }

        @Override
        public void onSetPassword(String password, String confirmedPassword) {
            System.out.println("  set password: " + password + " (confirmed: " + confirmedPassword + ")");
            // Finishing lets the next settle pop this screen and make the one below current again.
            finish();
        }
    }

    /** Prints how a call's promise settles. */
    private static class PrintingPromise implements Promise {
        @Override
        public void resolve(Object value) {
            // Newlines are escaped so each resolved value prints on one line.
            System.out.println("  resolved: " + String.valueOf(value).replace("\n", "\\n"));
        }

        @Override
        public void reject(String message) {
            System.out.println("  rejected: " + message);
        }

        @Override
        public void reject(String code, String message) {
            System.out.println("  rejected: " + code + " " + message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            System.out.println("  rejected: " + code + " " + throwable);
        }
    }
}
