/*
 * Opens the app's helper screens and checks each by the text it shows or the intent it sends
 * outside. These are the permission guide, the hint dialogs, the OTG reminder and the small rows
 * of the recording screen, reached by launch or by direct intent on one Host. openRecording,
 * click, text and lastOutside wrap Host so that every step pumps the looper before the next
 * assert. AppPrefs fields and the activity list are static, so closeAll resets them after each
 * test. Manufacturer and brand strings set through ShadowBuild choose the vendor-specific hints
 * and settings packages.
 */
package com.raltelio.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelio.mirrors.MainApplication;
import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.util.DeviceIdUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import host.Host;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelperScreensTest {

    private final Host host = new Host();
    /**
     * pkg reads host's application, so it must be declared after host.
     */
    private final String pkg = host.app.getPackageName();

    /** A later start (consent given): launcher, welcome, and the recording screen after 2 s. */
    private Activity openRecording() {
        // Marks consent as given, so no agree prompt interrupts the launch.
        AppPrefs.saveUmengInit(true);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(pkg);
        launch.setSourceBounds(new Rect(0, 0, 96, 96));
        host.start(launch);
        host.pump();
        // Idling 2000 ms runs the welcome screen's delay; the second pump then lets the recording
        // screen come to the front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        host.pump();
        return host.front();
    }

    /**
     * Pumping after every click puts the activity or dialog it starts in front before the caller
     * asserts.
     */
    private void click(String id) {
        host.find(id).performClick();
        host.pump();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * With nothing started outside yet, get(-1) throws.
     */
    private Intent lastOutside() {
        return host.outside.get(host.outside.size() - 1);
    }

    @After
    public void closeAll() {
        // mirrorEnabled is static and would carry into the next test.
        AppPrefs.mirrorEnabled = false;
        MainApplication.finishAllActivities();
        // Finishing the last activity can make the app end its process, which Host raises as
        // ExitCalled; one more pump then drains what that left queued.
        try {
            host.pump();
        } catch (Host.ExitCalled exit) {
            host.pump();
        }
    }

    @Test
    public void permissionGuideButtonsStartTheirSettingsPages() {
        AppPrefs.saveFirstUse(false);
        openRecording();
        click("mirror_permission_set_layout");
        assertTrue(host.front() instanceof PermissionSetActivity);
        // With no vendor set, the generic power hint shows and permission_set_fork_layout is
        // absent.
        assertEquals(host.app.getString(R.string.permission_set_hint_text_1), text("permission_set_power_txt"));
        assertNull(host.find("permission_set_fork_layout"));

        click("permission_set_power_btn");
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, lastOutside().getAction());

        // Registering a resolver for this exact intent lets the button start it; filterEquals
        // compares action, data, type, class and categories but not extras.
        Intent ask = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkg));
        ResolveInfo prompt = new ResolveInfo(); // the system prompt is there
        prompt.activityInfo = new ActivityInfo();
        prompt.activityInfo.packageName = "com.android.settings";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(ask, prompt);
        click("permission_set_ignore_battery");
        assertTrue(lastOutside().filterEquals(ask));
        // Once the app is exempt, the screen rechecks on return and swaps the button for the
        // battery_ok mark.
        shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        host.home();
        host.reopen();
        assertNotNull(host.find("permission_set_battery_ok"));
        assertNull(host.find("permission_set_ignore_battery"));

        click("permission_set_privacy_layout");
        assertTrue(host.front() instanceof PrivacyPolicyActivity);
        click("privacy_policy_back");
        // The two back buttons unwind the privacy and guide screens to the recording screen
        // beneath them.
        click("permission_set_back");
        assertTrue(host.front() instanceof RecordingActivity);
    }

    @Test
    public void huaweiBackgroundRunOpensTheTwoStepGifDialog() {
        // Both fields are set because the brand predicates may match either one.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setBrand("HUAWEI");
        host.start(new Intent(host.app, PermissionSetActivity.class));
        host.pump();
        assertEquals(host.app.getString(R.string.permission_set_huawei_hint_text_1), text("permission_set_power_txt"));
        // The background-run row of the fork layout opens a two-step dialog that starts on step
        // one.
        click("permission_set_fork_running");
        assertNotNull(host.find("dialog_huawei_one_layout"));
        assertNull(host.find("dialog_huawei_two_layout"));
        // The step-one hint fills its placeholder with the app name.
        assertEquals(String.format(host.app.getString(R.string.dialog_huawei_hint_text_1), host.app.getString(R.string.app_name)),
                text("dialog_huawei_hint_txt_1"));
        click("dialog_huawei_next_btn");
        assertNull(host.find("dialog_huawei_one_layout"));
        assertEquals(host.app.getString(R.string.dialog_huawei_hint_text_2), text("dialog_huawei_hint_txt_2"));
        click("dialog_huawei_set_btn");
        // The last step closes the dialog and starts a component in the vendor's package.
        assertNull(host.dialog());
        assertEquals("com.huawei.systemmanager", lastOutside().getComponent().getPackageName());
    }

    @Test
    public void suspendedWhileMirroringShowsTheErrorHintOnReturn() throws Exception {
        AppPrefs.saveFirstUse(false);
        openRecording();
        AppPrefs.mirrorEnabled = true;
        host.home();
        host.run(300);
        long pid = ProcessHandle.current().pid(); // the system suspends the whole process for 0.5 s
        // The child shell stops this JVM by pid, sleeps and continues it; waitFor returns only
        // after the continue, so host.run below sees the app after the gap.
        new ProcessBuilder("sh", "-c", "kill -STOP " + pid + "; sleep 0.5; kill -CONT " + pid).start().waitFor();
        host.run(300);
        // The flag is set while in the background; the reopen shows the error hint and clears it.
        assertTrue(AppPrefs.isSuspendedWhileMirroring);

        host.reopen();
        host.pump();
        assertTrue(host.front() instanceof SetHintDialog);
        assertEquals(host.app.getString(R.string.error_hint_title), text("dialog_title"));
        // The error variant of SetHintDialog hides the setup-steps layout.
        assertNull(host.find("dialog_set_one_layout"));
        assertFalse(AppPrefs.isSuspendedWhileMirroring);
        click("dialog_confirm_btn");
        assertTrue(host.front() instanceof PermissionSetActivity);
        // isGotoSetting is static and records that the confirm led to the guide.
        assertTrue(SetHintDialog.isGotoSetting);
    }

    @Test
    public void setupHintCountsDownBeforeItsButtonCanBeUsed() {
        host.start(new Intent(host.app, SetHintDialog.class));
        host.pump();
        String goSet = host.app.getString(R.string.go_to_set);
        assertEquals(host.app.getString(R.string.hint_set_title), text("dialog_title"));
        // The label ends in a 5 s count in full-width brackets; host.run(5300) lets the count
        // reach zero with 300 ms to spare, after which the label drops it and dialog_set_view goes
        // away.
        assertEquals(goSet + "（5s）", text("dialog_go_set_btn"));
        assertNotNull(host.find("dialog_set_view"));
        host.run(5300);
        assertNull(host.find("dialog_set_view"));
        assertEquals(goSet, text("dialog_go_set_btn"));
        click("dialog_go_set_btn");
        assertTrue(host.front() instanceof PermissionSetActivity);
    }

    @Test
    public void firstUseHintShowsTheUsbPictureOnOppo() {
        ShadowBuild.setManufacturer("OPPO");
        // A fresh OTG use time keeps the OTG reminder out, so the first-use hint is the dialog
        // that shows.
        AppPrefs.saveOtgUseTime(System.currentTimeMillis());
        openRecording();
        assertTrue(host.front() instanceof HintDialogActivity);
        assertEquals(host.app.getString(R.string.fister_install_usb_hint), text("txt_message"));
        assertNotNull(((ImageView) host.find("iv_fister_install_usb")).getDrawable());
        click("btn_confirm");
        assertTrue(host.front() instanceof RecordingActivity);
        // Confirming the hint clears the first-use flag.
        assertFalse(AppPrefs.isFirstUse());
    }

    @Test
    public void otgReminderStopsAfterDontRemind() {
        ShadowBuild.setManufacturer("OPPO");
        AppPrefs.saveFirstUse(false);
        // Eleven minutes idle is enough for the reminder to show on launch.
        long idle = 11 * 60 * 1000;
        AppPrefs.saveOtgUseTime(System.currentTimeMillis() - idle);
        openRecording();
        assertTrue(host.front() instanceof OpenOTGDialogActivity);
        click("open_otg_close_btn");
        assertTrue(host.front() instanceof RecordingActivity);
        // Closing the reminder resets the use time to now, which is checked within a 5 s margin.
        assertTrue(System.currentTimeMillis() - AppPrefs.getOtgUseTime() < 5000);

        // The time is backdated again because the close just reset it.
        AppPrefs.saveOtgUseTime(System.currentTimeMillis() - idle);
        host.home();
        host.reopen();
        host.pump();
        assertTrue(host.front() instanceof OpenOTGDialogActivity);
        // Checking the don't-remind box sets isOtgNoImportant, and after that the same idle time
        // no longer raises the reminder on return.
        click("open_otg_check");
        assertTrue(AppPrefs.isOtgNoImportant());
        click("open_otg_set_btn");
        assertEquals("android.settings.SETTINGS", lastOutside().getAction());

        AppPrefs.saveOtgUseTime(System.currentTimeMillis() - idle);
        host.home();
        host.reopen();
        host.pump();
        assertTrue(host.front() instanceof RecordingActivity);
    }

    @Test
    public void recordingScreenSmallRows() {
        AppPrefs.saveFirstUse(false);
        AppPrefs.mirrorEnabled = true; // mirroring to a device that has the full-screen option
        AppPrefs.supportsFullScreen = true;
        openRecording();
        // Share goes through a chooser wrapping an ACTION_SEND that carries text in EXTRA_TEXT.
        click("mirror_share_layout");
        assertEquals(Intent.ACTION_CHOOSER, lastOutside().getAction());
        Intent share = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));

        // A long press on the version text copies the device UUID to the clipboard.
        host.find("mirror_update_app_ver_txt").performLongClick();
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        assertEquals(DeviceIdUtil.getInstance().getDeviceUuid(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // icons and hints are parallel arrays: the icon at index i must open HintDialogActivity
        // with the string at index i.
        String[] icons = {"mirror_definition_ques", "mirror_quality_ques", "mirror_dpi_ques",
                "mirror_force_landscape_ques", "mirror_full_screen_ques", "mirror_permission_set_ques"};
        int[] hints = {R.string.definition_hint_txt, R.string.quality_hint_txt, R.string.dip_hint_txt,
                R.string.force_landscape_hint_txt, R.string.full_screen_hint_txt, R.string.permission_set_q_hint_txt};
        for (int i = 0; i < icons.length; i++) {
            click(icons[i]);
            assertTrue(host.front() instanceof HintDialogActivity);
            assertEquals(host.app.getString(hints[i]), text("txt_message"));
            click("btn_confirm");
        }
        // supportsFullScreen is static, so it is reset here; closeAll resets mirrorEnabled.
        AppPrefs.supportsFullScreen = false;
    }
}
