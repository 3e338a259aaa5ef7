/*
 * Launches the app under Host and watches it for a set time, printing the front screen and its
 * visible text whenever they change and writing a numbered PNG each time the screen name changes.
 * Each pass runs the looper for 200 ms of real time. It then taps the first pending view id if
 * that view is now shown, so the taps go in order and each one waits for its screen. A final
 * snapshot marked "end" records the last screen, even if it was already saved.
 */
package host;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.raltelio.mirrors.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program's start on this host: launches the manifest's launcher activity as a launcher
 * would, runs for -Dstart.seconds, prints the screen in front and its visible text whenever they
 * change, and writes a PNG of each screen to target/screens. -Dstart.taps=id,id,... taps those
 * views in turn as they appear, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Ten seconds unless -Dstart.seconds is given.
        long seconds = Long.getLong("start.seconds", 10);
        List<String> taps = new ArrayList<>();
        String tapList = System.getProperty("start.taps", "");
        // An empty property means no taps; otherwise the ids are split on commas and kept in
        // order.
        if (!tapList.isEmpty()) taps.addAll(Arrays.asList(tapList.split(",")));
        File dir = new File("target/screens");
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Launchers put the icon's rectangle on the launch intent as its source bounds.
        launch.setSourceBounds(new Rect(0, 0, 96, 96));
        host.start(launch);
        // Both start empty, and a screen name is never empty, so the first pass always prints and
        // snapshots.
        String shown = "", screen = "";
        int shots = 0;
        // The deadline is wall-clock time; Host.run advances the looper clock by the same real
        // time.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            host.run(200);
            String now = host.screenName() + ": " + host.visibleText();
            if (!now.equals(shown)) {
                System.out.println("[screen] " + now);
                shown = now;
            }
            if (!host.screenName().equals(screen)) {
                screen = host.screenName();
                // Two-digit counter plus the screen name, with " + " replaced: "RecordingActivity
                // + dialog" as the second screen gives 02-RecordingActivity-dialog.png.
                File png = new File(dir, String.format("%02d-%s.png", ++shots, screen.replace(" + ", "-")));
                host.snapshot(png);
                System.out.println("[png] " + png);
            }
            // Only the first pending id is looked for; find returns null until that view is shown,
            // so later ids wait their turn.
            View v = taps.isEmpty() ? null : host.find(taps.get(0));
            if (v != null) {
                System.out.println("[tap] " + taps.remove(0));
                // a finger on the view: pressed while the click runs, as a touch leaves it
                v.setPressed(true);
                v.performClick();
                v.setPressed(false);
            }
        }
        // Taken after the loop with the next counter and an "-end" suffix.
        host.snapshot(new File(dir, String.format("%02d-%s-end.png", ++shots, screen.replace(" + ", "-"))));
    }
}
