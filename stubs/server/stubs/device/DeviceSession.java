// Stand-in for the receiving device's side of a mirroring session, protocol 2 as the phone's
// ctrl/ChannelMessage, ctrl/MirrorData and device/message/Message2 write and read it: SYNC, the
// app-level sync over APP_ frames, the MIRR/STAR ack, then MIRR/STAR and VDAT frames, with
// heartbeats and LIVE frames. It answers from the values it is given, prints what the phone
// sends, and writes the received H.264 stream out. It runs over any FrameTransport.
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceSession {
    /** Frame header: u32 totalLen | token (its ASCII reversed) | i32 id | i32 extra. */
    public static final int HEADER = 16;

    private final FrameTransport link;
    private final Properties values;
    private final OutputStream video;
    private final PrintStream out;
    private final int id = new Random().nextInt();
    private final Map<Integer, String> lastShown = new HashMap<>();
    private volatile boolean running = true;
    private boolean ackSent;

    // What the phone sent, as printed.
    public volatile short[] syncReply;
    public volatile int[] star;
    public final List<byte[]> appPackets = new CopyOnWriteArrayList<>();
    public volatile int vdatFrames;
    /** The first NAL type of each VDAT frame: 7 the SPS/PPS, 5 an IDR picture, 1 a non-IDR picture. */
    public final List<Integer> vdatTypes = new CopyOnWriteArrayList<>();
    private int picturesSinceConfig;
    public volatile long vdatBytes;
    public volatile byte[] codecConfig;
    public volatile int liveReplies;

    public DeviceSession(FrameTransport link, Properties values, OutputStream video, PrintStream out) {
        this.link = link;
        this.values = values;
        this.video = video;
        this.out = out;
    }

    // ---- frame codec ----

    public static byte[] frame(String token, int id, int extra, byte[] body) {
        ByteBuffer f = le(HEADER + body.length).putInt(HEADER + body.length).put(reversed(token));
        return f.putInt(id).putInt(extra).put(body).array();
    }

    public static byte[] reversed(String token) {
        byte[] t = token.getBytes(StandardCharsets.US_ASCII);
        return new byte[] {t[3], t[2], t[1], t[0]};
    }

    public static String token(byte[] b, int off) {
        return new String(new byte[] {b[off + 3], b[off + 2], b[off + 1], b[off]}, StandardCharsets.US_ASCII);
    }

    public static int i32(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void send(String token, int extra, byte[] body) throws IOException {
        link.send(frame(token, id, extra, body));
    }

    /** An app-level packet from the device: [bodyLen][type | 0x80][body][checksum], in an APP_ frame. */
    public void sendApp(int type, byte[] body) throws IOException {
        ByteBuffer p = le(body.length + 3).put((byte) (body.length + 1)).put((byte) (type | 0x80)).put(body);
        int sum = 0;
        for (int i = 1; i < body.length + 2; i++) {
            sum += p.get(i);
        }
        p.put((byte) sum);
        send("APP_", 0, le(4 + p.capacity()).putInt(p.capacity()).put(p.array()).array());
    }

    // ---- session ----

    public void run() throws IOException {
        send("SYNC", 0, le(9).putShort((short) 2).putShort(num("sync.deviceCode"))
                .putShort(num("sync.sdkVersion")).putShort(num("sync.appVersion")).put((byte) 0).array());
        Thread keepAlive = new Thread(this::keepAlive, "device keep-alive");
        keepAlive.setDaemon(true);
        keepAlive.start();
        byte[] f;
        while (running && (f = link.receive()) != null) {
            if (f.length >= HEADER) {
                onFrame(token(f, 4), i32(f, 12), ByteBuffer.wrap(f, HEADER, f.length - HEADER).slice()
                        .order(ByteOrder.LITTLE_ENDIAN));
            }
        }
        running = false;
        out.println("link closed");
    }

    /** Runs the session on a thread of its own. */
    public Thread start() {
        Thread t = new Thread(() -> {
            try {
                run();
            } catch (IOException e) {
                out.println("link: " + e);
            }
        });
        t.start();
        return t;
    }

    public void close() throws IOException {
        running = false;
        link.close();
    }

    /** A heartbeat (4 zero bytes, echoed by the phone) every second, and a LIVE frame every 2 s. */
    private void keepAlive() {
        try {
            for (int tick = 0; running; tick++) {
                link.send(new byte[4]);
                if (tick % 2 == 1) {
                    send("LIVE", 0, new byte[] {(byte) num("live.state")});
                }
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            running = false;
        }
    }

    protected void onFrame(String token, int extra, ByteBuffer b) throws IOException {
        switch (token) {
            case "SYNC":
                syncReply = new short[] {b.getShort(), b.getShort(), b.getShort(), b.getShort()};
                out.printf("SYNC reply: protocol=%d deviceCode=%d sdkVersion=%d appVersion=%d, extra %s our SYNC id%n",
                        syncReply[0], syncReply[1], syncReply[2], syncReply[3], extra == id ? "=" : "!=");
                break;
            case "APP_":
                byte[] p = new byte[b.getInt()];
                b.get(p);
                onApp(p);
                break;
            case "MIRR":
                byte[] sub = new byte[4];
                b.get(sub);
                onMirror(token(sub, 0), b);
                break;
            case "LIVE":
                if (liveReplies++ == 0) {
                    out.printf("LIVE reply: extra %s our id, nonce 0x%08x%n", extra == id ? "=" : "!=", b.getInt());
                }
                break;
            default:
                out.printf("%s frame, %d bytes%n", token, HEADER + b.remaining());
        }
    }

    /** Prints each app-level packet (repeats only when they change) and answers the sync, DevInfo and Live requests. */
    protected void onApp(byte[] p) throws IOException {
        int type = p[1] & 0x7f;
        appPackets.add(p);
        String text = describe(type, ByteBuffer.wrap(p, 2, p.length - 2).slice().order(ByteOrder.LITTLE_ENDIAN));
        if (!text.equals(lastShown.put(type, text))) {
            out.println("APP_ <- " + text);
        }
        if (type == 0x01) {
            // SyncInfoResponse, protocol 3: version, param, vid, pid, mode, connected
            sendApp(0x01, le(10).putShort(num("protocol")).putShort(num("param")).putShort(num("vid"))
                    .putShort(num("pid")).put((byte) num("mode")).put((byte) (flag("connected") ? 1 : 0)).array());
        } else if (type == 0x24) {
            sendApp(0x24, devInfo());
            sendApp(0x37, resolutions());
            if (values.getProperty("remoteName") != null) {
                // RemoteInfo: the phone the device's Bluetooth is paired with, 6-byte MAC + len + name + NUL
                byte[] name = (values.getProperty("remoteName") + "\0").getBytes(StandardCharsets.UTF_8);
                sendApp(0x2d, le(7 + name.length).put(macBytes(values.getProperty("remoteMac", "00:00:00:00:00:00")))
                        .put((byte) name.length).put(name).array());
            }
        } else if (type == 0x2e) {
            // GetLog: one packet per log.N value "level,code,time,text"
            for (int i = 0; values.getProperty("log." + i) != null; i++) {
                String[] e = values.getProperty("log." + i).split(",", 4);
                byte[] t = e[3].getBytes(StandardCharsets.UTF_8);
                sendApp(0x2f, le(10 + t.length).putInt(Integer.parseInt(e[0])).putShort(Short.parseShort(e[1]))
                        .putShort(Short.parseShort(e[2])).putShort((short) t.length).put(t).array());
            }
        } else if (type == 0x2a) {
            values.setProperty("status.mode", "" + p[2]);
            values.setProperty("status.quality", "" + p[3]);
            if (ackSent) {
                // the device restarts its mirroring in the new mode: the phone restarts its stream
                sendAck();
            }
        } else if (type == 0x2c) {
            values.setProperty("status.fullScreen", "" + (p[2] != 0));
        } else if (type == 0x10) {
            values.setProperty("status.forceLandscape", "" + (p[2] != 0));
        } else if (type == 0x0e) {
            values.setProperty("status.resolution", "" + p[2]);
        } else if (type == 0x00) {
            sendApp(0x00, status());
            if (!ackSent) {
                ackSent = true;
                sendAck();
            }
        }
    }

    /** MIRR/STAR ack: width, height, bitrate, frame rate; -1 width, height or bitrate ask for the phone's chosen preset. */
    private void sendAck() throws IOException {
        int[] ack = {ack("width"), ack("height"), ack("bitrate"), ack("frameRate")};
        send("MIRR", 0, le(16).put(reversed("STAR")).putShort((short) ack[0]).putShort((short) ack[1])
                .putInt(ack[2]).putInt(ack[3]).array());
        out.printf("MIRR/STAR ack sent (%d, %d, %d, %d)%n", ack[0], ack[1], ack[2], ack[3]);
    }

    protected String describe(int type, ByteBuffer b) {
        switch (type) {
            case 0x01:
                return String.format("SyncRequest protocol=%d appVersion=%d", b.getShort(), b.getShort());
            case 0x00:
                return "Live " + hex(b);
            case 0x0a:
                return String.format("ScreenInfo %dx%d angle=%d", b.getShort(), b.getShort(), b.getShort());
            case 0x24:
                return "DevInfo request";
            case 0x2a:
                return String.format("SetMirrorMode mode=%d quality=%d", b.get(), b.get());
            case 0x2c:
                return "FullScreen " + (b.get() != 0);
            case 0x10:
                return "ForceLandscape " + (b.get() != 0);
            case 0x0e:
                return "SetResolution index=" + b.get();
            case 0x19:
                return "Reboot";
            case 0x2e:
                return String.format("LogConfig level=%d mcuLevel=%d logTag=%d %s", b.get(), b.get(), b.getInt(), hex(b));
            default:
                return String.format("type 0x%02x %s", type, hex(b));
        }
    }

    /** DevInfoResponse TLVs from the values present: 1 version, 2 MAC, 3 BLE name, 4 vid, 5 pid, 6 features, 7 audio MAC, 8 audio name. */
    protected byte[] devInfo() {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        String[] keys = {null, "version", "mac", "bleName", "vid", "pid", "features", "audioMac", "audioName"};
        for (int tag = 1; tag < keys.length; tag++) {
            String v = values.getProperty(keys[tag]);
            if (v == null) {
                continue;
            }
            byte[] value;
            if (tag == 2 || tag == 7) {
                value = macBytes(v);
            } else if (tag == 4 || tag == 5) {
                value = le(2).putShort(num(keys[tag])).array();
            } else if (tag == 6) {
                value = new byte[] {(byte) num(keys[tag])};
            } else {
                value = v.getBytes(StandardCharsets.UTF_8);
            }
            t.write(tag);
            t.write(value.length);
            t.write(value, 0, value.length);
        }
        return t.toByteArray();
    }

    private static byte[] macBytes(String v) {
        String[] parts = v.split(":");
        byte[] value = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            value[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return value;
    }

    /** ResolutionList: i32 count, then per entry i16 index, width, height, rate, from "resolutions" (WxH@rate,...). */
    private byte[] resolutions() {
        String v = values.getProperty("resolutions", "").trim();
        String[] items = v.isEmpty() ? new String[0] : v.split(",");
        ByteBuffer b = le(4 + 8 * items.length).putInt(items.length);
        for (int i = 0; i < items.length; i++) {
            String[] r = items[i].trim().split("[x@:]");
            b.putShort(Short.parseShort(r[0])).putShort(Short.parseShort(r[1])).putShort(Short.parseShort(r[2]))
                    .putShort(Short.parseShort(r[3]));
        }
        return b.array();
    }

    /** DeviceStatus bits as the phone reads them. */
    private byte[] status() {
        return new byte[] {
                (byte) (flag("status.mobileConnected") ? 0x80 : 0),
                (byte) ((num("status.resolution") & 7) << 3 | (flag("status.forceLandscape") ? 0x80 : 0)),
                (byte) (flag("status.mcuOnline") ? 0x40 : 0),
                (byte) ((flag("status.lcdOnline") ? 1 : 0) | (num("status.mode") & 3) << 3 | (num("status.quality") & 3) << 5),
                (byte) (flag("status.fullScreen") ? 0x08 : 0)};
    }

    protected void onMirror(String sub, ByteBuffer b) throws IOException {
        if (sub.equals("STAR")) {
            star = new int[] {b.getShort(), b.getShort(), b.getInt(), b.getShort(), b.getShort(), b.getInt()};
            out.printf("MIRR/STAR: video %dx%d, bitrate %d, screen %dx%d, frameRate %d, audio %d%n",
                    star[0], star[1], star[2], star[3], star[4], star[5], b.getInt());
        } else if (sub.equals("VDAT")) {
            b.getInt();
            int angle = b.getInt();
            byte[] data = new byte[b.getInt()];
            b.get(data);
            video.write(data);
            vdatFrames++;
            vdatBytes += data.length;
            List<Integer> nals = nalTypes(data);
            vdatTypes.add(nals.isEmpty() ? -1 : nals.get(0));
            if (nals.contains(7)) {
                codecConfig = data;
                picturesSinceConfig = 0;
                out.printf("VDAT #%d SPS/PPS (NAL types %s), angle %d: %s%n", vdatFrames, nals, angle,
                        hex(ByteBuffer.wrap(data)));
            } else if (picturesSinceConfig++ < 2 || vdatFrames % 100 == 0) {
                out.printf("VDAT #%d: %d bytes, NAL types %s, angle %d, %d bytes so far%n", vdatFrames,
                        data.length, nals, angle, vdatBytes);
            }
        } else {
            out.println("MIRR/" + sub + ", " + b.remaining() + " bytes");
        }
    }

    /** The NAL unit types after each Annex-B start code. */
    static List<Integer> nalTypes(byte[] d) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i + 3 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                types.add(d[i + 3] & 0x1f);
            }
        }
        return types;
    }

    public void printSummary(String streamFile) {
        out.printf("VDAT frames: %d, %d bytes, written to %s; pictures after the SPS/PPS: %d IDR (NAL type 5), %d non-IDR"
                + " (NAL type 1)%n", vdatFrames, vdatBytes, streamFile, vdatTypes.stream().filter(t -> t == 5).count(),
                vdatTypes.stream().filter(t -> t == 1).count());
    }

    private short num(String key) {
        return (short) Integer.decode(values.getProperty(key, "0").trim()).intValue();
    }

    private int ack(String key) {
        return Integer.decode(values.getProperty("ack." + key, "-1").trim());
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(values.getProperty(key, "false").trim());
    }

    private static String hex(ByteBuffer b) {
        StringBuilder s = new StringBuilder();
        while (b.hasRemaining()) {
            s.append(String.format("%02x", b.get()));
        }
        return s.toString();
    }
}
