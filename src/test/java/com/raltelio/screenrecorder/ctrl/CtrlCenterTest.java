/*
 * Runs CtrlCenter inside a full app started by Host, after the user has agreed. A stub
 * DeviceSession on TCP 28329 records the SYNC reply, app packets, STAR parameters and picture
 * types the phone sends, so tests assert on its fields after host.runUntil sees them. The second
 * test swaps the CtrlCenter singleton by reflection to check that shutdown ends a control thread
 * that is waiting.
 */
package com.raltelio.screenrecorder.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.service.MainService;
import com.raltelio.screenrecorder.ui.RecordingActivity;
import com.raltelio.screenrecorder.util.ScreenUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import host.Host;
import stubs.device.Device;
import stubs.device.FrameTransport;
import stubs.device.DeviceSession;

@RunWith(RobolectricTestRunner.class)
public class CtrlCenterTest {

    /**
     * A device on TCP 28329 gets the SYNC reply, the app-level sync, MIRR/STAR of its preset and the
     * encoder's pictures, an IDR first (again on rotation); leaving resets the state. A device that
     * asks for its own size in its ack gets that width and the screen's aspect. A link of an unknown
     * type is closed; after shutdown the server thread ends.
     */
    @Test
    public void mirroringHandshakeOverTcp() throws Exception {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);

        // a link that names an unknown type gets its 8 bytes echoed and is closed
        Socket unknown = null;
        // Refused connections are retried, with the app running 100 ms between tries, until the
        // port is open.
        while (unknown == null) {
            try {
                unknown = new Socket("127.0.0.1", 28329);
            } catch (ConnectException e) {
                host.run(100);
            }
        }
        unknown.setSoTimeout(10000);
        unknown.getOutputStream().write("TYPE_USB".getBytes(StandardCharsets.US_ASCII));
        // Asks for 9 bytes and gets 8: readNBytes stops at end of stream, which shows both the
        // echo and the close.
        assertEquals(8, unknown.getInputStream().readNBytes(9).length);
        unknown.close();

        Properties values = Device.load("stubs/data/device.properties");
        // Mode 0 chooses the standard preset that the STAR values below come from.
        values.setProperty("status.mode", "0");
        DeviceSession device = link(values);
        TextView state = host.activity(RecordingActivity.class).findViewById(R.id.mirror_state_txt);
        String mirroring = host.app.getString(R.string.recordering_wired);
        host.runUntil(() -> device.star != null && state.getText().toString().equals(mirroring));

        assertArrayEquals(new short[] {2, 0, 1, 1}, device.syncReply);
        int version = ScreenUtil.getVersionCode();
        // The version code is split little-endian into bytes 4 and 5.
        assertArrayEquals(new byte[] {8, 0x01, 3, 0, (byte) version, (byte) (version >> 8), 0, 0, 0, 0},
                device.appPackets.get(0));
        // standard preset (status.mode 0) in portrait, quality 1's bitrate, the screen's long and short sides
        assertArrayEquals(new int[] {576, 1024, 5000000, 470, 320, 0}, device.star);
        // A type 1 picture means the stream has gone past its first IDR.
        host.runUntil(() -> device.vdatTypes.contains(1));
        // Picture type 7 (a parameter set) comes before 5 (an IDR picture).
        assertEquals(List.of(7, 5), device.vdatTypes.subList(0, 2));

        // turned to landscape, the stream restarts with the preset's sides swapped
        int[] portrait = device.star;
        int before = device.vdatTypes.size();
        RuntimeEnvironment.setQualifiers("+land");
        host.service(MainService.class).onConfigurationChanged(host.app.getResources().getConfiguration());
        host.runUntil(() -> device.star != portrait);
        assertArrayEquals(new int[] {1024, 576, 5000000, 470, 320, 0}, device.star);
        // a new SPS/PPS after the rotation, and the picture that follows it
        host.runUntil(() -> device.vdatTypes.lastIndexOf(7) >= before
                && device.vdatTypes.size() > device.vdatTypes.lastIndexOf(7) + 1);
        assertEquals(5, (int) device.vdatTypes.get(device.vdatTypes.lastIndexOf(7) + 1));

        device.close();
        host.runUntil(() -> state.getText().toString().equals(host.app.getString(R.string.dev_disconnect)));
        // Leaving sets the protocol version back to -1.
        assertEquals(-1, CtrlCenter.getInstance().getProtocolVersion());
        assertFalse(CtrlCenter.getInstance().isSynced());

        // 1280 wide at 4 Mbit/s, 25 fps: the height follows the landscape screen's 320:470, both rounded up to 32
        values.setProperty("ack.width", "1280");
        values.setProperty("ack.height", "720");
        values.setProperty("ack.bitrate", "4000000");
        values.setProperty("ack.frameRate", "25");
        DeviceSession sized = link(values);
        host.runUntil(() -> sized.star != null);
        // 1280 × 320 / 470 ≈ 871.5, rounded up to a multiple of 32, gives 896; 1280 already is
        // one.
        assertArrayEquals(new int[] {1280, 896, 4000000, 470, 320, 0}, sized.star);
        sized.close();

        CtrlCenter.getInstance().shutdown();
        // Waits until no ServerThread is left in the JVM.
        host.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ServerThread));
    }

    /** shutdown ends the control thread that waits for its next message (a later init starts a new one). */
    @Test
    public void shutdownEndsTheWaitingControlThread() throws Exception {
        // A second CtrlCenter, built by reflection and installed as the singleton so that its own
        // shutdown call reaches it.
        CtrlCenter shared = CtrlCenter.getInstance(), center = ReflectionHelpers.callConstructor(CtrlCenter.class);
        ReflectionHelpers.setStaticField(CtrlCenter.class, "instance", center);
        center.start();
        while (center.getState() != Thread.State.WAITING) Thread.sleep(10);
        center.shutdown();
        // A bounded join, so a thread that stays alive fails the test instead of hanging it.
        center.join(2000);
        // Restored before the assert, so a failure does not leave this instance as the singleton.
        ReflectionHelpers.setStaticField(CtrlCenter.class, "instance", shared);
        assertFalse(center.isAlive());
    }

    private static DeviceSession link(Properties values) throws Exception {
        FrameTransport link = Device.connect("127.0.0.1", 28329, "TYPE_NET");
        // a first frame that is no SYNC (protocol field below 2) is dropped; the link keeps working
        link.send(DeviceSession.frame("APP_", 1, 0, new byte[4]));
        // The session answers from values; its first output stream is only discarded.
        DeviceSession device = new DeviceSession(link, values, new ByteArrayOutputStream(), System.out);
        device.start();
        return device;
    }
}
