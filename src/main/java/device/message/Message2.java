/*
 * Encodes and decodes the packets exchanged with a connected device: each packet is a length byte
 * holding the body size, then a header byte with the seven-bit message code and an optional high
 * flag bit, then a body whose layout depends on the code. Outgoing messages fill a PacketWriter,
 * whose toBytes prepends the length byte. Incoming bytes pass through parse, which masks the
 * header to find a MsgType, creates that type's class by reflection and hands it the body through
 * parseBody. Decoding errors are logged and returned as an UnknownMessage with a short hex dump,
 * not thrown to the caller.
 */
package device.message;

import android.os.Build;
import android.text.TextUtils;

import com.raltelio.screenrecorder.ctrl.ByteReader;
import com.raltelio.screenrecorder.ctrl.ByteUtils;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every message type. Outgoing types implement buildBody to produce a complete packet.
 * Incoming types are created reflectively by MsgType and filled by parseBody, so any class
 * registered there needs a no-argument constructor that the reflective call can reach.
 */
public abstract class Message2 {
    public static int blePacketSize = 60;
    /**
     * Formats bytes as uppercase two-digit hex separated by colons, for example {0x0A, 0xFF} gives
     * "0A:FF". A null or empty array yields null rather than an empty string.
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        if (b == null || b.length <= 0) {
            return null;
        }
        int i = 0;
        while (true) {
            if (i >= b.length) {
                return sb.toString();
            }
            // Masking with 255 turns the signed byte into 0..255, so 0xFF prints as ff and not as
            // a negative value. Single-digit results get a leading zero so every byte takes two
            // characters.
            String s = Integer.toHexString(b[i] & 255);
            if (s.length() < 2) {
                sb.append(0);
            }
            sb.append(s.toUpperCase());
            if (i != b.length - 1) {
                sb.append(":");
            }
            i++;
        }
    }

    /**
     * values[offset] is the length byte and values[offset + 1] the header. The body is read from
     * offset + 2 for length - 2 bytes, so length counts the whole packet as produced by
     * PacketWriter.toBytes.
     */
    public static Message2 parse(byte[] values, int offset, int length) {
        return MsgType.bufferToObject(values, offset, length);
    }
    /**
     * Receives only the body, because the length and header bytes are already skipped. A throw
     * from an implementation reaches bufferToObject, which substitutes an UnknownMessage.
     */
    protected abstract void parseBody(byte[] buf, int offset, int len);
    /**
     * Despite the name, implementations return the whole packet from PacketWriter.toBytes, length
     * and header bytes included. Receive-only types return null or throw.
     */
    protected abstract byte[] buildBody();
    /**
     * Growable byte buffer for one outgoing packet. position counts bytes written so far and
     * capacity is the buffer size. Growth triggers when position plus the needed size reaches
     * capacity, so after every write at least one slot stays free.
     */
    public static class PacketWriter {
        private byte[] buffer;
        private int capacity;

        /**
         * Reallocates to position + targetCapacity + 64 and copies only the written prefix.
         * Example: at position 1 with capacity 128, a 200-byte range needs 201 >= 128, so the new
         * capacity is 265.
         */
        private void ensureCapacity(int targetCapacity) {
            if (this.position + targetCapacity >= this.capacity) {
                this.capacity = this.position + targetCapacity + 64;
                byte[] tmp = new byte[this.capacity];
                System.arraycopy(this.buffer, 0, tmp, 0, this.position);
                this.buffer = tmp;
            }
        }

        // The first byte of the packet holds the written length minus one.
        public byte[] toBytes() {
            // With either typed constructor position is at least 1, so the stored value equals the
            // body length. The cast keeps only the low eight bits, so a 300-byte body would report
            // 44.
            byte[] bytes = new byte[this.position + 1];
            bytes[0] = (byte) (this.position - 1);
            System.arraycopy(buffer, 0, bytes, 1, this.position);
            return bytes;
        }

        private int position = 0;

        /**
         * Starts with an empty buffer of the given size and writes no header. Used on its own with
         * nothing written, toBytes would store 0xFF as the length.
         */
        public PacketWriter(int length) {
            this.buffer = new byte[length];
            this.position = 0;
            this.capacity = length;
        }

