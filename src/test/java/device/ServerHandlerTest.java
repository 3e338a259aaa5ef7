/*
 * Runs the app-wide ServerHandler against a local TestBackend whose URL is published through the
 * backend.url system property before any test. The tests check what a startup fetch stores, that
 * answers carrying an error code are dropped, that an unreachable backend sets loadFailed, and
 * that five taps upload and then delete the logs. Each test drives the main looper through
 * Host.runUntil or Host.run, so network answers land before the assertions read them. The backend
 * is shared by the whole class, so every backend.edit is undone before the test ends.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ui.RecordingActivity;
import com.raltelio.screenrecorder.util.LogFileUtil;

import app.network.RetrofitClient;
import host.Host;
import stubs.backend.TestBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServerHandlerTest {
    /**
     * One backend for the whole class; its served files are edited in place, so any change must be
     * put back for the tests that follow.
     */
    private static TestBackend backend;

    @BeforeClass
    public static void serve() throws Exception {
        backend = new TestBackend();
        // Set before any handler exists; the absent-backend test swaps this value and restores it
        // in its finally block.
        System.setProperty("backend.url", backend.url);
    }

    @Before
    public void freshHandler() {
        // the handler is app-wide: each test starts from a new one, as a new process would
        ServerHandler.getInstance().shutdown();
    }

    @Test
    public void startFetchStoresAppGateDeviceNamesAndUpdateLog() throws Exception {
        // Each test makes its own Host, which pumps the main looper and runs the activities and
        // services the app starts.
        Host host = new Host();
        // served minServiceSupportVersion 1 lets this app (version code 1) use the backend
        ServerHandler handler = ServerHandler.getInstance();
        // Waits until both the update log and a device name are stored; the names for both devices
        // are then asserted.
        host.runUntil(() -> handler.getUpdateController().getUpdateLog() != null
                && !AppPrefs.getDeviceEntry(1, 769).isEmpty());
        assertEquals("Mirror Box M2", AppPrefs.getDeviceEntry(2, 257));
        assertEquals("Mirror Stick XS1", AppPrefs.getDeviceEntry(1, 769));
        UpdateLogBean log = handler.getUpdateController().getUpdateLog();
        assertEquals(2, log.getApps().getCount());
        assertEquals("1.2.4", log.getDevices().getData().get(2).getFileVersion());
        // The flag is true when the served minimum admits this app's version code.
        assertTrue(RetrofitClient.enabled);

        // a newer minimum closes the gate
        backend.edit("update/android_Mirror.json", "\"minServiceSupportVersion\": 1", "\"minServiceSupportVersion\": 5");
        // reloadInfo fetches again, so the edited minimum is read; without it the handler would
        // keep the answer it already has.
        handler.reloadInfo();
        host.runUntil(() -> !RetrofitClient.enabled);
        // Puts the served text back so later tests see the original minimum again.
        backend.edit("update/android_Mirror.json", "\"minServiceSupportVersion\": 5", "\"minServiceSupportVersion\": 1");
    }

    @Test
    public void answersWithAnErrorCodeAreNotStored() throws Exception {
        Host host = new Host();
        // Swaps the OK code for an error code in the update-log answer before the handler is made,
        // so its first fetch already gets the error.
        backend.edit("update-log.json", "\"errorCode\": \"OK\"", "\"errorCode\": \"1001\"");
        ServerHandler handler = ServerHandler.getInstance();
        // no suitable firmware for this device: the served errorCode answer is dropped
        handler.getApiClient().requestDeviceUpgradeInfo(7, 7, "1.0");
        // A stored device name shows that the startup fetch has answered; run(500) then gives the
        // remaining answers time to arrive, so the null checks below do not pass just because
        // nothing has arrived yet.
        host.runUntil(() -> !AppPrefs.getDeviceEntry(2, 257).isEmpty());
        host.run(500);
        // Restored before the assertions, so a failing assertion cannot leave the edited file for
        // later tests.
        backend.edit("update-log.json", "\"errorCode\": \"1001\"", "\"errorCode\": \"OK\"");
        assertNull(handler.getUpdateController().getUpdateLog());
        assertNull(handler.getUpdateController().getDeviceUpgradeInfo());
    }

    @Test
    public void anAbsentBackendShowsALoadFailure() {
        Host host = new Host();
        // Cleared first, so that runUntil only succeeds on a failure that this handler reports.
        ServerHandler.loadFailed = false;
        // Points at an address the test expects nobody to answer.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        try {
            // @Before has shut the previous handler down, so this call builds a new one that reads
            // the swapped property.
            ServerHandler.getInstance();
            host.runUntil(() -> ServerHandler.loadFailed);
        } finally {
            // Runs even when runUntil's assertion throws, so the remaining tests still reach the
            // backend.
            System.setProperty("backend.url", backend.url);
        }
    }

    @Test
    public void fiveTapsOnTheVersionUploadTheLogsAndDeleteThemOnOk() throws Exception {
        Host host = new Host();
        // pump settles the start, so the activity is on Host's stack before it is looked up.
        host.start(new Intent(host.app, RecordingActivity.class));
        host.pump();
        RecordingActivity recording = host.activity(RecordingActivity.class);
        // the phone has been up for longer than the one-second tap window
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // All five clicks run back to back, well inside the tap window.
        for (int i = 0; i < 5; i++) {
            recording.findViewById(R.id.mirror_update_app_ver_txt).performClick();
        }
        // The backend keeps the uploaded logs under this folder of its store.
        File uploaded = new File(backend.store, "logs/Mirrors");
        // Waits for the upload to land and for the local log files to be deleted, which happens
        // only after the OK answer.
        host.runUntil(() -> uploaded.list() != null && uploaded.list().length > 0
                && !LogFileUtil.hasLogFiles());
        // Exactly one non-empty file arrives for the five taps.
        assertEquals(1, uploaded.list().length);
        assertTrue(uploaded.listFiles()[0].length() > 0);
        assertFalse(LogFileUtil.hasLogFiles());
    }
}
