package device.message;

import static org.junit.Assert.assertTrue;

import com.raltelio.screenrecorder.ble.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncManagerBleTest {

    @Test
    public void settingsChangeGoesOutOverBleInChunksOfThePacketSize() {
        Receiver r = new Receiver();
        r.linkUp();
        r.notify(new byte[]{2, (byte) 0xAB, 0, 1}); // DetectMtu: the device takes 3 bytes a write
        int from = r.writes.size();

        DeviceSyncManager.getInstance().sendDefinitionByMode(1, 2);
        r.host.run(50);

        List<byte[]> after = new ArrayList<>(r.writes.subList(from, r.writes.size()));
        assertTrue(after.size() >= 2);
        for (byte[] w : after) assertTrue("write of " + w.length, w.length <= 3);
        List<byte[]> packets = r.packets(0);
        byte[] expected = new Message2.SetMirrorModeMessage(1, 2).buildBody();
        boolean found = false;
        for (byte[] p : packets) found |= java.util.Arrays.equals(expected, p);
        assertTrue("SetMirrorMode reassembled from the chunks", found);
    }
}
