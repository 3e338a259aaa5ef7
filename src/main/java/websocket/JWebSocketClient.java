/*
 * A WebSocket client built on Java-WebSocket's WebSocketClient. Each lifecycle callback writes one
 * line through Logger, prefixed with the simple class name. A subclass that wants to handle
 * messages overrides onMessage.
 */
package websocket;

import com.raltelio.screenrecorder.ctrl.Logger;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client of JWebSocketClientService. Each callback only logs; the service overrides
 * onMessage to act on the messages it receives.
 */
public class JWebSocketClient extends WebSocketClient {
    private String TAG = JWebSocketClient.class.getSimpleName();

    public JWebSocketClient(URI serverUri) {
        // Only stores the server URI. The connection opens only once one of WebSocketClient's
        // connect methods is called.
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Logger.logInfo(TAG + " onOpen");
    }

    @Override
    public void onMessage(String message) {
        Logger.logInfo(TAG + " onMessage: " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The close code, the reason and whether the remote side closed all go into the same line.
        Logger.logInfo(TAG + " onClose: " + code + " " + reason + " remote=" + remote);
    }

    @Override
    public void onError(Exception ex) {
        Logger.logInfo(TAG + " onError: " + ex);
    }
}
