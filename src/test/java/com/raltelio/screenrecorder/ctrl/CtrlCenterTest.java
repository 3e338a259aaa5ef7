package com.raltelio.screenrecorder.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.service.MainService;
import com.raltelio.screenrecorder.ui.RecordingActivity;
import com.raltelio.screenrecorder.util.ScreenUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ConnectException;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import host.Host;
import stubs.device.DeviceSession;
import stubs.device.TcpTransport;

@RunWith(RobolectricTestRunner.class)
public class CtrlCenterTest {

    /** A device on TCP 28329 gets the SYNC reply, the app-level sync, MIRR/STAR of its preset (again on rotation); leaving resets the state. */
    @Test
    public void mirroringHandshakeOverTcp() throws Exception {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);

        Properties values = new Properties();
        try (Reader r = new FileReader("stubs/data/device.properties")) {
            values.load(r);
        }
        values.setProperty("status.mode", "0");
        TcpTransport link = null;
        for (int i = 0; link == null && i < 50; i++) {
            try {
                link = new TcpTransport("127.0.0.1", 28329, "TYPE_NET");
            } catch (ConnectException e) {
                host.run(200);
            }
        }
        // a first frame that is no SYNC (protocol field below 2) is dropped; the link keeps working
        link.send(DeviceSession.frame("APP_", 1, 0, new byte[4]));
        DeviceSession device = new DeviceSession(link, values, new ByteArrayOutputStream(), System.out);
        new Thread(() -> {
            try {
                device.run();
            } catch (IOException ignored) {
            }
        }).start();
        TextView state = host.activity(RecordingActivity.class).findViewById(R.id.mirror_state_txt);
        String mirroring = host.app.getString(R.string.recordering_wired);
        runUntil(host, () -> device.star != null && state.getText().toString().equals(mirroring));

        assertArrayEquals(new short[] {2, 0, 1, 1}, device.syncReply);
        int version = ScreenUtil.getVersionCode();
        assertArrayEquals(new byte[] {8, 0x01, 3, 0, (byte) version, (byte) (version >> 8), 0, 0, 0, 0},
                device.appPackets.get(0));
        // standard preset (status.mode 0) in portrait, quality 1's bitrate, the screen's long and short sides
        assertArrayEquals(new int[] {576, 1024, 5000000, 470, 320, 0}, device.star);

        // turned to landscape, the stream restarts with the preset's sides swapped
        int[] portrait = device.star;
        RuntimeEnvironment.setQualifiers("+land");
        host.service(MainService.class).onConfigurationChanged(host.app.getResources().getConfiguration());
        runUntil(host, () -> device.star != portrait);
        assertArrayEquals(new int[] {1024, 576, 5000000, 470, 320, 0}, device.star);
        host.run(500);

        device.close();
        runUntil(host, () -> state.getText().toString().equals(host.app.getString(R.string.dev_disconnect)));
        assertEquals(-1, CtrlCenter.getInstance().getProtocolVersion());
        assertFalse(CtrlCenter.getInstance().isSynced());
    }

    private static void runUntil(Host host, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
