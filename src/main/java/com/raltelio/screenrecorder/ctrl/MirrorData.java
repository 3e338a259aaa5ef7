/*
 * Parses and builds the messages of the mirroring control link. Every message begins with a
 * four-byte command token. parse picks the message class from that token, creates it by
 * reflection, and lets its readFrom pull the remaining fields through a ByteReader over the same
 * slice. writeTo emits the token, and each subclass then appends its own fields in a fixed order.
 * CommandType converts between token bytes and its constants in both directions.
 */
package com.raltelio.screenrecorder.ctrl;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class MirrorData {
    CommandType type;
    protected ByteReader reader = null;

    /**
     * The class listed in CommandType needs a no-argument constructor that is reachable from here,
     * since newInstance calls it. Any failure, such as a read past the slice, is logged with the
     * bytes at offset. The result is then an UnknownMessage on which readFrom never ran, so none
     * of its fields are set.
     */
    public static MirrorData parse(byte[] buffer, int offset, int len) {
        try {
            CommandType type = CommandType.valueOf(buffer, offset);
            MirrorData m = (MirrorData) type.messageClass.newInstance();
            m.readFrom(buffer, offset, len);
            return m;
        } catch (Exception e) {
            Logger.logInfo("parse message failure.");
            Logger.dumpBytes(buffer, offset, 32);
            Logger.logException(e);
            return new UnknownMessage();
        }
    }

    /**
     * Consumes the token, so a subclass that calls super.readFrom first continues right after it
     * through the reader field.
     */
    public void readFrom(byte[] buffer, int offset, int len) {
        reader = new ByteReader(buffer, offset, len);
        byte[] token = new byte[4];
        reader.readBytes(token, 0, token.length);
        type = CommandType.valueOf(token, 0);
    }

    /**
     * Subclasses call this first so the token comes before their fields. type must already be set,
     * either by the subclass constructor or by readFrom.
     */
    public void writeTo(ByteWriter writer) {
        writer.writeAll(type.toArray());
    }

    /**
     * For example, MCMD_VIDEO_DATA travels as the bytes T, A, D, V. valueOf reads from offset + 3
     * down to offset, rebuilds VDAT and matches that constant.
     */
    public enum CommandType {
        MCMD_UNKNOWN("????", UnknownMessage.class),
        MCMD_START_MIRROR("STAR", StartMirrorAckMessage.class),
        MCMD_VIDEO_DATA("VDAT", VideoDataMessage.class);

        private String val;
        private Class messageClass;
        private byte[] valToken = new byte[4];

        CommandType(String val, Class messageClass) {
            try {
                // the wire token holds the four ASCII characters in reverse order
                byte[] tokenArray = val.getBytes("ascii");
                this.valToken[0] = tokenArray[3];
                this.valToken[1] = tokenArray[2];
                this.valToken[2] = tokenArray[1];
                this.valToken[3] = tokenArray[0];
            } catch (UnsupportedEncodingException e) {
            }
            this.val = val;
            this.messageClass = messageClass;
        }

        /**
         * A token that matches no val gives MCMD_UNKNOWN, never null. So does a buffer with fewer
         * than four bytes from offset, after the exception is logged.
         */
        public static CommandType valueOf(byte[] buffer, int offset) {
            try {
                byte[] token = new byte[4];
                token[0] = buffer[offset + 3];
                token[1] = buffer[offset + 2];
                token[2] = buffer[offset + 1];
                token[3] = buffer[offset + 0];
                String sval = new String(token, 0, token.length);
                for (CommandType et : values()) {
                    if (sval.equals(et.val)) {
                        return et;
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return MCMD_UNKNOWN;
        }

        /**
         * Returns the constant's own array, not a copy, so every message of this type shares it
         * and callers must not change it.
         */
        public byte[] toArray() {
            return this.valToken;
        }
    }

    public static class UnknownMessage extends MirrorData {
    }

    public static class StartMirrorMessage extends MirrorData {
        byte audioChannels = 2;
        short bitDepth = 16;
        int bitRate;
        boolean audioEnabled;
        int frameRate;
        int screenShortSide;
        int screenLongSide;
        int videoHeight;
        int sampleRate = 48000;
        int videoWidth;
        byte audioFormat = 0;

        /**
         * Audio format, channel count, bit depth and sample rate keep their field defaults of 0,
         * 2, 16 and 48000, since only video and screen values are passed in.
         */
        StartMirrorMessage(int screenLongSide, int screenShortSide, int videoWidth, int videoHeight, int bitrate,
                boolean enableAudio, int framerate) {
            this.type = CommandType.MCMD_START_MIRROR;
            this.screenLongSide = screenLongSide;
            this.screenShortSide = screenShortSide;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.bitRate = bitrate;
            this.audioEnabled = enableAudio;
            this.frameRate = framerate;
        }

        @Override
        public void writeTo(ByteWriter writer) {
            super.writeTo(writer);
            // Sizes and sides are cast to short, which keeps the low 16 bits, so values up to
            // 32767 go out unchanged. The receiver reads the fields in exactly this order.
            writer.writeShort((short) this.videoWidth);
            writer.writeShort((short) this.videoHeight);
            writer.writeInt(this.bitRate);
            writer.writeShort((short) this.screenLongSide);
            writer.writeShort((short) this.screenShortSide);
            writer.writeInt(this.frameRate);
            // The audio switch goes out as a full int, 1 or 0, not as a byte.
            int i = 0;
            if (this.audioEnabled) {
                i = 1;
            }
            writer.writeInt(i);
            writer.writeByte(this.audioFormat);
            writer.writeByte(this.audioChannels);
            writer.writeShort(this.bitDepth);
            writer.writeInt(this.sampleRate);
        }
    }

    public static class StartMirrorAckMessage extends MirrorData {
        int bitrate;
        int frameRate;
        int videoHeight;
        int videoWidth;

        @Override
        public void readFrom(byte[] buffer, int offset, int length) {
            super.readFrom(buffer, offset, length);
            // super.readFrom has left the reader just past the token, so the read order here is
            // the wire order.
            this.videoWidth = this.reader.readShort();
            this.videoHeight = this.reader.readShort();
            this.bitrate = this.reader.readInt();
            this.frameRate = this.reader.readInt();
        }
    }

    public static class VideoDataMessage extends MirrorData {
        ByteBuffer buffer;
        byte[] data = null;
        int dataOffset = 0;
        int mixerIndex = 0;
        int timestamp;

        VideoDataMessage() {
            this.type = CommandType.MCMD_VIDEO_DATA;
        }

        @Override
        public void writeTo(ByteWriter writer) {
            // The length goes before the payload. In the buffer case it is the count of remaining
            // bytes, taken before writeBuffer runs. data is used whenever it is set, even if
            // buffer is also set.
            super.writeTo(writer);
            writer.writeInt(this.timestamp);
            writer.writeInt(this.mixerIndex);
            if (this.data != null) {
                writer.writeInt(this.data.length);
                writer.writeBytes(this.data, 0, this.data.length);
            } else if (this.buffer == null) {
                throw new RuntimeException("Both data and bytes is null");
            } else {
                writer.writeInt(this.buffer.remaining());
                writer.writeBuffer(this.buffer);
            }
        }

        public VideoDataMessage(byte[] videoData, int offset, int len, int mixerIndex) {
            this();
            this.mixerIndex = mixerIndex;
            // The cast keeps the low 32 bits of the millisecond clock, so the value wraps and can
            // be negative.
            this.timestamp = (int) System.currentTimeMillis();
            this.data = new byte[len];
            this.buffer = null;
            // The slice is copied, so the caller may reuse videoData as soon as this returns.
            System.arraycopy(videoData, offset, this.data, 0, len);
        }

        public VideoDataMessage(ByteBuffer bytes, int mixerIndex) {
            this();
            this.mixerIndex = mixerIndex;
            this.timestamp = (int) System.currentTimeMillis();
            // Kept by reference, not copied, so its contents and position must stay as they are
            // until writeTo sends it.
            this.buffer = bytes;
            this.data = null;
        }
    }
}
