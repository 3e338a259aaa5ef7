/*
 * Host keeps its own stack of ActivityControllers that mirrors the back stack; the last entry is
 * the front activity. pump drains what Robolectric recorded (started services, started activities,
 * starts for a result), starts them in the app's order, and finishes activities marked finishing,
 * repeating until a pass changes nothing. run and runUntil alternate pump with short real sleeps
 * and move the looper clock by the measured elapsed time. Static setup turns an exit called from
 * the app's own classes into ExitCalled and counts it. Each instance adds an AVC encoder codec,
 * calls HostEncoder.install and puts PhoneBluetooth behind the default adapter. front, dialog,
 * visibleText, find and snapshot all read the front window.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetooth;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: starts the activities and services that the app asks
 * for, hands results back, finishes what the app finishes, and runs the main looper in step with
 * real time. Used by the start command (AppStart) and by the tests.
 */
public class Host {

    /** The app's System.exit, stopped short of ending the JVM. */
    public static class ExitCalled extends SecurityException {
        /**
         * The message carries the exit status that the app passed.
         */
        ExitCalled(int status) { super("System.exit(" + status + ")"); }
    }

    static {
        // bindService creates the app's own service and hands its binder back, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
        // checkPermission allows everything, so only exits are intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                // Scans the current call stack: an exit with any frame from the app's own package
                // prefix throws, while exits from anything else go ahead.
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("com.raltelio.")) {
                        // Counted before throwing, so the count holds even if the app catches the
                        // exception.
                        exits++;
                        throw new ExitCalled(status);
                    }
                }
            }
        });
    }

    /**
     * volatile, so a count made on another thread is seen by the test.
     */
    public static volatile int exits;

    /** The phone's own Bluetooth name and address. */
    public static final String BLUETOOTH_NAME = "My phone", BLUETOOTH_ADDRESS = "AA:BB:CC:DD:EE:01";

    /** The phone's Bluetooth service behind its adapter, answering the name and address that BleController asks for. */
    public static class PhoneBluetooth extends IBluetooth.Default {
        public String getName() { return BLUETOOTH_NAME; }
        public String getAddress() { return BLUETOOTH_ADDRESS; }
    }

    /**
     * One activity on Host's stack: its controller, the intent that started it (matched against
     * forResult when it finishes), and the entry that was on top at its start, which gets its
     * result.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Entry caller;
        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services that startService created, in creation order; service() returns the first one of a
     * type.
     */
    public final List<Service> services = new ArrayList<>();
    /** Intents for other apps' screens (settings pages, chooser, capture prompt): recorded, not started. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Ordered bottom to top; the last entry is the front activity.
     */
    private final List<Entry> stack = new ArrayList<>();
    /** Intents started with startActivityForResult: only these get a result back. */
    private final List<Intent> forResult = new ArrayList<>();
    /**
     * The recorded service and activity starts that pump drains come from this shadow.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    {
        // The phone's H.264 encoder, as MediaCodecList lists it (Robolectric's list starts empty).
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        HostEncoder.install();
        // Replaces the adapter's Binder service through reflection, so the adapter's name and
        // address calls reach PhoneBluetooth.
        ReflectionHelpers.setField(BluetoothAdapter.getDefaultAdapter(), "mService", new PhoneBluetooth());
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The running activity of the given type, front or behind, or null. */
    public <T extends Activity> T activity(Class<T> type) {
        // Searches from the bottom, so with two activities of one type the oldest is returned.
        for (Entry e : stack) if (type.isInstance(e.controller.get())) return type.cast(e.controller.get());
        return null;
    }

    public <T extends Service> T service(Class<T> type) {
        for (Service s : services) if (type.isInstance(s)) return type.cast(s);
        return null;
    }

    /** Starts an activity as the system would, on top of the current one. */
    public void start(Intent intent) {
        ComponentName name = intent.getComponent();
        // An intent with no component, or one for another package, is only recorded; of these,
        // only the capture prompt gets an answer.
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            answerCapturePrompt(intent);
            return;
        }
        if (bringBack(intent)) return;
        // The current top becomes the caller that a result goes back to.
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Lifecycle order as on a device: the old top pauses, the new activity is created and
            // resumed, then the old one stops.
            if (top != null) top.controller.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            stack.add(new Entry(c, intent, top));
            // setup runs create, start, post-create, resume and makes the activity visible.
            c.setup();
            // The old top is stopped only if it is still on the stack.
            if (top != null && stack.contains(top)) top.controller.stop();
        } catch (ClassNotFoundException e) {
            // A component naming a class that cannot be loaded is a test setup error.
            throw new IllegalStateException(e);
        }
    }

    /** A singleTask activity already running: the ones above it close and it gets the intent. */
    private boolean bringBack(Intent intent) {
        try {
            // Only activities declared singleTask in the manifest are brought back; an unknown
            // component counts as an ordinary start.
            if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        for (int n = stack.size() - 1; n >= 0; n--) {
            // Matches by class name, searching from the top down.
            if (!stack.get(n).controller.get().getClass().getName().equals(intent.getComponent().getClassName())) continue;
            for (int m = stack.size() - 1; m > n; m--) stack.get(m).controller.get().finish();
            // Each finished activity is removed by pump, which resumes the one below it, so the
            // target is resumed before newIntent reaches it.
            pump();
            stack.get(n).controller.newIntent(intent);
            return true;
        }
        return false;
    }

    /** The user goes to the home screen: the front activity stops (the app is in the background). */
    public void home() {
        // Pauses and stops the front activity without touching the stack.
        stack.get(stack.size() - 1).controller.pause().stop();
    }

    /** The user comes back to the app: the front activity starts again. */
    public void reopen() {
        // Restarts and resumes the front activity.
        stack.get(stack.size() - 1).controller.restart().resume();
    }

    /**
     * The user's consent in the screen-capture prompt (the intent MediaProjectionManager makes):
     * RESULT_OK with the projection token the platform puts in the data, handed to the activity
     * that asked (the topmost one that has started an activity for a result).
     */
    private void answerCapturePrompt(Intent intent) {
        // Compares with filterEquals against a fresh capture intent, so only the consent prompt is
        // answered.
        if (!intent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent())) return;
        Binder token = new Binder();
        // The proxy answers asBinder with the token, boolean methods with true, int methods with
        // their first Integer argument or 0, and everything else with null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, args) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? (args != null && args[0] instanceof Integer ? args[0] : 0) : null);
        // attachInterface makes a local lookup on the token return the proxy itself.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        for (int n = stack.size() - 1; n >= 0; n--) {
            Activity a = stack.get(n).controller.get();
            // mStartedActivity is the Activity field that a start for a result sets; the topmost
            // activity with it set gets the answer.
            if (ReflectionHelpers.<Boolean>getField(a, "mStartedActivity")) {
                // receiveResult delivers RESULT_OK and the token extra to that activity's
                // onActivityResult.
                shadowOf(a).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtras(extras));
                return;
            }
        }
    }

    /** Runs the main looper for the given real time, starting what the app starts meanwhile. */
    public void run(long millis) {
        // Even with millis 0 the loop makes one pass; run(100) on an idle machine makes about five
        // passes of about 20 ms each.
        long now = System.currentTimeMillis(), end = now + millis;
        do {
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // the looper's clock moves as much as real time did, however slow the machine
            long last = now;
            now = System.currentTimeMillis();
            // Advances the looper clock by the measured time and runs every task now due.
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
        } while (now < end);
        // A final pump handles starts made by the last tasks that ran.
        pump();
    }

    /** Runs the main looper until the condition holds, 30 s at most, and asserts that it does. */
    public void runUntil(BooleanSupplier done) {
        // The 30-second limit is real time; each pass runs 100 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) run(100);
        // The condition is checked again, so one that becomes true at the deadline still passes.
        assertTrue(done.getAsBoolean());
    }

    /** Settles the app without letting time pass. */
    public void pump() {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Runs everything due now without advancing the clock.
            ShadowLooper.idleMainLooper();
            // Robolectric hands back the most recent start first: these go in the app's order.
            List<Intent> toServices = new ArrayList<>(), toActivities = new ArrayList<>();
            Intent i;
            while ((i = shadowApp.getNextStartedService()) != null) toServices.add(0, i);
            while ((i = shadowApp.getNextStartedActivity()) != null) toActivities.add(0, i);
            ShadowActivity.IntentForResult r;
            while (!stack.isEmpty() && (r = shadowOf(front()).getNextStartedActivityForResult()) != null) forResult.add(r.intent);
            // Services start before activities, and each list keeps the app's order.
            for (Intent s : toServices) startService(s);
            for (Intent a : toActivities) start(a);
            changed = !toServices.isEmpty() || !toActivities.isEmpty();
            // Walks from the top down, so removing an entry does not shift entries not yet
            // visited; n at the last index means the entry was in front.
            for (int n = stack.size() - 1; n >= 0; n--) {
                Entry e = stack.get(n);
                if (e.controller.get().isFinishing()) {
                    finish(e, n == stack.size() - 1);
                    changed = true;
                }
            }
        }
    }

    private void finish(Entry e, boolean wasTop) {
        stack.remove(e);
        Activity a = e.controller.get();
        // A result goes back only if the caller is still on the stack and the intent was started
        // for a result; the result code and data come from the finishing activity's shadow.
        if (e.caller != null && stack.contains(e.caller) && forResult.removeIf(e.intent::filterEquals)) {
            shadowOf(e.caller.controller.get()).receiveResult(e.intent,
                    shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        // Only the front activity was resumed, so only it needs to pause.
        if (wasTop) e.controller.pause();
        e.controller.stop().destroy();
        // The activity now on top restarts and resumes, as when returning to it on a device.
        if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).controller.restart().resume();
    }

    private void startService(Intent intent) {
        ComponentName name = intent.getComponent();
        // bindService records a start as well; Robolectric runs the bound service itself
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        if (ReflectionHelpers.<java.util.Map<?, ?>>getField(bound, "records").containsKey(name)) return;
        // A service that already exists gets onStartCommand again, always with flags 0 and startId
        // 1.
        for (Service s : services) {
            if (s.getClass().getName().equals(name.getClassName())) {
                s.onStartCommand(intent, 0, 1);
                return;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
            // New services are created, started and kept in services.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog shown over the front activity, if any. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing and is owned by the front activity or
        // by none.
        return d != null && d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == front()) ? d : null;
    }

    /** The window in front: the showing dialog, else the front activity's. */
    public View frontView() {
        Dialog d = dialog();
        // A showing dialog's window is in front of the activity's window.
        if (d != null) return d.getWindow().getDecorView();
        Activity a = front();
        return a == null ? null : a.getWindow().getDecorView();
    }

    public String screenName() {
        Activity a = front();
        Dialog d = dialog();
        // "(none)" when the stack is empty; a showing dialog adds " + dialog", which AppStart
        // replaces in file names.
        return (a == null ? "(none)" : a.getClass().getSimpleName()) + (d != null ? " + dialog" : "");
    }

    /** The visible text of the front window, one piece per view. */
    public String visibleText() {
        List<String> out = new ArrayList<>();
        View v = frontView();
        if (v != null) collect(v, out);
        return String.join(" | ", out);
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE skips its whole subtree. Blank text
     * is dropped, and other text is trimmed with its newlines turned into spaces.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Finds a visible view by its id name in the front window, or null. */
    public View find(String idName) {
        // getIdentifier gives 0 for an unknown id name; isShown also needs every ancestor to be
        // visible.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View root = frontView();
        View v = id == 0 || root == null ? null : root.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    /** Writes a PNG of the front window. */
    public void snapshot(File file) throws Exception {
        View v = frontView();
        // A window that is missing or not laid out gives no file.
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        // Creates the target folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
