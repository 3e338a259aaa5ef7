// Stand-in for a receiving device (the display the phone mirrors to) reached over the network:
// connects to the phone's mirroring port as TYPE_NET and runs a DeviceSession for the given time.
// Usage: Device <phone address> <port> [seconds=30] [values=stubs/data/device.properties]
//        [stream=target/device-stream.h264]
package stubs.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.util.Properties;

public class Device {

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        String valuesFile = args.length > 3 ? args[3] : "stubs/data/device.properties";
        String streamFile = args.length > 4 ? args[4] : "target/device-stream.h264";
        Properties values = load(valuesFile);
        FrameTransport link = connect(host, port, "TYPE_NET");
        System.out.println("connected to " + host + ":" + port);
        new File(streamFile).getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream video = new FileOutputStream(streamFile)) {
            DeviceSession session = new DeviceSession(link, values, video, System.out);
            Thread t = session.start();
            t.join(seconds * 1000L);
            System.out.println("quitting after " + seconds + " s");
            session.close();
            t.join();
            session.printSummary(streamFile);
        }
    }

    /** The values the stand-in answers with. */
    public static Properties load(String file) throws IOException {
        Properties values = new Properties();
        try (Reader r = new FileReader(file)) {
            values.load(r);
        }
        return values;
    }

    /** The phone opens its port only once the app has started: try each second for two minutes. */
    public static FrameTransport connect(String host, int port, String linkType) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new TcpTransport(host, port, linkType);
            } catch (ConnectException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }
}