        /**
         * Growth passes twice the capacity, so the new size is position plus double the old
         * capacity plus 64. For example, position 127 in a 128-byte buffer grows to 127 + 256 + 64
         * = 447.
         */
        public void writeByte(byte value) {
            if (this.position + 1 >= this.capacity) {
                ensureCapacity(this.capacity * 2);
            }
            this.buffer[this.position] = value;
            this.position++;
        }

        /**
         * Copies length bytes of arr starting at offset. ensureCapacity runs first so that the
         * copy fits in the buffer.
         */
        public void writeRange(byte[] arr, int offset, int length) {
            ensureCapacity(length);
            System.arraycopy(arr, offset, this.buffer, this.position, length);
            this.position += length;
        }

        // Header byte: message type, with the high bit set by the flag.
        public PacketWriter(MsgType type, int length, boolean withChecksum) {
            this(length);
            writeByte((byte) ((type.value & 255) | (withChecksum ? 128 : 0)));
        }

        /**
         * The fixed-size bodies built below fit in 128 bytes without growth. Longer variable
         * payloads, such as an MTU probe or long log tags, make the writer grow.
         */
        public PacketWriter(MsgType type, boolean withChecksum) {
            this(type, 128, withChecksum);
        }

        /**
         * Encoding and byte order come from ByteUtils, and the writer appends exactly the bytes it
         * returns; writeShort works the same way.
         */
        public void writeInt(int value) {
            writeBytes(ByteUtils.intToBytes(value));
        }

        public void writeShort(short value) {
            writeBytes(ByteUtils.shortToBytes(value));
        }

        public void writeBytes(byte[] bytes) {
            writeRange(bytes, 0, bytes.length);
        }
    }
    /**
     * Maps the seven-bit code carried in the header to the class created for incoming packets with
     * that code. Codes must stay unique and below 0x80, because the header's high bit is the flag
     * and fromCode returns the first match. Request classes such as SyncRequest are not listed, so
     * incoming packets with their codes become the listed response class.
     */
    enum MsgType {
        UNKNOWN(0x7f, UnknownMessage.class),
        MSG_LIVE(0x00, DeviceStatus.class),
        MSG_SYNC(0x01, SyncInfoResponse.class),
        MSG_UPDATE_FIRMWARE(0x03, UpdateFirmwareMessage.class),
        MSG_SET_MODE(0x07, SetModeMessage.class),
        MSG_SCREEN_INFO(0x0a, ScreenInfoMessage.class),
        MSG_SET_RESOLUTION(0x0e, SetResolutionMessage.class),
        MSG_FORCE_LANDSCAPE(0x10, ForceLandscapeMessage.class),
        MSG_REBOOT_REQ(0x19, RebootRequest.class),
        MSG_DEV_SCREEN_SET(0x1e, DevScreenSetMessage.class),
        MSG_DEV_INFO(0x24, DevInfoResponse.class),
        MSG_UPDATE_PROGRESS(0x25, UpdateProgressResponse.class),
        MSG_SET_MIRROR_MODE(0x2a, SetMirrorModeMessage.class),
        MSG_SET_FULL_SCREEN_MODE(0x2c, SetFullScreenMessage.class),
        MSG_REMOTE_BLE_INFO(0x2d, RemoteInfoResponse.class),
        MSG_DETECT_MTU(0x2b, DetectMtuMessage.class),
        MSG_RESOLUTION_LIST(0x37, ResolutionListResponse.class),
        MSG_SET_LOG_CONFIG(0x2e, SetLogConfigMessage.class),
        MSG_GET_LOG(0x2f, GetLogResponse.class)
        ;

        /**
         * Wire code, ORed into the header byte by PacketWriter and matched against the masked
         * header by fromCode.
         */
        public int value;
        private MsgType(int value, Class messageClass) {
            this.value = value;
            this.messageClass = messageClass;
        }
        private Class messageClass;

