// Stand-in for the receiving device's side of a firmware upgrade, as the phone's DeviceSyncManager
// (UpdateFirmware, app packet 0x03, with the path of the file on the phone) and CtrlCenter (the
// FILE channel) drive it: on the packet it pulls the file over FILE (Channels.pull checks each
// chunk's checksum and the announced size), prints the MD5 of what it received, "reboots" for
// reboot.seconds and then reports, in its next device info, the version named in the image
// ("version x.y.z"). With "leave" it drops the link in the middle of the transfer instead.
// Usage: UpgradingDevice <phone address> <port> [seconds=120] [leave]
package stubs.device;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradingDevice extends Channels {
    private final Properties values;
    private final PrintStream out;
    private final boolean leave;
    public volatile String receivedMd5;

    public UpgradingDevice(FrameTransport link, Properties values, PrintStream out, boolean leave) {
        super(link, values, out);
        this.values = values;
        this.out = out;
        this.leave = leave;
    }

    @Override
    protected void onApp(byte[] p) throws IOException {
        super.onApp(p);
        if ((p[1] & 0x7f) == 0x03) {
            // u8 firmware type | the path, NUL-terminated or NUL-padded
            int end = 3;
            while (end < p.length - 1 && p[end] != 0) {
                end++;
            }
            String path = new String(p, 3, end - 3, StandardCharsets.UTF_8);
            out.println("UpdateFirmware <- type " + p[2] + ", " + path);
            new Thread(() -> upgrade(path), "device upgrade").start();
        }
    }

    @Override
    protected ByteBuffer fileOp(int op, byte[] content) throws Exception {
        if (leave && op == 3) {
            out.println("leaving in the middle of the transfer");
            close();
            throw new IOException("left the link");
        }
        return super.fileOp(op, content);
    }

    private void upgrade(String path) {
        try {
            byte[] image = pull(path);
            if (image.length == 0) {
                return;
            }
            StringBuilder md5 = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(image)) {
                md5.append(String.format("%02x", x));
            }
            receivedMd5 = md5.toString();
            out.println("MD5 of the received firmware: " + receivedMd5);
            Matcher m = Pattern.compile("version (\\d+(\\.\\d+)*)").matcher(new String(image, StandardCharsets.ISO_8859_1));
            String version = m.find() ? m.group(1) : values.getProperty("version");
            int seconds = Integer.parseInt(values.getProperty("reboot.seconds", "3").trim());
            out.println("installing version " + version + ", rebooting for " + seconds + " s");
            Thread.sleep(seconds * 1000L);
            values.setProperty("version", version);
            sendApp(0x24, devInfo());
            out.println("APP_ -> DevInfo, version " + version);
        } catch (Exception e) {
            out.println("upgrade: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 120;
        Properties values = Device.load("stubs/data/device.properties");
        FrameTransport link = Device.connect(host, port, "TYPE_NET");
        System.out.println("connected to " + host + ":" + port);
        UpgradingDevice session = new UpgradingDevice(link, values, System.out, args.length > 3 && args[3].equals("leave"));
        Thread t = session.start();
        t.join(seconds * 1000L);
        System.out.println("quitting after " + seconds + " s");
        session.close();
        t.join();
    }
}
