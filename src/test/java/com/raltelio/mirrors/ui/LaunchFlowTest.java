/*
 * Covers the launch paths through MainApplication. A start from the launcher shows consent first.
 * There, back does nothing, the privacy link opens the policy, agree starts the foreground service
 * and the recording screen, and disagree closes everything. A start without source bounds, with
 * consent already given, shows the welcome screen for 2000 ms and then recording. Leaving the
 * welcome screen before then starts nothing. closeAll runs after each test because the app's
 * statics outlive it.
 */
package com.raltelio.mirrors.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.TextView;

import com.raltelio.mirrors.MainApplication;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.service.MainService;
import com.raltelio.screenrecorder.ui.PrivacyPolicyActivity;
import com.raltelio.screenrecorder.ui.RecordingActivity;

import device.ServerHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    /**
     * A new Host for each test instance.
     */
    private final Host host = new Host();

    private void launch(boolean fromLauncher) {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Source bounds mark the launch as coming from the launcher. Launches without them set
        // AppPrefs.isUsbAoaConnected, as the third test shows.
        if (fromLauncher) launch.setSourceBounds(new Rect(0, 0, 96, 96));
        host.start(launch);
        host.pump();
    }

    /** The app's statics outlive a test: whatever is still open closes (ending the app). */
    @After
    public void closeAll() {
        // Pumping can hit the app's exit. In that case ExitCalled is caught and a second pump runs
        // what the app queued before exiting.
        MainApplication.finishAllActivities();
        try {
            host.pump();
        } catch (Host.ExitCalled exit) {
            host.pump();
        }
    }

    @Test
    public void agreeOpensRecordingWithForegroundServiceAndBackEndsTheApp() {
        launch(true);
        Activity consent = host.front();
        assertTrue(consent instanceof OpenPrivacyActivity);
        // A launcher start arms mirrorTimeoutTimer; the start from another app arms
        // usbTimeoutTimer instead.
        assertNotNull(ReflectionHelpers.getField(CtrlCenter.getInstance(), "mirrorTimeoutTimer"));
        // A full back press, down then up, leaves the consent screen in front.
        consent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        consent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.pump();
        assertSame(consent, host.front());

        TextView text = (TextView) host.find("tv_privacy");
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span in the privacy text opens PrivacyPolicyActivity.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        host.pump();
        assertTrue(host.front() instanceof PrivacyPolicyActivity);
        host.find("privacy_policy_back").performClick();
        host.pump();

        host.find("btn_agree").performClick();
        // Agree finishes the consent screen with result code 174, and the check runs before
        // pumping.
        assertEquals(174, shadowOf(consent).getResultCode());
        host.pump();
        assertTrue(AppPrefs.isUmengInit());
        MainService service = host.service(MainService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The foreground service posts exactly one notification.
        assertEquals(1, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
        host.find("btn_confirm").performClick(); // the first-use hint over the recording screen
        host.pump();
        assertTrue(host.front() instanceof RecordingActivity);
        assertEquals("Device not connected", ((TextView) host.find("mirror_state_txt")).getText().toString());
        // The welcome screen is not left open behind recording.
        assertFalse(MainApplication.isActivityOpen(WelcomeActivity.class));

        // Host.exits counts exit calls. Pumping after back must raise an exception and add exactly
        // one.
        int exits = Host.exits;
        host.front().onBackPressed();
        try {
            host.pump();
            fail("the app should end");
        } catch (RuntimeException e) {
            assertEquals(exits + 1, Host.exits);
        }
        // Exit clears the ServerHandler singleton.
        assertNull(ReflectionHelpers.getStaticField(ServerHandler.class, "instance"));
        host.pump(); // hands on what the app asked for before the exit
        assertNull(host.front());
        // The service has left the foreground state and stopped itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // as Android does after stopSelf; an HDMI display plugged in later reaches it no more
        ShadowDisplayManager.addDisplay("", Display.TYPE_EXTERNAL);
    }

    @Test
    public void disagreeClosesEveryActivity() {
        launch(true);
        host.find("btn_disagree").performClick();
        host.pump();
        assertNull(host.front());
        // Disagree does not save consent and starts no service.
        assertFalse(AppPrefs.isUmengInit());
        assertFalse(MainApplication.isActivityOpen(WelcomeActivity.class));
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void secondStartFromAnotherAppSkipsConsentAfterTwoSeconds() {
        // Consent is already given and the first-use hint is off, so the app goes straight to the
        // welcome screen.
        AppPrefs.saveUmengInit(true);
        AppPrefs.saveFirstUse(false);
        launch(false);
        assertTrue(AppPrefs.isUsbAoaConnected);
        assertNotNull(ReflectionHelpers.getField(CtrlCenter.getInstance(), "usbTimeoutTimer"));
        // At 1900 ms the welcome screen is still in front. The remaining 100 ms, for 2000 ms in
        // all, brings up recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        host.pump();
        assertTrue(host.front() instanceof WelcomeActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.pump();
        Activity recording = host.front();
        assertTrue(recording instanceof RecordingActivity);
        assertNotNull(host.service(MainService.class));

        // A second start while recording is open brings back the same activity instance and does
        // not open MainActivity.
        launch(false); // started again while the recording screen is open: it comes back
        assertSame(recording, host.front());
        assertFalse(MainApplication.isActivityOpen(MainActivity.class));
    }

    @Test
    public void leavingTheWelcomeScreenWithinTwoSecondsStartsNothing() {
        AppPrefs.saveUmengInit(true);
        AppPrefs.saveFirstUse(false);
        launch(false);
        assertTrue(host.front() instanceof WelcomeActivity);
        // Leaving before 2000 ms, then waiting 3 s, ends with no activity and no service, so the
        // delayed start was cancelled.
        host.front().onBackPressed();
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.pump();
        assertNull(host.front());
        assertTrue(host.services.isEmpty());
    }
}
