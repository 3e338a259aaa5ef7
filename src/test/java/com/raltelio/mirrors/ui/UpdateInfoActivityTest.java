/*
 * Covers the update-info screen reached from the recording screen with a device linked. It shows
 * app and firmware versions, the red dot for a newer app, and the app and firmware update logs
 * from the test backend. Other tests cover the already-newest answer with an empty log, empty app
 * lists, and Java serialization of a served app entry. Each test resets app-wide state first, and
 * backend edits are reverted because the backend is shared.
 */
package com.raltelio.mirrors.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.raltelio.mirrors.R;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ui.RecordingActivity;

import device.ServerHandler;
import host.Host;
import stubs.backend.TestBackend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoActivityTest {
    private static TestBackend backend;

    @BeforeClass
    public static void serve() throws Exception {
        backend = new TestBackend();
        System.setProperty("backend.url", backend.url);
    }

    @Before
    public void freshStart() {
        // app-wide state starts anew, as in a new process
        ServerHandler.getInstance().shutdown();
        AppPrefs.resetState();
    }

    /** The recording screen with a device linked: the values the device-sync code sets. */
    private static Host linkedRecordingScreen() {
        // These are the values the update screen reads: firmware version, vid 2 and pid 257.
        // mirrorEnabled marks the device as linked.
        Host host = new Host();
        AppPrefs.firmwareVersion = "1.2.5";
        AppPrefs.deviceVid = 2;
        AppPrefs.devicePid = 257;
        AppPrefs.mirrorEnabled = true;
        // Recording is started directly, which skips the consent and welcome screens.
        host.start(new Intent(host.app, RecordingActivity.class));
        host.pump();
        return host;
    }

    private static void openUpdateScreen(Host host) {
        host.activity(RecordingActivity.class).findViewById(R.id.mirror_update_info_layout).performClick();
        host.pump();
        assertTrue(host.front() instanceof UpdateInfoActivity);
    }

    /**
     * Clicks a view on the front screen, then pumps so the resulting screen change has taken
     * place.
     */
    private static void tap(Host host, int id) {
        host.front().findViewById(id).performClick();
        host.pump();
    }

    @Test
    public void showsTheVersionsAndListsTheServedUpdateLogs() {
        Host host = linkedRecordingScreen();
        // the lifecycle attach checks the served app (version code 2 > 1): the app red dot
        host.runUntil(() -> AppPrefs.isAppUpdateAvailable
                && ServerHandler.getInstance().getUpdateController().getUpdateLog() != null);
        openUpdateScreen(host);
        String text = host.visibleText();
        // The firmware section shows version 1.2.5 and the device's vid 2 and pid 257.
        assertTrue(text, text.contains("Version 1.0.0") && text.contains("Current firmware version : 1.2.5")
                && text.contains("| 2 |") && text.contains("257"));
        // The red dot on the app version entry is visible because a newer app is served.
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.update_info_app_roundview).getVisibility());
        // a newer app is served: no "newest" answer
        tap(host, R.id.update_info_app_version_layout);
        assertNull(host.dialog());

        // The app log lists both served versions, 1.1.0 with its note and 1.0.0.
        tap(host, R.id.update_app_log_layout);
        assertTrue(host.front() instanceof UpdateLogInfoActivity);
        text = host.visibleText();
        assertTrue(text, text.contains("App update log") && text.contains("Version 1.1.0")
                && text.contains("Steadier picture over USB.") && text.contains("Version 1.0.0"));
        tap(host, R.id.update_log_back);
        tap(host, R.id.update_device_log_layout);
        text = host.visibleText();
        // The firmware log runs from 1.2.6 down to 1.2.4.
        assertTrue(text, text.contains("Firmware update log") && text.contains("Version 1.2.6") && text.contains("Version 1.2.4"));
        tap(host, R.id.update_log_back);

        // The firmware entry opens the upgrade screen.
        tap(host, R.id.update_info_firmware_layout);
        assertTrue(host.front() instanceof DeviceUpgradeActivity);
    }

    @Test
    public void answersTheNewestAppAndShowsAnEmptyLog() throws Exception {
        // versionCode 1 equals the installed app's version code, so no newer app is served.
        backend.edit("update/android_Mirror.json", "\"versionCode\": 2", "\"versionCode\": 1");
        // apps becomes an empty list and its old entries move under another key, so the log has no
        // app entries.
        backend.edit("update-log.json", "\"apps\": [", "\"apps\": [], \"served\": [");
        Host host = linkedRecordingScreen();
        openUpdateScreen(host);
        host.runUntil(() -> ServerHandler.getInstance().getUpdateController().getUpdateLog() != null);
        // Extra time lets the app-update reply arrive before the version entry is tapped.
        host.run(300);
        tap(host, R.id.update_info_app_version_layout);
        assertTrue(host.visibleText().contains("The app is already the latest version."));
        // The newest-version answer also clears the app update flag.
        assertFalse(AppPrefs.isAppUpdateAvailable);
        host.dialog().dismiss();
        tap(host, R.id.update_app_log_layout);
        assertTrue(host.front() instanceof UpdateLogInfoActivity);
        // An empty log shows no version rows at all.
        assertFalse(host.visibleText().contains("Version"));
        tap(host, R.id.update_log_back);
        tap(host, R.id.update_info_back);
        assertTrue(host.front() instanceof RecordingActivity);
        // The edits are undone because the class-wide backend serves every later test.
        backend.edit("update/android_Mirror.json", "\"versionCode\": 1", "\"versionCode\": 2");
        backend.edit("update-log.json", "\"apps\": [], \"served\": [", "\"apps\": [");
    }

    /** An app-update reply with an empty android list carries no app info: both receivers take it without failing. */
    @Test
    public void anEmptyAppListIsNoAppInfo() {
        Host host = new Host();
        host.start(new Intent(host.app, UpdateInfoActivity.class));
        host.pump();
        // An app-update reply whose android list is empty.
        UpdateAppInfoBean none = new Gson().fromJson("{\"android\": []}", UpdateAppInfoBean.class);
        ((UpdateInfoActivity) host.front()).onUpgradeResponse(none, "", "", "");
        ServerHandler.getInstance().onUpgradeResponse(none, "", "", "");
    }

    /** A served app entry, its update details included, serializes as an intent extra needs. */
    @Test
    public void aServedAppEntrySerializes() throws Exception {
        // The served app-update reply is read as UTF-8 from the backend's data folder.
        String reply = new String(Files.readAllBytes(new File(backend.data, "update/android_Mirror.json").toPath()), "UTF-8");
        UpdateAppInfoBean.AppInfoBean entry = new Gson().fromJson(reply, UpdateAppInfoBean.class).getAndroid().get(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization, as happens when the entry is passed as an
        // intent extra.
        new ObjectOutputStream(bytes).writeObject(entry);
        entry = (UpdateAppInfoBean.AppInfoBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Nested data survives the round trip: the version code and the first minimum-supported
        // device's pid.
        assertEquals(2, entry.getData().getVersionCode());
        assertEquals(257, entry.getData().getMinSupportDevice().get(0).getPid());
    }
}
