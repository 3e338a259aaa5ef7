// Stand-in for the receiving device's network link: connects to the phone's TCP port, names its
// link type (8 ASCII bytes, echoed by the phone), then carries u32-length-prefixed frames.
package stubs.device;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TcpTransport implements FrameTransport {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public TcpTransport(String host, int port, String linkType) throws IOException {
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        byte[] type = linkType.getBytes(StandardCharsets.US_ASCII);
        out.write(type);
        out.flush();
        byte[] echo = new byte[type.length];
        in.readFully(echo);
        System.out.println("link type echo: " + new String(echo, StandardCharsets.US_ASCII));
    }

    @Override
    public synchronized void send(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }

    @Override
    public byte[] receive() throws IOException {
        byte[] head = new byte[4];
        try {
            in.readFully(head);
        } catch (EOFException | java.net.SocketException closed) {
            return null;
        }
        int len = DeviceSession.i32(head, 0);
        if (len == 0) {
            return head;
        }
        byte[] frame = new byte[len];
        System.arraycopy(head, 0, frame, 0, 4);
        in.readFully(frame, 4, len - 4);
        return frame;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
