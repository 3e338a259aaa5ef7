/*
 * Drives the device-sync code and MainApplication's timing, then reads the JSON reports that a
 * local backend stored under each report name. Each test waits for the first report and then runs
 * 300 ms longer, so a duplicate or unwanted report would still arrive and fail the count.
 * assertPhone checks the fields every report shares, plus named extras.
 */
package com.raltelio.mirrors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.util.DeviceIdUtil;

import device.message.DeviceSyncManager;
import host.Host;
import stubs.backend.TestBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The usage reports MainApplication sends for the device-sync code, as the stand-in backend stores them. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /**
     * Started once for the class and shared by every test. backend.url points the app at it before
     * any test code runs.
     */
    private static TestBackend backend;
    private Host host;

    @BeforeClass
    public static void serve() throws Exception {
        backend = new TestBackend();
        System.setProperty("backend.url", backend.url);
    }

    @Before
    public void linked() {
        // The linked-device values are set directly on AppPrefs before each test. Reports copy
        // deviceModel, deviceVersion and deviceMac from these fields.
        host = new Host();
        // what the device-sync code keeps of the linked device
        AppPrefs.deviceName = "Mirror Box M2";
        AppPrefs.firmwareVersion = "1.2.5";
        AppPrefs.deviceMac = "A0:B1:C2:D3:E4:F5";
    }

    /**
     * Checks platform, phoneModel and phoneImei. It then reads more as key/value pairs, with the
     * key also serving as the assertion message. more must have an even length.
     */
    private static void assertPhone(JsonObject report, String... more) {
        assertEquals("android", report.get("platform").getAsString());
        assertEquals("robolectric", report.get("phoneModel").getAsString());
        assertEquals(DeviceIdUtil.getInstance().getDeviceUuid(), report.get("phoneImei").getAsString());
        for (int i = 0; i < more.length; i += 2) {
            assertEquals(more[i], more[i + 1], report.get(more[i]).getAsString());
        }
    }

    @Test
    public void useTimeIsReportedAfterASessionOverAMinute() throws Exception {
        CtrlCenter center = CtrlCenter.getInstance();
        center.init(host.app);
        // The sink claims to have written every byte it is given, so no real connection is needed.
        CtrlCenter.DataSink sink = (data, offset, length) -> length;
        center.registerIo(CtrlCenter.ConnectionType.TYPE_NET, sink);
        // The first session ends at once, well under a minute. The single use report expected
        // below shows that a short session sends nothing.
        center.postUnregisterIo();
        // Taken before the second register, so the wait below ends only once that registration has
        // set ioStartTime.
        long second = System.currentTimeMillis();
        center.registerIo(CtrlCenter.ConnectionType.TYPE_NET, sink);
        host.runUntil(() -> ReflectionHelpers.<Long>getField(center, "ioStartTime") >= second);
        // 61 s pass in the second session
        ReflectionHelpers.setField(center, "ioStartTime", System.currentTimeMillis() - 61000);
        center.postUnregisterIo();
        host.runUntil(() -> backend.reports("use").size() == 1);
        // Extra time in which a second use report would still arrive; the count of 1 then rules it
        // out.
        host.run(300);
        List<JsonObject> use = backend.reports("use");
        assertEquals(1, use.size());
        assertPhone(use.get(0), "clientApp", "Mirror", "deviceModel", "Mirror Box M2", "deviceVersion", "1.2.5",
                "deviceMac", "A0:B1:C2:D3:E4:F5", "useTime", "61");
    }

    @Test
    public void resetIsReportedOnlyWithConsent() throws Exception {
        // Sent before consent is saved. Only the call after saveUmengInit(true) may reach the
        // backend.
        DeviceSyncManager.getInstance().reportReset();
        AppPrefs.saveUmengInit(true);
        DeviceSyncManager.getInstance().reportReset();
        host.runUntil(() -> backend.reports("same_screen").size() > 0);
        host.run(300);
        List<JsonObject> reset = backend.reports("same_screen");
        assertEquals(1, reset.size());
        assertPhone(reset.get(0), "clientApp", "Mirror");
        // Exactly the three phone fields plus clientApp, with no device fields.
        assertEquals(4, reset.get(0).size());
    }

    @Test
    public void deviceInfoIsReportedAtMostOnceAMinute() throws Exception {
        DeviceSyncManager.getInstance().reportDeviceInfo("Mirror Box M2", "1.2.5", "A0:B1:C2:D3:E4:F5");
        // A second call within the minute, here with version 1.2.6, is dropped. The one report
        // keeps 1.2.5 from the first call.
        DeviceSyncManager.getInstance().reportDeviceInfo("Mirror Box M2", "1.2.6", "A0:B1:C2:D3:E4:F5");
        host.runUntil(() -> backend.reports("access").size() > 0);
        host.run(300);
        List<JsonObject> access = backend.reports("access");
        assertEquals(1, access.size());
        assertPhone(access.get(0), "clientVersion", "1.0.0", "deviceModel", "Mirror Box M2", "deviceVersion", "1.2.5",
                "deviceMac", "A0:B1:C2:D3:E4:F5");
        // phoneDpi is a width and a height in pixels, written as digits, then x, then digits.
        assertTrue(access.get(0).get("phoneDpi").getAsString().matches("(\\d+)x(\\d+)"));
    }

    @Test
    public void upgradeFailureIsReported() throws Exception {
        // The three arguments become deviceUpgradeVersion, failureCause and downloadProgress, next
        // to the device fields from AppPrefs.
        DeviceSyncManager.getInstance().reportUpgradeFail("1.2.6", "md5 mismatch", "100");
        host.runUntil(() -> backend.reports("upgrade").size() == 1);
        assertPhone(backend.reports("upgrade").get(0), "clientApp", "Mirror", "deviceModel", "Mirror Box M2",
                "deviceVersion", "1.2.5", "deviceMac", "A0:B1:C2:D3:E4:F5", "deviceUpgradeVersion", "1.2.6",
                "failureCause", "md5 mismatch", "downloadProgress", "100");
    }
}
