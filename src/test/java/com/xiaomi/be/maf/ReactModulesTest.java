/*
 * Tests the React Native modules by getting them from MainApplication's packages, the same place
 * the app registers them. module scans every package in order and returns the first module with
 * the given name; if none matches, the test fails with that name. Recorder stands in for a Promise
 * and is also used by the screen tests, collecting resolved values and rejection codes in order
 * for assertions. The liveness tests start LivenessActivity from MainActivity and feed its results
 * back through MainActivity's result path.
 */
package com.xiaomi.be.maf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.calrorex.identification.IdentificationModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.megvii.livenesslib.LivenessActivity;
import com.reactlibrary.RNMistatisticsModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import team.fe.utils.RNUtilsModule;

/** The React modules as MainApplication's packages create them. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    /**
     * Collects every settlement within one test.
     */
    private final Recorder mPromise = new Recorder();

    static NativeModule module(String name) {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        for (ReactPackage reactPackage : app.getPackages()) {
            // Modules are created against the application's React context.
            for (NativeModule module : reactPackage.createNativeModules(app.getReactContext())) {
                if (module.getName().equals(name)) return module;
            }
        }
        // An unknown name fails the test with the name as its message.
        throw new AssertionError(name);
    }

    @Test
    public void base64EncodeResolvesTextAndRejectsNull() {
        RNUtilsModule utils = (RNUtilsModule) module("RNUtils");
        utils.Base64Encode("hello", mPromise);
        // Null input rejects: the first value is the encoding of "hello", and exactly one
        // rejection is recorded.
        utils.Base64Encode(null, mPromise);
        // The expected text ends with a newline after the padding.
        assertEquals("aGVsbG8=\n", mPromise.values.get(0));
        assertEquals(1, mPromise.rejections.size());
    }

    @Test
    @Config(qualifiers = "television")
    public void getMIUIFontModeResolvesDeviceType() {
        ((RNUtilsModule) module("RNUtils")).getMIUIFontMode(mPromise);
        // Under the television qualifier, the resolved value is the UI mode type constant for
        // television.
        assertEquals(Configuration.UI_MODE_TYPE_TELEVISION, mPromise.values.get(0));
    }

    @Test
    public void statisticsAreLogged() {
        // MainActivity is set up before the statistics calls are made.
        Robolectric.buildActivity(MainActivity.class).setup();
        RNMistatisticsModule stats = (RNMistatisticsModule) module("RNMistatistics");
        stats.recordPageStart("home");
        stats.recordPageEnd("home");
        stats.recordCountEvent("login", "tap");
        stats.recordCountEvent("login", "tap");
        stats.recordCalculateEvent("login", "duration", 1200);
        stats.recordStringPropertyEvent("login", "channel", "sms");
        stats.addHttpEvent("host", 320, 404, "missing", 2048);
        List<String> logged = new ArrayList<>();
        // Each statistics call writes lines under the MiStat tag. Index 2 is left unchecked, and
        // index 3 shows the repeated count event totalled 2.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiStat")) logged.add(item.msg);
        assertEquals("page start home", logged.get(0));
        // The page-end line includes a measured duration, so only its shape is matched.
        assertTrue(logged.get(1), logged.get(1).matches("page end home after \\d+ ms"));
        assertEquals("count login/tap = 2", logged.get(3));
        assertEquals("calculate login/duration + 1200", logged.get(4));
        assertEquals("property login/channel = sms", logged.get(5));
        // The http line lists the arguments in a different order from the call: time, stream,
        // code, reason.
        assertEquals("http host time=320 stream=2048 code=404 reason=missing", logged.get(6));
    }

    @Test
    public void startMegLiveWithoutActivityRejects() {
        ((IdentificationModule) module("Identification")).startMegLive(mPromise);
        // Without a current activity, the module rejects at once with this code.
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", mPromise.rejections.get(0));
    }

    /** Starts the liveness screen from MainActivity; returns the intent that started it. */
    private Intent startMegLive(Activity main) {
        ((IdentificationModule) module("Identification")).startMegLive(mPromise);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Only the class name of the started component is checked.
        assertEquals(LivenessActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void refusedLicenceResolvesEmptyMapAndCancelRejects() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = startMegLive(main);
        // Built from the started intent, the liveness screen finishes during setup. Its result,
        // handed back to MainActivity, resolves an empty map.
        Activity liveness = Robolectric.buildActivity(LivenessActivity.class, started).setup().get();
        assertTrue(liveness.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
        assertEquals(new HashMap<String, Object>(), mPromise.values.get(0));
        Intent other = new Intent("other");
        // A cancelled result for an unrelated request leaves the promise unrejected.
        main.startActivityForResult(other, 1);
        shadowOf(main).receiveResult(other, Activity.RESULT_CANCELED, null);
        assertTrue(mPromise.rejections.isEmpty());

        // Cancelling the liveness request itself rejects with E_PICKER_CANCELLED.
        shadowOf(main).receiveResult(startMegLive(main), Activity.RESULT_CANCELED, null);
        assertEquals("E_PICKER_CANCELLED", mPromise.rejections.get(0));
    }

    @Test
    public void successSavesImages() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HashMap<String, byte[]> images = new HashMap<>();
        images.put("image_best", new byte[] {1});
        images.put("image_env", new byte[] {2});
        images.put("image_action1", new byte[] {3});
        // The successful result carries a JSON string, a delta string and a map of named image
        // bytes.
        shadowOf(main).receiveResult(startMegLive(main), Activity.RESULT_OK, new Intent()
                .putExtra("result", "{\"result\":\"验证成功\"}").putExtra("delta", "d1").putExtra("images", images));
        Map<?, ?> result = (Map<?, ?>) mPromise.values.get(0);
        assertEquals("d1", result.get("delta"));
        // Each image is written to a file, and the file's path comes back in the result under its
        // own key.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File((String) result.get("bestPath")).toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File((String) result.get("envPath")).toPath()));
        assertArrayEquals(new byte[] {3}, Files.readAllBytes(new File((String) result.get("imageAction1Path")).toPath()));
    }

    /** Records how the promises given to it settle. */
    static class Recorder implements Promise {
        final List<Object> values = new ArrayList<>();
        /**
         * Records the code when one is given, otherwise the message.
         */
        final List<String> rejections = new ArrayList<>();

        @Override
        public void resolve(Object value) {
            values.add(value);
        }

        @Override
        public void reject(String message) {
            rejections.add(message);
        }

        @Override
        public void reject(String code, String message) {
            // The message is dropped, and only the code is kept.
            rejections.add(code);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            rejections.add(code);
        }
    }
}
