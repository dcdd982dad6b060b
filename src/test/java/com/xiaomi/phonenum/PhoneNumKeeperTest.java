/*
 * Runs the phone-number keeper under Robolectric against a local number server whose table maps
 * one IMSI to one number. setUp builds a device with phone-state permission granted and SMS
 * permission denied, and a ready SIM in slot 0 that is in service. It then starts the server;
 * tearDown stops it and restores the global logger. Keepers come from the factory, so a test gets
 * the system-service keeper only after installService. Results are checked by error codes and by
 * the queries the server records. The dispose tests run blocking lookups on their own threads and
 * poll the server's query count to know when a lookup has started waiting.
 */
package com.xiaomi.phonenum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.utils.CancellationSignal;
import com.xiaomi.phonenum.utils.FidSignUtil;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.simactivate.service.PhoneNumService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import numberserver.PhoneNumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumKeeperTest {
    /**
     * The server's table maps this IMSI to NUMBER, and setUp also gives NUMBER as the SIM's line1
     * number, so the server method confirms it unless a test changes either value.
     */
    private static final String IMSI = "460001234567890";
    private static final String NUMBER = "13800138000";
    private Application app;
    private ShadowTelephonyManager phone;
    private PhoneNumServer server;
    /**
     * Kept because LoggerManager holds the logger statically; without the restore in tearDown, a
     * logger a test installs would keep collecting in later tests.
     */
    private Logger defaultLogger;

    @Before
    public void setUp() throws Exception {
        defaultLogger = LoggerManager.getLogger();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With SEND_SMS denied, every test's sms method fails first, which is why
        // NO_SEND_SMS_PERMISSION leads the failed-all message.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        phone.setSimSerialNumber("89860012345678901234");
        phone.setSubscriberId(IMSI);
        phone.setLine1Number(NUMBER);
        // Tests that call setInService(false) make the keeper wait for service and end with
        // NOT_IN_SERVICE, which is what holds the dispose tests' lookups open.
        setInService(true);
        server = new PhoneNumServer(Collections.singletonMap(IMSI, NUMBER), app);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        LoggerManager.setLogger(defaultLogger);
    }

    /**
     * Builds a fresh ServiceState each time and gives it to the shadow telephony manager, where
     * the keeper reads whether slot 0 is in service.
     */
    private void setInService(boolean inService) {
        ServiceState state = new ServiceState();
        state.setState(inService ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE);
        phone.setServiceState(state);
    }

    /**
     * A new factory on each call lets a keeper made after installService in the same test come out
     * as the service-backed kind.
     */
    private PhoneNumKeeper keeper() {
        return new PhoneNumKeeperFactory().createPhoneNumKeeper(app, "appId");
    }

    /**
     * The 20-second cap turns a lookup that never finishes into a TimeoutException, so the test
     * fails instead of hanging.
     */
    private static PhoneNum get(Future<PhoneNum> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void obtainsTheTableNumberThroughTheServerThenFromTheCache() throws Exception {
        PhoneNumKeeper keeper = keeper();
        assertTrue(keeper instanceof PhoneNumKeeperImpl);
        final List<Error> setUp = new ArrayList<>();
        keeper.setUp(setUp::add);
        assertEquals(Arrays.asList(Error.NONE), setUp);

        // The first obtain asks the server; isVerified is false because obtainPhoneNum does not
        // ask for verification.
        PhoneNum first = get(keeper.obtainPhoneNum(0));
        assertEquals(Error.NONE.code, first.errorCode);
        assertEquals(NUMBER, first.number);
        assertEquals("89860012345678901234", first.iccid);
        assertFalse(first.isVerified);
        // The second obtain is answered from the cache, which the single recorded query below
        // proves.
        assertEquals(NUMBER, get(keeper.obtainPhoneNum(0)).number);
        assertEquals(1, server.queries.size());
        assertEquals(IMSI, server.queries.get(0).get("imsi"));
    }

    @Test
    public void refusesWithoutPermissionOrReadySimOrService() throws Exception {
        PhoneNumKeeper keeper = keeper();
        // The permission is checked before the SIM state; neither refusal reaches the server, as
        // the empty query list shows.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(Error.NO_READ_PHONE_STATE_PERMISSION.code, get(keeper.obtainPhoneNum(0)).errorCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone.setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(Error.SIM_NOT_READY.code, get(keeper.obtainPhoneNum(0)).errorCode);
        assertTrue(server.queries.isEmpty());

        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        setInService(false);
        PhoneNum notInService = get(keeper.obtainPhoneNum(0));
        assertEquals(Error.NOT_IN_SERVICE.code, notInService.errorCode);
        // The keeper's message for a lookup that gave up waiting for service is compared verbatim.
        assertEquals("timeout-2000", notInService.errorMsg);
    }

    @Test
    public void triesTheMethodsInOrderAndLogsThroughTheSetLogger() throws Exception {
        // Synchronized because the keeper may log from the thread that runs the lookup while this
        // thread reads the list afterwards.
        final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
        LoggerManager.setLogger(new Logger() {
            @Override
            public void i(String tag, String msg) {
                logs.add(msg);
            }

            @Override
            public void e(String tag, String msg) {
            }

            @Override
            public void e(String tag, String msg, Throwable tr) {
            }

            @Override
            public void d(String tag, String msg) {
            }
        });
        // sms is refused (no SEND_SMS), data is skipped (no cellular network), server confirms line1Number.
        assertEquals(NUMBER, get(keeper().obtainPhoneNum(0)).number);
        List<String> tried = new ArrayList<>();
        for (String log : logs) {
            // Only the per-slot strategy lines are compared, so other info logs do not affect the
            // check.
            if (log.startsWith("slotId_0_strategy_")) {
                tried.add(log);
            }
        }
        // Each method logs its position and name before it runs, so this list fixes both the order
        // and the count of methods tried.
        assertEquals(Arrays.asList("slotId_0_strategy_1 : sms/uplink", "slotId_0_strategy_2 : data/gateway",
                "slotId_0_strategy_3 : server/line1"), tried);
        // The data method's request for a cellular network is withdrawn when none comes.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void allMethodsFailingGiveFailedAllAndAnUnknownSimTheServersError() throws Exception {
        PhoneNumKeeper keeper = keeper();
        // A line1 number missing from the server's table makes the server method fail as well.
        // With sms already failed, the result is FAILED_ALL. Its message joins "code_message," for
        // each method that failed, and the skipped data method adds nothing.
        phone.setLine1Number("13900000000");
        PhoneNum failed = get(keeper.obtainPhoneNum(0));
        assertEquals(Error.FAILED_ALL.code, failed.errorCode);
        assertEquals(Error.NO_SEND_SMS_PERMISSION.code + "_NO_SEND_SMS_PERMISSION,10002_line1Number does not match,",
                failed.errorMsg);

        // An IMSI the server does not know gives the server's own code and message as the result,
        // not FAILED_ALL.
        phone.setSubscriberId("460009999999999");
        PhoneNum unknown = get(keeper.obtainPhoneNum(0));
        assertEquals(10001, unknown.errorCode);
        assertEquals("unknown sim", unknown.errorMsg);
    }

    @Test
    public void invalidatePhoneNumMakesTheNextObtainAskTheServer() throws Exception {
        PhoneNumKeeper keeper = keeper();
        get(keeper.obtainPhoneNum(0));
        // invalidatePhoneNum reports true after dropping the cached number, so the next obtain
        // queries again, which makes two queries in all.
        assertTrue(keeper.invalidatePhoneNum(0));
        assertEquals(NUMBER, get(keeper.obtainPhoneNum(0)).number);
        assertEquals(2, server.queries.size());
    }

    /**
     * The keeper binds to this action in this package; installService registers the component
     * under both.
     */
    private static final String ACTION = "com.xiaomi.simactivate.service.ACTION_BIND_SYSTEM_PHONE_SERVICE";
    private static final ComponentName SERVICE = new ComponentName("com.xiaomi.simactivate.service", PhoneNumService.class.getName());

    /** Installs the system phone-number service and grants the permission that picks the keeper of it. */
    private void installService() {
        // Adds the service component and its intent filter, then grants the permission the factory
        // checks before it picks the service keeper.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        shadowOf(app).grantPermissions("com.xiaomi.permission.CLOUD_MANAGER");
    }

    @Test
    public void serviceKeeperObtainsAndVerifiesWhileInProcessVerifyIsRefused() throws Exception {
        // Before the service exists the factory gives the in-process keeper, which answers
        // obtainAndVerifyPhoneNum with NOT_SUPPORT.
        assertEquals(Error.NOT_SUPPORT.code, get(keeper().obtainAndVerifyPhoneNum(0)).errorCode);

        installService();
        Intent intent = new Intent(ACTION).setPackage(SERVICE.getPackageName());
        // Binding that intent hands back the binder of a real PhoneNumService built by
        // Robolectric, so the keeper's calls reach the service in this process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE,
                Robolectric.setupService(PhoneNumService.class).onBind(intent));

        PhoneNumKeeper keeper = keeper();
        assertTrue(keeper instanceof MiuiPhoneNumKeeper);
        final List<Error> setUp = new ArrayList<>();
        keeper.setUp(setUp::add);
        // The bind callback arrives through the main looper, so it must be idled before the setUp
        // listener has reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Error.NONE), setUp);

        PhoneNum plain = get(keeper.obtainPhoneNum(0));
        assertEquals(NUMBER, plain.number);
        assertFalse(plain.isVerified);
        PhoneNum verified = get(keeper.obtainAndVerifyPhoneNum(0));
        assertEquals(NUMBER, verified.number);
        assertTrue(verified.isVerified);
        // Query 0 was the plain obtain; query 1, the verifying one, carries needVerify=1.
        assertEquals("1", server.queries.get(1).get("needVerify"));
        assertTrue(keeper.invalidateVerifiedToken(0));
        assertTrue(get(keeper.obtainAndVerifyPhoneNum(0)).isVerified);
        // Invalidating the verified token forces the third verifying obtain back to the server,
        // giving three queries: plain, verify, verify again.
        assertEquals(3, server.queries.size());
    }

    @Test
    public void aServiceKeeperWhoseBindFailsRejectsLookupsInsteadOfWaiting() throws Exception {
        installService();
        // The bind fails, so setUp reports UNKNOW and a later obtain fails at once with
        // IllegalStateException, wrapped by the future in ExecutionException.
        shadowOf(app).declareActionUnbindable(ACTION);
        PhoneNumKeeper keeper = keeper();
        final List<Error> setUp = new ArrayList<>();
        keeper.setUp(setUp::add);
        assertEquals(Arrays.asList(Error.UNKNOW), setUp);
        try {
            get(keeper.obtainPhoneNum(0));
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    @Test
    public void disposeCancelsARunningLookup() throws Exception {
        // Out of service, the lookup queries the server and then waits for service, which keeps it
        // running while dispose is called.
        setInService(false);
        final PhoneNumKeeperImpl keeper = (PhoneNumKeeperImpl) keeper();
        final CancellationSignal signal = new CancellationSignal();
        final CountDownLatch canceled = new CountDownLatch(1);
        signal.setOnCancelListener(canceled::countDown);
        // blockObtainPhoneNum runs on its own thread because it blocks until service comes or its
        // wait ends.
        Future<PhoneNum> lookup = Executors.newSingleThreadExecutor().submit(() -> keeper.blockObtainPhoneNum(0, false, signal));
        awaitQueries(1);
        keeper.dispose();
        assertTrue(canceled.await(1, TimeUnit.SECONDS));
        // Cancelling does not end the lookup at once; it still finishes later with NOT_IN_SERVICE.
        assertFalse(lookup.isDone());
        assertEquals(Error.NOT_IN_SERVICE.code, get(lookup).errorCode);
    }

    @Test
    public void aLookupRegisteringWhileDisposeCancelsLeavesDisposeWhole() throws Exception {
        setInService(false);
        final PhoneNumKeeperImpl keeper = (PhoneNumKeeperImpl) keeper();
        final ExecutorService pool = Executors.newCachedThreadPool();
        final List<Future<PhoneNum>> lookups = new ArrayList<>();
        final CancellationSignal first = new CancellationSignal();
        // While dispose cancels the first lookup, a second one on another pool thread registers its signal.
        first.setOnCancelListener(() -> {
            lookups.add(pool.submit(() -> keeper.blockObtainPhoneNum(0, false, new CancellationSignal())));
            awaitQueries(2);
        });
        lookups.add(pool.submit(() -> keeper.blockObtainPhoneNum(0, false, first)));
        awaitQueries(1);
        keeper.dispose();
        // Passing needs dispose to return while a signal is added, and both lookups, the one
        // registered late included, still to finish with NOT_IN_SERVICE.
        for (Future<PhoneNum> lookup : lookups) {
            assertEquals(Error.NOT_IN_SERVICE.code, get(lookup).errorCode);
        }
    }

    /** A lookup registers its signal before it asks the server, and then waits for service. */
    private void awaitQueries(int count) {
        // Polls at most 200 times, 10 ms apart, so about 2 seconds. It returns without failing,
        // and the caller's later assertions catch a lookup that never queried.
        for (int i = 0; i < 200 && server.queries.size() < count; i++) {
            LockSupport.parkNanos(10_000_000L);
        }
    }

    @Test
    public void aSetFidSignerSignsTheStrategyQuery() throws Exception {
        final List<byte[]> signed = new ArrayList<>();
        FidSignUtil.setFidSigner(new FidSignUtil.IFidSigner() {
            @Override
            public boolean canSign() {
                // Only the first request is signed: once one signature is recorded, canSign
                // returns false.
                return signed.isEmpty();
            }

            @Override
            public byte[] sign(byte[] data) {
                signed.add(data);
                // Returning the input as the signature lets the test compare the signed bytes
                // directly with what the server received.
                return data;
            }
        });
        get(keeper().obtainPhoneNum(0));
        // The signed bytes are the UTF-8 query string, which includes the IMSI parameter.
        String query = new String(signed.get(0), "UTF-8");
        assertTrue(query.contains("imsi=" + IMSI));
        // The server receives the signature Base64-encoded, URL-safe and without line breaks, as
        // the fidSign parameter.
        assertEquals(Base64.encodeToString(signed.get(0), Base64.NO_WRAP | Base64.URL_SAFE),
                server.queries.get(0).get("fidSign"));
    }
}
