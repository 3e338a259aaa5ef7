/*
 * Checks UpdateInfoManager's version comparisons, FirmwareManager's reboot wait and its handling
 * of a failed firmware write, the check that a kept firmware package is valid, and the order of a
 * DownloadManager listener's calls. Device identity and firmware version come from static AppPrefs
 * fields, so every test sets them before the call that reads them. served() asks the handler for
 * an update check on the shared TestBackend and waits for the upgrade answer, so later calls on
 * the returned manager see the served version.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.util.FilePaths;
import com.raltelio.screenrecorder.util.StoragePaths;

import download.DownloadInfo;
import download.DownloadManager;
import host.Host;
import progress.ProgressCallback;
import stubs.backend.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoManagerTest {
    private static TestBackend backend;

    @BeforeClass
    public static void serve() throws Exception {
        backend = new TestBackend();
        System.setProperty("backend.url", backend.url);
    }

    /** The suitable-upgrade answer for the linked M2 (vid 2, pid 257) at 1.2.5, as served. */
    private static UpdateInfoManager served(Host host) {
        // Set before checkUpdate, so the request describes the device with vid 2 and pid 257
        // running 1.2.5.
        AppPrefs.firmwareVersion = "1.2.5";
        AppPrefs.deviceVid = 2;
        AppPrefs.devicePid = 257;
        // The manager is taken from the singleton before the check, so the answer lands on the
        // same instance that is returned.
        UpdateInfoManager m = ServerHandler.getInstance().getUpdateController();
        ServerHandler.getInstance().checkUpdate();
        // Bounded by Host.runUntil's 30-second limit, and fails the test if no upgrade info
        // arrives.
        host.runUntil(() -> m.getDeviceUpgradeInfo() != null);
        return m;
    }

    @Test
    public void versionsCompareNumericallySegmentBySegment() {
        UpdateInfoManager m = new UpdateInfoManager();
        // Segments compare as numbers: 10 beats 9 here, although "10" sorts before "9" as text.
        assertTrue(m.isDeviceUpdatable("1.2.10", "1.2.9"));
        // An extra trailing segment counts as newer even when it is 0, but a shorter version is
        // never newer than a longer one with the same start.
        assertTrue(m.isDeviceUpdatable("1.2.0", "1.2"));
        assertFalse(m.isDeviceUpdatable("1.2", "1.2.0"));
        assertFalse(m.isDeviceUpdatable("1.2.5", "1.2.5"));
        assertFalse(m.isDeviceUpdatable("1.3.0", "2.0.0"));
        // An empty second version never reports an update.
        assertFalse(m.isDeviceUpdatable("1.2.6", ""));
        // a served version below the kept package's asks for a new download
        assertTrue(m.isAgainDownloadDevice("1.2.4", "1.2.5"));
        assertFalse(m.isAgainDownloadDevice("1.2.6", "1.2.5"));
    }

    @Test
    public void theWaitForTheRebootGrowsWithTheVersionStep() {
        FirmwareManager f = FirmwareManager.getInstance();
        AppPrefs.deviceVid = 2;
        AppPrefs.devicePid = 257;
        // For vid 2 and pid 257, a patch step, a minor step and a fourth-segment step each expect
        // their own wait; pid 0x301 (769, the pid used for the zip below) under vid 1 expects 320
        // for the same patch step, so the wait depends on the device as well.
        assertEquals(80, f.getUpgradeTimeout("1.2.6", "1.2.5"));
        assertEquals(100, f.getUpgradeTimeout("1.3.0", "1.2.5"));
        assertEquals(90, f.getUpgradeTimeout("1.2.5.1", "1.2.5.0"));
        AppPrefs.deviceVid = 1;
        AppPrefs.devicePid = 0x301;
        assertEquals(320, f.getUpgradeTimeout("1.2.6", "1.2.5"));
    }

    /** A write that fails (the path does not fit the packet's 96 bytes) hides the red dot and tells the screens. */
    @Test
    public void aFailedWriteTellsTheScreens() {
        Host host = new Host();
        FilePaths.upgradeDir = host.app.getFilesDir() + "/a-firmware-folder-deeper-than-the-ninety-six-bytes-of-the-packet";
        // Set true first, so a false value afterwards proves that writeFirmware cleared it.
        AppPrefs.isDeviceUpdateAvailable = true;
        FirmwareManager.getInstance().writeFirmware();
        assertFalse(AppPrefs.isDeviceUpdateAvailable);
        // Robolectric records every broadcast the app sends; the test only needs one with the
        // screens' action among them.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "com.sagetech.mirror.changeview".equals(i.getAction())));
    }

    /** A package kept from a verified download of the served version is offered (red dot) without a fetch, until a byte of it changes. */
    @Test
    public void aKeptPackageIsOfferedWithoutAFetchUntilItChanges() throws Exception {
        Host host = new Host();
        // The same bytes the backend serves for 1.2.6, so the kept file matches the served
        // package.
        byte[] served = Files.readAllBytes(new File(backend.data, "firmware/m2-1.2.6.img").toPath());
        // The kept name is version_vid_pid with .gz for this device; the same key is saved to
        // AppPrefs just below.
        File kept = new File(StoragePaths.storageDir, "1.2.6_2_257.gz");
        Files.write(kept.toPath(), served);
        AppPrefs.saveDownloadVidpidDeviceVer("1.2.6_2_257");
        UpdateInfoManager m = served(host);
        assertTrue(m.isFirmwareFileValid());
        // Cleared first so that a true value afterwards comes from downloadDeviceUpgradePackage;
        // it is asserted at once, with no looper run in between.
        AppPrefs.isDeviceUpdateAvailable = false;
        m.downloadDeviceUpgradePackage();
        assertTrue(AppPrefs.isDeviceUpdateAvailable);
        // Flipping the lowest bit of the first byte changes exactly one byte; a second flip at the
        // zip step below restores the original.
        served[0] ^= 1;
        Files.write(kept.toPath(), served);
        assertFalse(m.isFirmwareFileValid());
        // the XS1 (vid 1, pid 769) keeps its package as a zip
        served[0] ^= 1;
        // Validity follows the vid, pid and saved key in AppPrefs, all switched to the second
        // device before the check.
        Files.write(new File(StoragePaths.storageDir, "XS_UPDATE_1.2.6_1_769.zip").toPath(), served);
        AppPrefs.deviceVid = 1;
        AppPrefs.devicePid = 769;
        AppPrefs.saveDownloadVidpidDeviceVer("1.2.6_1_769");
        assertTrue(m.isFirmwareFileValid());
    }

    /** A download's listener hears start when it begins and finish when it is over. */
    @Test
    public void aDownloadStartsThenFinishes() {
        Host host = new Host();
        // Records the callback order; onProgress adds nothing, so the list holds only start,
        // success and finish.
        List<String> calls = new ArrayList<>();
        DownloadInfo info = new DownloadInfo(backend.url + "/firmware/m2-1.2.6.img");
        // The save path is in the app's storage folder.
        info.setSavePath(new File(StoragePaths.storageDir, "m2.img").getPath());
        info.setListener(new ProgressCallback<DownloadInfo>() {
            @Override public void onStart() { calls.add("start"); }
            @Override public void onSuccess(DownloadInfo d) { calls.add("success"); }
            @Override public void onFinish() { calls.add("finish"); }
            @Override public void onProgress(long progress, long total) { }
        });
        DownloadManager.getInstance().startDownload(info);
        // Three entries mean that all three callbacks arrived; their order is then asserted
        // exactly.
        host.runUntil(() -> calls.size() == 3);
        assertEquals(Arrays.asList("start", "success", "finish"), calls);
    }
}
