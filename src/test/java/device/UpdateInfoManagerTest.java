package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.util.DeviceInfo;
import com.raltelio.screenrecorder.util.StoragePaths;

import host.Host;
import stubs.backend.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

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
        AppPrefs.ip = "1.2.5";
        AppPrefs.frameRate = 2;
        AppPrefs.batteryLevel = 257;
        UpdateInfoManager m = ServerHandler.getInstance().getUpdateController();
        ServerHandler.getInstance().checkUpdate();
        TestBackend.waitFor(host, () -> m.getDeviceUpgradeInfo() != null);
        return m;
    }

    private static String download(Host host, UpdateInfoManager m) {
        String[] result = {null};
        m.setListener(new UpdateInfoManager.UpdateCallback() {
            @Override
            public void onProgress(float current, float total) {
                if (current == total) result[0] = "verified";
            }

            @Override
            public void onFailure() {
                result[0] = "failed";
            }
        });
        m.downloadDeviceUpgradePackage();
        TestBackend.waitFor(host, () -> result[0] != null);
        return result[0];
    }

    @Test
    public void versionsCompareNumericallySegmentBySegment() {
        UpdateInfoManager m = new UpdateInfoManager();
        assertTrue(m.isDeviceUpdatable("1.2.10", "1.2.9"));
        assertTrue(m.isDeviceUpdatable("1.2.0", "1.2"));
        assertFalse(m.isDeviceUpdatable("1.2", "1.2.0"));
        assertFalse(m.isDeviceUpdatable("1.2.5", "1.2.5"));
        assertFalse(m.isDeviceUpdatable("1.3.0", "2.0.0"));
        assertFalse(m.isDeviceUpdatable("1.2.6", ""));
        // a served version below the kept package's asks for a new download
        assertTrue(m.isAgainDownloadDevice("1.2.4", "1.2.5"));
        assertFalse(m.isAgainDownloadDevice("1.2.6", "1.2.5"));
    }

    @Test
    public void theWaitForTheRebootGrowsWithTheVersionStep() {
        FirmwareManager f = FirmwareManager.getInstance();
        AppPrefs.frameRate = 2;
        AppPrefs.batteryLevel = 257;
        assertEquals(80, f.getUpgradeTimeout("1.2.6", "1.2.5"));
        assertEquals(100, f.getUpgradeTimeout("1.3.0", "1.2.5"));
        assertEquals(90, f.getUpgradeTimeout("1.2.5.1", "1.2.5.0"));
        AppPrefs.frameRate = 1;
        AppPrefs.batteryLevel = 0x301;
        assertEquals(320, f.getUpgradeTimeout("1.2.6", "1.2.5"));
    }

    @Test
    public void aVerifiedPackageIsKeptForReuseAndAWrongMd5OneIsNot() throws Exception {
        Host host = new Host();
        UpdateInfoManager m = served(host);
        AppPrefs.saveDownloadVidpidDeviceVer("");
        assertEquals("verified", download(host, m));
        assertEquals("1.2.6_2_257", AppPrefs.getDownloadVidpidDeviceVer());
        File kept = new File(StoragePaths.storageDir, "1.2.6_2_257.gz");
        byte[] served = Files.readAllBytes(new File(backend.data, "firmware/m2-1.2.6.img").toPath());
        assertEquals(DeviceInfo.md5Hex(served), DeviceInfo.md5Hex(Files.readAllBytes(kept.toPath())));
        assertTrue(m.isFirmwareFileValid());
        // the same version asked again: nothing is fetched, the kept package is offered (red dot)
        AppPrefs.isRotated = false;
        m.downloadDeviceUpgradePackage();
        host.run(500);
        assertTrue(AppPrefs.isRotated);
        // a changed byte: the kept package is no longer valid
        served[0] ^= 1;
        Files.write(kept.toPath(), served);
        assertFalse(m.isFirmwareFileValid());

        backend.edit("suitable.json", "\"forcedUpdating\": 0", "\"forcedUpdating\": 0, \"imgMd5Value\": \"00112233445566778899aabbccddeeff\"");
        m.setDeviceUpgradeInfo(null);
        m = served(host);
        AppPrefs.saveDownloadVidpidDeviceVer("");
        assertEquals("failed", download(host, m));
        assertEquals("", AppPrefs.getDownloadVidpidDeviceVer());
        assertFalse(kept.exists());
    }
}