        /**
         * Scans values() in order, so declaration order only matters if codes repeat. A code with
         * no entry, and 0x7F itself, yields UNKNOWN.
         */
        private static MsgType fromCode(byte code) {
            try {
                for (MsgType type: MsgType.values()) {
                    if (type.value == code) {
                        return type;
                    }
                }
            } catch (Exception e) {
            }
            return UNKNOWN;
        }
        public static Message2 bufferToObject(byte[] buffer, int start, int len) {
            // start holds the length byte, which is not checked against len; the header follows
            // it.
            int pos = start + 1;
            try {
                // Masking with 0x7F drops the flag bit PacketWriter may set, so a flagged MSG_SYNC
                // header 0x81 still resolves to code 0x01.
                MsgType type = fromCode((byte) (buffer[pos] & 0x7F));
                // newInstance needs an accessible no-argument constructor. For registered classes
                // that declare only constructors with arguments it throws, and the catch below
                // returns an UnknownMessage instead.
                Message2 message = (Message2) type.messageClass.newInstance();
                // The body excludes the length and header bytes, hence start + 2 and len - 2.
                message.parseBody(buffer, start + 2, len - 2);
                return message;
            } catch (Exception e) {
                // Any exception, from instantiation or from parseBody, is logged together with a
                // dump of the packet and replaced by an UnknownMessage.
                Logger.logInfo("parse ble data failure, dump it: ");
                Logger.dumpBytes(buffer, start, len);
                Logger.logException(e);
                return new UnknownMessage(buffer, start, len);
            }
        }
    }

    /**
     * Placeholder for packets whose code is unrecognised or whose decoding failed; hexDump keeps a
     * short preview of the raw bytes.
     */
    public static class UnknownMessage extends Message2 {
        String hexDump;
        /**
         * Used when the header code maps to UNKNOWN and newInstance builds the object. The body is
         * then ignored and the dump stays empty.
         */
        protected UnknownMessage() {
            hexDump = "";
        }
        /**
         * Reads the first 16 bytes from start, or all len bytes when the packet is shorter.
         */
        public UnknownMessage(byte[] buffer, int start, int len) {
            String msg = "";
            for (int i = start; i < start + Math.min(len, 16); i++) {
                // Each byte becomes a space and two lowercase hex digits. Formatter treats a
                // negative Byte as unsigned, so {0x03, 0xFF} gives " 03 ff".
                msg += String.format(" %02x", buffer[i]);
            }
            hexDump = msg;
        }

        @Override
        public void parseBody(byte[] buffer, int start, int len) {
        }
        @Override
        public byte[] buildBody() {
            // Header only, so the packet is {0x00, 0x7F}: a zero length byte and the UNKNOWN code.
            PacketWriter writer = new PacketWriter(MsgType.UNKNOWN, false);
            return writer.toBytes();
        }
    }
    // Status flags reported by the device (MSG_LIVE).
    public static class DeviceStatus extends Message2 {
        public boolean mobileConnected;
        public boolean mouseConnected;
        public boolean keyboardConnected;
        public boolean gamepadConnected;
        public boolean bleModeIos;
        public boolean aoaEnabled;
        public boolean aoaCtrlEnabled;
        public int outputResolutionIndex;
        public boolean bleOnUpdate;
        public boolean showDevStatIcon;
        public boolean showMapperButtons;
        public boolean autoRotate;
        public int brightnessLevel;
        public boolean mcuOnline;
        public boolean mcuOnUpdate;
        public boolean lcdOnline;
        public boolean lcdOnUpdate;
        public boolean adbEnabled;
        public boolean forceLandscape;
        public boolean miracast;

        public int mirrorMode;
        public int mirrorQuality;
        public boolean fullScreen;
        public boolean picRecognizer;

