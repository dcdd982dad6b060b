/*
 * Robolectric tests of the Passport module against one local user, alice, read from a temp users
 * file, with MainActivity as the current activity. Each test calls module methods with a Recorder
 * promise and idles the main looper. It then checks the recorded values or rejections in order, or
 * the messages logged under a tag. addLocalAccount opens the login activity and ends it either by
 * logging alice in or by pressing back. The system-account tests use AccountManager accounts and
 * the GET_ACCOUNTS permission.
 */
package com.xiaomi.be.maf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.brirotix.PassportModule;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The Passport module as MainApplication's packages create it, with MainActivity as the current activity. */
@RunWith(RobolectricTestRunner.class)
public class PassportModuleTest {
    /**
     * Tests read its values by index, counting one entry per resolving call.
     */
    private final ReactModulesTest.Recorder mPromise = new ReactModulesTest.Recorder();
    private final Context mApp = RuntimeEnvironment.getApplication();
    private Activity mMain;
    private PassportModule mPassport;

    @Before
    public void setUp() throws Exception {
        File users = File.createTempFile("users", ".json");
        users.deleteOnExit();
        Files.write(users.toPath(), ("[{\"userId\":\"10001\",\"userName\":\"alice\",\"phone\":\"+8613800000001\","
                + "\"password\":\"secret\",\"avatarAddress\":\"http://127.0.0.1/avatar/10001.png\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // Set before MainActivity is built, so alice exists for every login in the class.
        System.setProperty(SignInService.USERS_FILE, users.getPath());
        // Runs AsyncTask work inline on the calling thread, so module calls backed by AsyncTask
        // finish before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mPassport = (PassportModule) ReactModulesTest.module("Passport");
    }

    private static List<String> logged(String tag) {
        // Idles first, so messages posted to the main looper are logged before they are read.
        shadowOf(getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    private Map<?, ?> lastMap() {
        shadowOf(getMainLooper()).idle();
        // The newest value, which is the answer to the most recent resolving call.
        return (Map<?, ?>) mPromise.values.get(mPromise.values.size() - 1);
    }

    /** addLocalAccount, then a login of alice through the login activity it opened, or a back. */
    private void addLocalAccount(boolean login) throws Exception {
        mPassport.addLocalAccount(mPromise);
        Intent started = shadowOf(mMain).getNextStartedActivity();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, started).setup();
        if (login) {
            // Logs in with alice's phone and password for service maf_api and hands the result to
            // the activity.
            screen.get().onLoginSuccess(XMPassport.loginByPassword("+8613800000001", "secret", null, null, "maf_api"));
        } else {
            screen.get().onBackPressed();
        }
        assertTrue(screen.get().isFinishing());
        // Destroys the finished activity, so the next call starts a fresh one.
        screen.pause().stop().destroy();
    }

    @Test
    public void addSystemAccountResolvesThePhoneAccount() {
        // With the permission already granted no dialog appears, and with no account the code is
        // "0".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        mPassport.addSystemAccount(mPromise);
        assertEquals("0", lastMap().get("code"));

        AccountManager accounts = AccountManager.get(mApp);
        Account account = new Account("10001", "com.xiaomi");
        Bundle userData = new Bundle();
        userData.putString(MiAccountManager.KEY_CUSER_ID, "cuid-10001");
        // An account named 10001 with a cuser id and a maf_api token makes the next call answer
        // code "1" with those values.
        accounts.addAccountExplicitly(account, null, userData);
        accounts.setAuthToken(account, "maf_api", "system-token");
        mPassport.addSystemAccount(mPromise);
        assertEquals("1", lastMap().get("code"));
        assertEquals("system-token", lastMap().get("token"));
        assertEquals("cuid-10001", lastMap().get("userId"));
    }

    /** Answers the permission request that the explaining dialog's OK makes. */
    private void answerPermissionRequest(int result) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the dialog is the GET_ACCOUNTS explanation before pressing OK.
        assertEquals(mApp.getString(R.string.get_account_dialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent request = shadowOf(mMain).getNextStartedActivityForResult().intent;
        // Feeds the permission result back as the system's request activity would, with one
        // permission and its grant state.
        shadowOf(mMain).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.GET_ACCOUNTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void addSystemAccountAsksForThePermission() {
        mPassport.addSystemAccount(mPromise);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // A denial both logs and rejects with the same message.
        assertEquals(Arrays.asList("NO permission for GET_ACCOUNT"), logged("passport"));
        assertEquals(Arrays.asList("NO permission for GET_ACCOUNT"), mPromise.rejections);

        // Asking again shows the dialog again, and granting gives code "0" because no account
        // exists.
        mPassport.addSystemAccount(mPromise);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("0", lastMap().get("code"));
    }

    @Test
    public void addLocalAccountResolvesWhenTheLoginActivityEnds() throws Exception {
        addLocalAccount(false);
        // Backing out resolves code "0"; logging in resolves code "2" with a token and a user id.
        assertEquals("0", lastMap().get("code"));
        addLocalAccount(true);
        assertEquals("2", lastMap().get("code"));
        assertNotNull(lastMap().get("token"));
        assertNotNull(lastMap().get("userId"));
    }

    @Test
    public void localAccountValues() throws Exception {
        mPassport.getUserId(mPromise);
        // Index 0: with no local account yet, the user id is null.
        assertNull(mPromise.values.get(0));
        addLocalAccount(true);
        Map<?, ?> state = lastMap();
        mPassport.getUserId(mPromise);
        // Index 1 is addLocalAccount's map, so this getUserId answer is index 2.
        assertEquals("10001", mPromise.values.get(2));

        ShadowLog.clear();
        mPassport.getAuthToken();
        mPassport.getCUserId();
        mPassport.getServiceToken(mPromise);
        mPassport.getXiaomiCoreInfo();
        // Expected order: the token type, the cuser id, the service token line, the avatar
        // address, then the user name.
        List<String> logged = logged("passport");
        assertEquals("got authToken of type maf_api", logged.get(0));
        assertEquals(state.get("userId"), logged.get(1));
        assertTrue(logged.get(2), logged.get(2).contains("serviceToken=" + state.get("token") + ", cUserId=" + state.get("userId")));
        assertEquals("avatar address: http://127.0.0.1/avatar/10001.png", logged.get(3));
        assertEquals("userName: alice", logged.get(4));
        // getServiceToken is the only call here that resolves, so its token is index 3 and equals
        // the login's token.
        assertEquals(state.get("token"), mPromise.values.get(3));
    }

    @Test
    public void removeAccount() throws Exception {
        mPassport.removeAccount(mPromise);
        // With no account, removeAccount still resolves true and the module stays in local-account
        // mode.
        assertEquals(true, mPromise.values.get(0));
        assertTrue(MiAccountManager.get(mApp).isUseLocal());

        addLocalAccount(true);
        mPassport.removeAccount(mPromise);
        // After a login, removal answers code "0" and the user id returns to null.
        assertEquals("0", lastMap().get("code"));
        mPassport.getUserId(mPromise);
        assertNull(mPromise.values.get(mPromise.values.size() - 1));
    }

    @Test
    public void reInitPushRegIdThenGetMiPushRegId() {
        mPassport.reInitPushRegId(mPromise);
        shadowOf(getMainLooper()).idle();
        mPassport.getMiPushRegId(mPromise);
        List<String> registered = logged("PushRegistrar");
        // Index 0 is reInitPushRegId's answer and index 1 the reg id; the last PushRegistrar
        // message must end with " as " followed by that id.
        assertTrue(registered.get(registered.size() - 1).endsWith(" as " + mPromise.values.get(1)));
    }

    @Test
    public void deviceValues() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setLine1Number("+8613800000001");
        shadowOf(mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each call resolves once, so the IMEI, the line-1 number and the GPS state land at
        // indexes 0, 1 and 2.
        mPassport.getImei(mPromise);
        mPassport.getNativePhoneNumber(mPromise);
        mPassport.isOPenGPS(mPromise);
        assertEquals("860000000000001", mPromise.values.get(0));
        assertEquals("+8613800000001", mPromise.values.get(1));
        assertEquals(true, mPromise.values.get(2));
    }
}
