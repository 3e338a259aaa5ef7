// Stand-in for the receiving device's link layer: how whole protocol-2 frames travel between the
// device and the phone (TCP here; a USB accessory or bulk link can implement the same interface).
package stubs.device;

import java.io.IOException;

public interface FrameTransport {

    /** Sends one whole frame (its u32 length first). */
    void send(byte[] frame) throws IOException;

    /** Returns the next whole frame from the phone (4 zero bytes for a heartbeat), or null once the link is closed. */
    byte[] receive() throws IOException;

    void close() throws IOException;
}