        /**
         * Needs at least four body bytes, and a fifth is optional. Multi-bit fields are shifted
         * then masked, so the signed byte does not matter. outputResolutionIndex and
         * brightnessLevel are 0..7; mirrorMode and mirrorQuality are 0..3.
         */
        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            // Bits 0 to 2 and bit 6 of the first byte are not read.
            aoaEnabled = (buf[offset] & 0x08) != 0;
            aoaCtrlEnabled = (buf[offset] & 0x10) != 0;
            bleModeIos = (buf[offset] & 0x20) != 0;
            mobileConnected = (buf[offset] & 0x80) != 0;
            int idx = offset + 1;
            mouseConnected = (buf[idx] & 0x01) != 0;
            keyboardConnected = (buf[idx] & 0x02) != 0;
            gamepadConnected = (buf[idx] & 0x04) != 0;
            // Example: a second byte of 0x9A sets keyboardConnected and forceLandscape, clears
            // mouse, gamepad and bleOnUpdate, and gives outputResolutionIndex (0x9A >> 3) & 7 = 3.
            outputResolutionIndex = (buf[idx] >> 3) & 0x7;
            bleOnUpdate = (buf[idx] & 0x40) != 0;
            forceLandscape = (buf[idx] & 0x80) != 0;

            idx = offset + 2;
            showDevStatIcon = (buf[idx] & 0x01) != 0;
            showMapperButtons = (buf[idx] & 0x02) != 0;
            autoRotate = (buf[idx] & 0x04) != 0;
            brightnessLevel = (buf[idx] >> 3) & 0x7;
            mcuOnline = (buf[idx] & 0x40) != 0;
            mcuOnUpdate = (buf[idx] & 0x80) != 0;

            idx = offset + 3;
            lcdOnline = (buf[idx] & 0x01) != 0;
            lcdOnUpdate = (buf[idx] & 0x02) != 0;
            adbEnabled = (buf[idx] & 0x04) != 0;
            // Example: 0x6C gives lcdOnline and lcdOnUpdate false, adbEnabled true, mirrorMode 1
            // and mirrorQuality 3. Bit 7 is not read.
            mirrorMode = (buf[idx] >> 3) & 0x3;
            mirrorQuality = (buf[idx] >> 5) & 0x3;

