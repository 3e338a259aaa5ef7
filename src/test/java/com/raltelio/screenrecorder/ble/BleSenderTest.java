/*
 * Tests BleSender alone, with a fake transport that records every chunk and returns accept as the
 * write result. Becoming connected starts the sync through DeviceSyncManager. Each onWriteComplete
 * releases the next chunk, and onNotification joins incoming bytes into length-prefixed packets.
 * The packet size and the manager's timers are static and shared, so tearDown resets them after
 * each test.
 */
package com.raltelio.screenrecorder.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.raltelio.screenrecorder.util.ScreenUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.message.DeviceSyncManager;
import device.message.Message2;

@RunWith(RobolectricTestRunner.class)
public class BleSenderTest {
    final BleSender sender = new BleSender();
    final List<byte[]> writes = new ArrayList<>();
    boolean accept = true;

    public BleSenderTest() {
        // Only buffer[offset, offset + len) is copied, so a chunk taken from a larger buffer is
        // recorded exactly as sent.
        sender.setTransport((buffer, offset, len) -> {
            writes.add(Arrays.copyOfRange(buffer, offset, offset + len));
            return accept;
        });
    }

    @After
    public void tearDown() {
        sender.setConnected(false);
        DeviceSyncManager.getInstance().cancelBleSyncTimer();
        DeviceSyncManager.getInstance().cancelBleLiveTimers();
        // The size goes back to 60 because these tests set the static value to 4, and a DetectMtu
        // reply changes it too.
        Message2.blePacketSize = 60;
    }

    @Test
    public void packetGoesOutInChunksOfThePacketSizeOneWriteAtATime() {
        Message2.blePacketSize = 4;
        sender.setConnected(true); // starts the sync: a 10-byte SyncRequest
        assertEquals(1, writes.size());
        // With size 4, the 10-byte request goes out as 4, 4 and 2 bytes. Only one write is
        // outstanding at a time, so each completion sends the next chunk and the third completion
        // sends nothing.
        sender.onWriteComplete(writes.get(0));
        sender.onWriteComplete(writes.get(1));
        sender.onWriteComplete(writes.get(2));
        assertEquals(3, writes.size());
        assertEquals(2, writes.get(2).length);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] w : writes) joined.write(w, 0, w.length);
        // The joined chunks must equal, byte for byte, the body of a SyncRequest built with the
        // same arguments.
        assertArrayEquals(new Message2.SyncRequest(3, ScreenUtil.getVersionCode(), false).buildBody(), joined.toByteArray());
    }

    @Test
    public void failedWriteDropsTheRestAndNothingGoesOutWhenDisconnected() {
        Message2.blePacketSize = 4;
        // The transport refuses the first chunk, so completing it must not send the remaining two.
        accept = false;
        sender.setConnected(true);
        sender.onWriteComplete(writes.get(0));
        assertEquals(1, writes.size());

        accept = true;
        sender.setConnected(false);
        writes.clear();
        // After the disconnect, a sync message must reach the transport not at all.
        DeviceSyncManager.getInstance().sendBleSyncInfo();
        assertEquals(0, writes.size());
    }

    @Test
    public void notificationsAreJoinedIntoWholePacketsByTheirLength() {
        sender.setConnected(true);
        byte[] sync = Receiver.syncInfo();
        sender.onNotification(sync, 0, 5);
        // the rest of the SyncInfoResponse and a whole DetectMtu reply (packet size 5) in one
        byte[] rest = new byte[sync.length - 5 + 6];
        System.arraycopy(sync, 5, rest, 0, sync.length - 5);
        System.arraycopy(new byte[]{4, (byte) 0xAB, 0, 1, 2, 3}, 0, rest, sync.length - 5, 6);
        sender.onNotification(rest, 0, rest.length);
        // The static size becomes 5 only if the split sync packet was joined and the next packet
        // was cut at its own length.
        assertEquals(5, Message2.blePacketSize);
    }
}
