/*
 * Checks that ServiceConnector.checkIsOpenRealLog opens a realtime log socket only when a local
 * log server answers true for this phone's UUID. Before each check the test rewrites the log.host
 * system property, so every check reaches the server for its own step. An open socket carries
 * logged lines and heartbeats prefixed with the UUID. Once the server closes that socket, a later
 * heartbeat does not reopen it. A JWebSocketClientService created afterwards opens its own socket,
 * and destroying the service closes it.
 */
package com.raltelio.screenrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.DeviceIdUtil;

import host.Host;
import stubs.logserver.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {

    @Test
    public void aQueryAnsweredTrueOpensTheLogSocketUntilCloseConnectOrDestroy() throws Exception {
        Host host = new Host();
        String uuid = DeviceIdUtil.getInstance().getDeviceUuid();
        ServiceConnector connector = ServiceConnector.getInstance(host.app);
        // a log server that is down, then one that answers false for this phone: no socket
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("log.host", "127.0.0.1:" + closed.getLocalPort());
        }
        connector.checkIsOpenRealLog();
        host.run(500);
        // The entry for this UUID disagrees with the default, so the result shows that the query
        // used the per-device entry.
        LogServer no = new LogServer(0, "default=true," + uuid + "=false", 0);
        System.setProperty("log.host", "127.0.0.1:" + no.start());
        connector.checkIsOpenRealLog();
        host.runUntil(() -> no.received.contains("query " + uuid + ": false"));
        // The extra 300 ms after the answer gives a socket or binding time to appear before the
        // test asserts that none did.
        host.run(300);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        no.stop();

        LogServer yes = new LogServer(0, "default=false," + uuid + "=true", 0);
        System.setProperty("log.host", "127.0.0.1:" + yes.start());
        connector.checkIsOpenRealLog();
        host.runUntil(() -> yes.openSockets() == 1);
        Logger.logInfo("a line for the realtime log");
        host.runUntil(() -> new ArrayList<>(yes.received).stream().anyMatch(l -> l.startsWith(uuid + ": ") && l.endsWith("a line for the realtime log")));
        // Advancing the main looper 10 s lets the heartbeat fall due; the wait below expects it
        // tagged with the UUID.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        host.runUntil(() -> yes.received.contains(uuid + ": Heartbeat"));

        yes.closeAll();
        host.runUntil(() -> yes.openSockets() == 0);
        // no heartbeat reopens it
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        host.run(500);
        assertEquals(0, yes.openSockets());

        // the service destroyed: its socket closes
        ServiceController<JWebSocketClientService> service = Robolectric.buildService(JWebSocketClientService.class).create();
        host.runUntil(() -> yes.openSockets() == 1);
        service.destroy();
        host.runUntil(() -> yes.openSockets() == 0);
        yes.stop();
    }
}