            // A four-byte body leaves miracast, fullScreen and picRecognizer false, because
            // bufferToObject creates a fresh instance for each packet.
            if (len > 4) {
                idx = offset + 4;
                // Bit 1 of the fifth byte matches the position where LiveRequest writes its
                // miracast flag.
                miracast = (buf[idx] & 0x02) != 0;
                fullScreen = (buf[idx] & 0x08) != 0;
                picRecognizer = (buf[idx] & 0x20) != 0;
            }
        }
        /**
         * Protected, so only subclasses and code in this package such as MsgType can create it.
         * Class.newInstance accepts it because its caller is in the same package.
         */
        protected DeviceStatus() {
        }
        @Override
        public byte[] buildBody() {
            // Status is only received, so building one is rejected with a RuntimeException.
            throw new RuntimeException("May no call this function.");
        }
    }

    // MSG_SYNC, request
    public static class SyncRequest extends Message2 {
        public int protocolVersion;
        public int appVersionCode;
        public int reserved1;
        public int reserved2;
        public boolean flag;

        /**
         * reserved1 and reserved2 are fixed at zero and go out as two zero shorts.
         */
        public SyncRequest(int protocolVersion, int appVersionCode, boolean flag) {
            this.protocolVersion = protocolVersion;
            this.appVersionCode = appVersionCode;
            this.reserved1 = 0;
            this.reserved2 = 0;
            this.flag = flag;
        }

        @Override
        public byte[] buildBody() {
            // The flag sets the header's high bit. The body is four shorts, of which only the low
            // 16 bits of the protocol version and app version code are sent. The result is 10
            // bytes with a length byte of 8.
            PacketWriter writer = new PacketWriter(MsgType.MSG_SYNC, flag);
            // Example: an app version code of 70000 does not fit in 16 bits and is sent as 4464.
            writer.writeShort((short) protocolVersion);
            writer.writeShort((short) appVersionCode);
            writer.writeShort((short) reserved1);
            writer.writeShort((short) reserved2);
            return writer.toBytes();
        }

        /**
         * Send-only; incoming MSG_SYNC packets are decoded by SyncInfoResponse instead.
         */
        @Override
        public void parseBody(byte[] buf, int offset, int len) {
        }
    }

    /**
     * Reply to SyncRequest, registered under MSG_SYNC.
     */
    public static class SyncInfoResponse extends Message2 {
        short protocolVersion;
        short param;
        short vid;
        short pid;
        short mode;
        public byte[] mac;
        public String deviceName;
        int checksum;
        boolean connected;

        public SyncInfoResponse() {
            // mac is allocated up front so it always has six bytes, even when parsing fails before
            // the address is read; the catch then zeroes it.
            mac = new byte[6];
        }

        @Override
        public void parseBody(byte buf[], int offset, int len) {
            ByteReader reader = new ByteReader(buf, offset, len);
            try {
                protocolVersion = reader.readShort();
                param = reader.readShort();
                vid = reader.readShort();
                pid = reader.readShort();
                // Version 3 bodies carry four shorts, then mode and a connected flag, with no name
                // or address. Other versions carry mode, a 24-byte name, a 6-byte address and a
                // checksum byte after the shorts.
                if (protocolVersion == 3) {
                    mode = (short) reader.readByte();
                    connected = reader.readByte() != 0;
                } else {
                    mode = (short) reader.readByte();
                    byte[] name = new byte[24];
                    reader.readBytes(name, 0, name.length);
                    // trim also strips the zero padding after a short name, since NUL is below the
                    // space character.
                    deviceName = new String(name).trim();
                    reader.readBytes(mac, 0, mac.length);
                    checksum = reader.readByte();
                }
            } catch (Exception e) {
                // Fields read before the failure keep their values; only mac is reset to zeros.
                Logger.logInfo("SyncInfoRsp error: " + e.getMessage());
                for (int i = 0; i < mac.length; i++) {
                    mac[i] = 0;
                }
            }
        }

        @Override
        public byte[] buildBody() {
            // Receive-only: no packet is built.
            return null;
        }
    }

    public static class UpdateFirmwareMessage extends Message2 {
        public int type;
        public String firmwareName;

        /**
         * Has no no-argument constructor, so an incoming MSG_UPDATE_FIRMWARE packet ends up as
         * UnknownMessage in bufferToObject.
         */
        public UpdateFirmwareMessage(int type, String name) {
            this.type = type;
            this.firmwareName = name;
        }

        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_UPDATE_FIRMWARE, false);
            writer.writeByte((byte) type);
            // getBytes uses the platform default charset.
            byte[] nameBytes = firmwareName.getBytes();
            String model = Build.MODEL;
            // These devices get a zero-terminated name, all others a fixed 96-byte field.
            if (model.equals("LIO-AL00") || model.equals("TAS-AL00") || Build.VERSION.RELEASE.contains("10")) {
                // Sized from the character count plus one terminator byte. For a name like "a.bin"
                // this gives the six bytes a.bin followed by 0.
                byte[] data = new byte[firmwareName.length() + 1];
                System.arraycopy(nameBytes, 0, data, 0, data.length - 1);
                data[data.length - 1] = 0;
                writer.writeBytes(data);
            } else {
                // Zero-padded to 96 bytes; a name longer than 96 bytes makes arraycopy throw. The
                // packet is then 99 bytes with a length byte of 97.
                byte[] data = new byte[96];
                System.arraycopy(nameBytes, 0, data, 0, nameBytes.length);
                writer.writeBytes(data);
            }
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
        }
    }

    public static class SetModeMessage extends Message2 {
        @Override
        public byte[] buildBody() {
            // The body is a single zero byte, giving the packet {0x01, 0x07, 0x00}.
            PacketWriter writer = new PacketWriter(MsgType.MSG_SET_MODE, false);
            writer.writeByte((byte) 0x00);
            return writer.toBytes();
        }

        /**
         * Has only the implicit constructor, so an incoming MSG_SET_MODE parses into an instance
         * with nothing read.
         */
        @Override
        public void parseBody(byte[] buf, int offset, int len) {
        }
    }

    public static class ScreenInfoMessage extends Message2 {
        public int width;
        public int height;
        public int density;
        public ScreenInfoMessage(int width, int height, int density) {
            this.width = width;
            this.height = height;
            this.density = density;
        }
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_SCREEN_INFO, false);
            // Each value keeps only its low 16 bits. The body is six bytes, so the length byte is
            // 6.
            writer.writeShort((short) width);
            writer.writeShort((short) height);
            writer.writeShort((short) density);
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    public static class SetResolutionMessage extends Message2 {
        private int resolution;
        public SetResolutionMessage(int value) {
            this.resolution = value;
        }
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_SET_RESOLUTION, false);
            // Only the low eight bits of the resolution value are sent.
            writer.writeByte((byte) resolution);
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
        }
    }

    public static class ForceLandscapeMessage extends Message2 {
        boolean landscape;
        public ForceLandscapeMessage(boolean landscape) {
            this.landscape = landscape;
        }
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_FORCE_LANDSCAPE, false);
            // Gives the packet {0x01, 0x10, 0x01} when landscape is forced and ends in 0x00
            // otherwise.
            writer.writeByte((byte) (landscape ? 1 : 0));
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }
    public static class RebootRequest extends Message2 {
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_REBOOT_REQ, false);
            // The body is whatever ByteUtils.intToBytes produces for 0; the request carries no
            // parameters of its own.
            writer.writeInt(0);
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Parsed and built with the same layout, so one class serves both directions.
     */
    public static class DevScreenSetMessage extends Message2 {
        public int brightness;
        public int volume;
        public int contrast;
        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            ByteReader reader = new ByteReader(buf, offset, len);
            try {
                // Incoming and outgoing layouts match: brightness, volume and contrast, one byte
                // each. On a short body the later fields keep their previous values.
                this.brightness = reader.readByte();
                this.volume = reader.readByte();
                this.contrast = reader.readByte();
            } catch (Exception e) {
                Logger.logInfo("DevSceenSetRsp error: " + e.getMessage());
            }
        }
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_DEV_SCREEN_SET, false);
            // Each value keeps only its low eight bits.
            writer.writeByte((byte) this.brightness);
            writer.writeByte((byte) this.volume);
            writer.writeByte((byte) this.contrast);
            return writer.toBytes();
        }
    }

    /**
     * The request has no body, so the packet is {0x00, 0x24}. Replies with this code are decoded
     * by DevInfoResponse.
     */
    public static class DevInfoRequest extends Message2 {
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_DEV_INFO, false);
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
        }
    }

    public static class DevInfoResponse extends Message2 {
        public String firmwareVersion;
        public String audioMac;
        public String audioName;
        public String bleName;
        public String mac;
        /**
         * -1 stays when the reply has no entry for that ID.
         */
        public short vid = -1;
        public short pid = -1;
        public boolean fullScreenSupported = false;
        public boolean btAudioSupported = false;

        // Body is a sequence of tag, length, value entries.
        @Override
        public void parseBody(byte[] buf, int offset, int length) {
            ByteReader reader = new ByteReader(buf, offset, length);
            try {
                // Entries are read until exactly one byte remains, and that byte is left unread. A
                // failure part-way through keeps the fields already set.
                while (reader.remaining() != 1) {
                    int field = reader.readByte();
                    int len = reader.readByte();
                    byte[] value = new byte[len];
                    reader.readBytes(value, 0, len);
                    // Unknown tags are read and skipped, so extra tags do not stop decoding.
                    // Example: tag 1 with length 5 and the text 1.2.3 sets firmwareVersion.
                    if (field == 1) {
                        this.firmwareVersion = new String(value).trim();
                    } else if (field == 2) {
                        // Addresses are stored as colon-separated uppercase hex; a zero-length
                        // value gives null.
                        this.mac = Message2.toHexString(value);
                    } else if (field == 3) {
                        this.bleName = new String(value).trim();
                    } else if (field == 4) {
                        // Byte order for tags 4 and 5 comes from ByteUtils.readShort, which reads
                        // from the first byte of the value.
                        this.vid = ByteUtils.readShort(value, 0);
                    } else if (field == 5) {
                        this.pid = ByteUtils.readShort(value, 0);
                    } else if (field == 6) {
                        // Tag 6 needs at least one value byte: bit 0 is full screen, bit 1 is Bluetooth audio.
                        this.fullScreenSupported = (value[0] & 0x01) != 0;
                        this.btAudioSupported = (value[0] & 0x02) != 0;
                    } else if (field == 7) {
                        this.audioMac = Message2.toHexString(value);
                    } else if (field == 8) {
                        this.audioName = new String(value).trim();
                    }
                }
            } catch (Exception e) {
                Logger.logInfo("DeviceInfoRsp error: " + e.getMessage());
            }
        }
        @Override
        public byte[] buildBody() {
            return null;
        }
    }

    public static class UpdateProgressResponse extends Message2 {
        public int progress;
        public int type;

        @Override
        public void parseBody(byte[] buf, int offset, int length) {
            ByteReader reader = new ByteReader(buf, offset, length);
            try {
                // The type comes before the progress, one byte each.
                this.type = reader.readByte();
                this.progress = reader.readByte();
            } catch (Exception e) {
                Logger.logInfo("DeviceInfoRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] buildBody() {
            return null;
        }
    }

    /**
     * One device log record as decoded by GetLogResponse. Defaults are zero and an empty string.
     */
    public static class LogEntry {
        public int logLevel = 0;
        public int code = 0;
        public int time = 0;
        public int length = 0;
        public String text = "";
    }

    public static class GetLogResponse extends Message2 {
        public LogEntry info;
        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            ByteReader reader = new ByteReader(buf, offset, len);
            try {
                // info is assigned before any reads, so a truncated body leaves a partly filled
                // entry rather than null.
                info = new LogEntry();
                info.logLevel = reader.readInt();
                info.code = reader.readShort();
                info.time = reader.readShort();
                info.length = reader.readShort();
                // The text length comes from the packet; a negative value makes the array
                // allocation throw, which the catch logs.
                byte[] bytes = new byte[info.length];
                reader.readBytes(bytes, 0, info.length);
                // trim drops trailing zero padding and whitespace.
                info.text = new String(bytes).trim();
            } catch (Exception e) {
                Logger.logInfo("ResolutionListRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] buildBody() {
            return null;
        }
    }

    public static class SetLogConfigMessage extends Message2 {
        int level;
        int module;
        int interval;
        String tag;
        String filter;
        public SetLogConfigMessage(int level, int module, int interval, String tag, String filter) {
            this.level = level;
            this.module = module;
            this.interval = interval;
            this.tag = tag;
            this.filter = filter;
        }

        @Override
        public byte[] buildBody() {
            // Layout: level byte, module byte, the interval int, then tag and filter, each as a
            // length byte followed by its bytes. Example: tag "net" with no filter ends with 0x03,
            // n, e, t, 0x00.
            PacketWriter writer = new PacketWriter(MsgType.MSG_SET_LOG_CONFIG, false);
            writer.writeByte((byte)level);
            writer.writeByte((byte)module);
            writer.writeInt(interval);
            // TextUtils.isEmpty is true for null and for an empty string, and both go out as a
            // lone zero length byte.
            if (TextUtils.isEmpty(tag)) {
                writer.writeByte((byte)0);
            } else {
                // The length byte counts characters, while getBytes produces bytes in the default
                // charset; the two agree for ASCII text.
                writer.writeByte((byte) tag.length());
                writer.writeBytes(tag.getBytes());
            }
            if (TextUtils.isEmpty(filter)) {
                writer.writeByte((byte)0);
            } else {
                writer.writeByte((byte) filter.length());
                writer.writeBytes(filter.getBytes());
            }
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * One entry of ResolutionListResponse; index, width, height and rate are each read as a short.
     */
    public static class Resolution {
        public int index;
        public int width;
        public int height;
        public int rate;
    }

    public static class ResolutionListResponse extends Message2 {
        public List<Resolution> resolutions;
        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            ByteReader reader = new ByteReader(buf, offset, len);
            try {
                // The list is created before the count is read, so any later failure leaves an
                // empty or partial list instead of null.
                this.resolutions = new ArrayList<Resolution>();
                int num = reader.readInt();
                Logger.logInfo("ResolutionListRsp count==" + num);
                // A count of zero or less yields an empty list; each entry is read as four shorts.
                for (int i = 0; i < num; i++) {
                    Resolution r = new Resolution();
                    r.index = reader.readShort();
                    r.width = reader.readShort();
                    r.height = reader.readShort();
                    r.rate = reader.readShort();
                    resolutions.add(r);
                }
            } catch (Exception e) {
                Logger.logInfo("ResolutionListRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] buildBody() {
            return null;
        }
    }

    public static class RemoteInfoResponse extends Message2 {
        public String mac;
        public String deviceName;

        @Override
        public void parseBody(byte[] buf, int offset, int length) {
            ByteReader reader = new ByteReader(buf, offset, length);
            try {
                // The first six bytes are the address, stored as colon-separated hex.
                byte[] addr = new byte[6];
                reader.readBytes(addr, 0, 6);
                this.mac = Message2.toHexString(addr);
                // A length byte then tells how many name bytes follow, and
                // DeviceInfo.decodeNullTerminated turns them into the name.
                int len = reader.readByte();
                byte[] name = new byte[len];
                reader.readBytes(name, 0, len);
                this.deviceName = DeviceInfo.decodeNullTerminated(name);
            } catch (Exception e) {
                Logger.logInfo("USBRemoteInfoRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] buildBody() {
            return null;
        }
    }

    /**
     * Sends an arbitrary payload and keeps any reply body unchanged in response.
     */
    public static class DetectMtuMessage extends Message2 {
        byte[] payload = null;
        byte[] response = null;
        /**
         * The package-private no-argument constructor serves both the reflective creation in
         * MsgType and callers in this package.
         */
        DetectMtuMessage() { }
        @Override
        public void parseBody(byte[] buf, int offset, int length) {
            // The whole body is copied, so response.length equals the body size.
            response = new byte[length];
            System.arraycopy(buf, offset, response, 0, length);
        }

        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_DETECT_MTU, false);
            // payload must be set before building, or payload.length throws. The writer grows for
            // payloads of 127 bytes or more.
            writer.writeRange(payload, 0, payload.length);
            return writer.toBytes();
        }
    }

    public static class SetMirrorModeMessage extends Message2 {
        private int mode;
        private int option;
        public SetMirrorModeMessage(int mode, int option) {
            this.mode = mode;
            this.option = option;
        }
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_SET_MIRROR_MODE, false);
            // Both values keep only their low eight bits.
            writer.writeByte((byte)this.mode);
            writer.writeByte((byte)this.option);
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
        }
    }

    public static class SetFullScreenMessage extends Message2 {
        boolean enabled;

        public SetFullScreenMessage(boolean mode) {
            this.enabled = mode;
        }

        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_SET_FULL_SCREEN_MODE, false);
            // Gives the packet {0x01, 0x2C, 0x01} when enabled and ends in 0x00 otherwise.
            writer.writeByte(enabled ?  (byte)0x1 : (byte)0x0);
            return writer.toBytes();
        }

        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }
    /**
     * Outgoing request under the MSG_LIVE code; incoming MSG_LIVE packets are decoded as
     * DeviceStatus.
     */
    public static class LiveRequest extends Message2 {
        private boolean onEdit;
        private boolean pauseTouch;
        private boolean onTest;
        private boolean miracast;

        public LiveRequest(boolean onEdit, boolean pauseTouch, boolean onTest, boolean miracast) {
            this.onEdit = onEdit;
            this.pauseTouch = pauseTouch;
            this.onTest = onTest;
            this.miracast = miracast;
        }
        @Override
        public byte[] buildBody() {
            PacketWriter writer = new PacketWriter(MsgType.MSG_LIVE, false);
            // Bit 0 is on-edit, bit 1 on-test and bit 2 pause-touch.
            byte flag = 0;
            flag = (byte)(flag | (onEdit ? 1 : 0));
            // Shift binds tighter than |, so each flag is shifted into its bit before it is ORed
            // in.
            flag = (byte)(flag | (onTest ? 1 : 0) << 1);
            flag = (byte)(flag | (pauseTouch ? 1 : 0) << 2);
            writer.writeByte(flag);
            // Three zero bytes pad the request so the miracast flag lands in the fifth body byte.
            writer.writeBytes(new byte[3]);
            // The miracast flag is bit 1 of the fifth byte. Example: all flags true gives {0x05,
            // 0x00, 0x07, 0, 0, 0, 0x02}.
            writer.writeByte((byte) ((miracast ? 1 : 0) << 1));
            return writer.toBytes();
        }
        @Override
        public void parseBody(byte[] buf, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }
}
