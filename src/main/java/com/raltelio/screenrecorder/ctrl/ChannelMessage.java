/*
 * Parses and builds framed channel messages. parse reads the type token after the length field,
 * creates the matching subclass through its no-arg constructor and calls parseBody on it. Every
 * subclass parseBody first calls the base version, which sets channelType, id and extra and leaves
 * the shared reader positioned at the body; the subclass then reads its own fields from that
 * reader. encode runs the other way: the base writes token, id and extra, and subclasses append
 * their body in the same order their parseBody reads it. If instantiation or parseBody throws,
 * parse logs the frame and returns an UnknownChannel.
 */
package com.raltelio.screenrecorder.ctrl;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import util.HexUtils;

/**
 * Channel frames have the same header shape as LegacyMessage (length, token, id, extra). Tokens
 * are byte-reversed, and ids share a per-process high half.
 */
public class ChannelMessage
{
	/**
	 * Each constant ties a four-character ASCII tag to the subclass that parse instantiates for
	 * it.
	 */
	public enum ChannelType
	{
		TYPE_UNKNOWN("????", UnknownChannel.class),
		TYPE_SYNC("SYNC", SyncChannel.class),
		TYPE_LIVE("LIVE", LiveChannel.class),
		TYPE_LOG("LOG_", LogChannel.class),
		TYPE_TCP("TCP_", TcpChannel.class),
		TYPE_MIRROR("MIRR", MirrorChannel.class),
		TYPE_TOUCH("ADB_", TouchChannel.class), 
		TYPE_APP("APP_", AppChannel.class),
		TYPE_FILE("FILE", FileChannel.class), 
		TYPE_FACTORY("FACT", FactoryChannel.class),;
		private String value;
		private Class channelClass;
		/**
		 * For "SYNC" this holds 'C','N','Y','S'; toArray returns this same array, not a copy.
		 */
		private byte[] token = new byte[4];

		ChannelType(String value, Class channelClass)
		{
			try
			{
				// Tokens are stored in reversed byte order
				byte[] buf = value.getBytes("ascii");
				token[0] = buf[3];
				token[1] = buf[2];
				token[2] = buf[1];
				token[3] = buf[0];
			}
			catch (UnsupportedEncodingException ignored)
			{
			}
			this.value = value;
			this.channelClass = channelClass;
		}

		/**
		 * Reverses the four bytes back into reading order and compares them with each tag, so wire
		 * bytes 'C','N','Y','S' give TYPE_SYNC. No match, or a buffer too short for offset+3 (the
		 * exception is logged), gives TYPE_UNKNOWN.
		 */
		public static ChannelType valueOf(byte[] buffer, int offset)
		{
			try
			{
				byte[] token = new byte[4];
				token[0] = buffer[offset + 3];
				token[1] = buffer[offset + 2];
				token[2] = buffer[offset + 1];
				token[3] = buffer[offset + 0];
				String str = new String(token, 0, 4);
				for (ChannelType type : ChannelType.values())
				{
					if (str.equals(type.value))
						return type;
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			return TYPE_UNKNOWN;
		}

		public byte[] toArray()
		{
			return token;
		}
	}

	/**
	 * count spans the whole frame from the start of the length field, as the base parseBody
	 * subtracts the length and token bytes from it.
	 */
	public static ChannelMessage parse(byte[] buffer, int offset, int count)
	{
		int typeOffset = offset + 4;
		try
		{
			ChannelType mt = ChannelType.valueOf(buffer, typeOffset);
			ChannelMessage message = (ChannelMessage) mt.channelClass.newInstance();
			message.parseBody(buffer, offset, count);
			return message;
		}
		catch (Exception e)
		{
			Logger.logInfo("parse message failure.");
			// Logs 32 bytes starting at the frame start.
			Logger.dumpBytes(buffer, offset, 32);
			Logger.logException(e);
			// This placeholder has a freshly generated id and a null channelType, since
			// UnknownChannel sets neither from the frame.
			return new UnknownChannel();
		}
	}

	public static class UnknownChannel extends ChannelMessage
	{
	}

    /**
     * Body is two skipped bytes followed by type-length-value records that fill the public fields.
     */
    public static class FactoryChannel extends ChannelMessage
    {        
        public String name;
        public String key;
        public String description;
        public short version, flags;
        
        public FactoryChannel()
        {
            channelType = ChannelType.TYPE_FACTORY;
        }

        @Override
        public void parseBody(byte[] buffer, int offset, int count)
        {
            super.parseBody(buffer, offset, count);
            try
            {
                // Skips two bytes after id and extra before the first record.
                reader.offset += 2;
                // Fields are encoded as type byte, length byte, value
                while (reader.remaining() != 0)
                {
                    // The loop ends only when no bytes remain, exactly. Types 4 and 5 read
                    // a 2-byte short whatever their length byte says. The key is kept as a hex
                    // string.
                    int type = reader.readByte(), length = reader.readByte() & 0xFF;
                    // Types other than 1 to 5 read no value bytes, so the byte after their length
                    // byte is read as the next type. The type byte is read signed, so values of
                    // 0x80 and up match no branch.
                    byte[] temp = new byte[length];
                    if (type == 1)
                    {
                        reader.readBytes(temp, 0, length);
                        // Decoded with the platform default charset; trim drops leading and
                        // trailing characters up to U+0020, such as zero padding.
                        this.name = new String(temp).trim();
                    }
                    else if (type == 2)
                    {
                        reader.readBytes(temp, 0, length);
                        this.key = HexUtils.toHexString(temp);
                    }
                    else if (type == 3)
                    {
                        reader.readBytes(temp, 0, length);
                        this.description = new String(temp).trim();
                    }
                    else if (type == 4)
                    {
                        this.version = reader.readShort();
                    }
                    else if (type == 5)
                    {
                        this.flags = reader.readShort();
                    }
                }
            }
            catch (Exception e)
            {
                // Errors are logged and not rethrown, so fields read before the failure keep their
                // values and parse still returns this object.
                Logger.logInfo("----FactoryChannel------is error....");
                Logger.logException(e);
            }
        }
    }
	
	/**
	 * Body is a four-byte length, mode, flags, then the content bytes.
	 */
	public static class FileChannel extends ChannelMessage
	{
		public static short opOpen = 1;
		public static short opInfo = 2;
		public static short opRead = 3;
		public static short opFinish = 4;
		byte[] content = null;
		short mode;
		short flags;
		FileChannel()
		{
			channelType = ChannelType.TYPE_FILE;
		}
		
		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			int length = reader.readInt();
			mode = reader.readShort();
			flags = reader.readShort();
			// The length prefix counts mode and flags as well as the content: a prefix of 10
			// leaves 6 content bytes. A negative result or one past the remaining bytes throws,
			// which parse turns into an UnknownChannel.
			length -= 2 * 2;
			if (length < 0 || length > reader.remaining())
				throw new IllegalArgumentException("invalid content length: " + length);
			content = new byte[length];
			reader.readBytes(content, 0, length);
		}
		
		@Override
		public ByteWriter encode()
		{
			ByteWriter writer = super.encode();
			// Adds 4 back, matching the subtraction in parseBody; content must be set, because the
			// no-arg constructor leaves it null.
			writer.writeInt(content.length + 4);
			writer.writeShort(mode);
			writer.writeShort(flags);
			writer.writeAll(content);
			return writer;
		}
		
		FileChannel(short mode, short flags, byte[] content)
		{
			channelType = ChannelType.TYPE_FILE;
			this.content = content;
			this.mode = mode;
			this.flags = flags;
		}
	}
	
	public static class AppChannel extends ChannelMessage
	{
		byte[] payload = null;
		AppChannel()
		{
			channelType = ChannelType.TYPE_APP;
		}
		
		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// Unlike FileChannel, the length prefix counts only the payload bytes.
			int length = reader.readInt();
			if (length < 0 || length > reader.remaining())
				throw new IllegalArgumentException("invalid payload length: " + length);
			payload = new byte[length];
			reader.readBytes(payload, 0, length);
		}
		
		@Override
		public ByteWriter encode()
		{
			ByteWriter writer = super.encode();
			writer.writeInt(payload.length);
			writer.writeAll(payload);
			return writer;
		}
		
		AppChannel(byte[] payload)
		{
			channelType = ChannelType.TYPE_APP;
			this.payload = payload;
		}
		
	}
	
	public static class TouchChannel extends ChannelMessage
	{
		public short touchX;
		public short touchY;
		public byte action;
		public boolean pressed;
		
		/**
		 * channelType stays null here until parseBody sets it from the frame.
		 */
		public TouchChannel()
		{
			
		}
		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// A four-byte field is read and not kept.
			reader.readInt();
			touchX = reader.readShort();
			touchY = reader.readShort();
			// The low seven bits are the action and the top bit the press flag. Example: 0x83
			// reads as -125, giving action 3, and the arithmetic shift yields -1, whose low bit
			// sets pressed to true; 0x03 gives action 3 with pressed false.
			int tt = reader.readByte();
			action = (byte) (tt & 0x7F);
			pressed = (((byte) (tt >> 7)) & 0x01) == 0x01;
		}
	}

	public static class MirrorChannel extends ChannelMessage
	{
		public MirrorData mirrorData = null;

		MirrorChannel()
		{
			channelType = ChannelType.TYPE_MIRROR;
		}

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// reader.offset is used as an index into buffer. The nested message starts right
			// after id and extra and spans the rest of the frame.
			mirrorData = MirrorData.parse(buffer, reader.offset, reader.remaining());
		}

		@Override
		public ByteWriter encode()
		{
			ByteWriter writer = super.encode();
			// The nested message follows id and extra directly with no length prefix of its own,
			// so mirrorData must be set.
			mirrorData.writeTo(writer);
			return writer;
		}

		MirrorChannel(MirrorData mirrorData)
		{
			this();
			this.mirrorData = mirrorData;
		}
	}

	public static class LogChannel extends ChannelMessage
	{
		byte[] logData = null;

		LogChannel()
		{
			channelType = ChannelType.TYPE_LOG;
		}

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// Same length-prefixed body as AppChannel; there is no encode, so only the header
			// would be written.
			int length = reader.readInt();
			if (length < 0 || length > reader.remaining())
				throw new IllegalArgumentException("invalid log length: " + length);
			logData = new byte[length];
			reader.readBytes(logData, 0, length);
		}
	}

	public static class TcpChannel extends ChannelMessage
	{
		byte flag;
		public int sourcePort;
		public int targetPort;
		byte[] payload = null;

		public TcpChannel()
		{
			channelType = ChannelType.TYPE_TCP;
		}

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// One flag byte and three unused bytes, which encode writes back as zeros.
			flag = reader.readByte();
			reader.readByte();
			reader.readByte();
			reader.readByte();
			sourcePort = reader.readInt();
			targetPort = reader.readInt();
			int length = reader.readInt();
			// A length of zero or below leaves payload null.
			if (length > 0)
			{
				if (length > reader.remaining())
					throw new IllegalArgumentException("invalid payload length: " + length);
				payload = new byte[length];
				reader.readBytes(payload, 0, length);
			}
		}

		@Override
		public ByteWriter encode()
		{
			ByteWriter writer = super.encode();
			writer.writeByte(flag);
			writer.writeByte((byte) 0);
			writer.writeByte((byte) 0);
			writer.writeByte((byte) 0);
			writer.writeInt(sourcePort);
			writer.writeInt(targetPort);
			// A null payload is written as length 0, which parseBody reads back as a null payload.
			if (payload != null)
			{
				writer.writeInt(payload.length);
				writer.writeBytes(payload, 0, payload.length);
			}
			else
			{
				writer.writeInt(0);
			}
			return writer;
		}

		public TcpChannel(byte flag, int sourcePort, int targetPort, byte[] buffer, int offset, int count)
		{
			this.flag = flag;
			channelType = ChannelType.TYPE_TCP;
			// Payload is never null after this constructor: with a null buffer and count 5 it is
			// five zero bytes, and a negative count throws NegativeArraySizeException.
			payload = new byte[count];
			this.sourcePort = sourcePort;
			this.targetPort = targetPort;
			if (buffer != null && count > 0)
			{
				payload = new byte[count];
				System.arraycopy(buffer, offset, payload, 0, count);
			}
		}
	}

	public static class LiveChannel extends ChannelMessage
	{
		/**
		 * Drawn once per class load, so each new LiveChannel in this process starts with the same
		 * state.
		 */
		private static int nonce = new Random().nextInt();

		int state;

		public LiveChannel()
		{
			channelType = ChannelType.TYPE_LIVE;
			state = LiveChannel.nonce;
		}

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// Only one byte is read and sign-extended into the int, while encode writes state as
			// four bytes.
			state = reader.readByte();
		}

		@Override
		public ByteWriter encode()
		{
			ByteWriter writer = super.encode();
			writer.writeInt(state);
			return writer;
		}

		/**
		 * offset must point at the token itself, not the frame start; unknown tokens also count as
		 * other.
		 */
		public static boolean isOtherChannel(byte[] buffer, int offset)
		{
			ChannelType type = ChannelType.valueOf(buffer, offset);
			return type != ChannelType.TYPE_LIVE;
		}
	}

	public static class SyncChannel extends ChannelMessage
	{
		public short protocol = 2;  // channel protocol version
		public short sdkVersion = 0;    // sdk version
		public short appVersion = 0;    // app version
		public short deviceCode;
		public short reserved = 0;

		public SyncChannel()
		{
			channelType = ChannelType.TYPE_SYNC;
		}

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// Read order differs from field declaration order: protocol, deviceCode, sdkVersion,
			// appVersion, then one reserved byte.
			protocol = reader.readShort();
			deviceCode = reader.readShort();
			sdkVersion = reader.readShort();
			appVersion = reader.readShort();
			reserved = (short) reader.readByte();
		}

		@Override
		public ByteWriter encode()
		{
			ByteWriter writer = super.encode();
			writer.writeShort(protocol);
			writer.writeShort(deviceCode);
			writer.writeShort(sdkVersion);
			writer.writeShort(appVersion);
			// Four zero bytes go where parseBody reads a single reserved byte.
			writer.writeInt(0);
			return writer;
		}

		/**
		 * protocol keeps its default of 2.
		 */
		public SyncChannel(short deviceCode, short appVersion, short sdkVersion)
		{
			reserved = 0;
			this.appVersion = appVersion;
			this.sdkVersion = sdkVersion;
			this.deviceCode = deviceCode;
			channelType = ChannelType.TYPE_SYNC;
		}

		public static boolean isSyncHeader(byte[] buffer, int offset, int count)
		{
			// The first body short sits 16 bytes past the frame start (length, token, id and extra
			// take 4 bytes each); bytes 02 00 there give protocol 2 and true. count is not used.
			int protocol = ByteUtils.readShort(buffer, offset + 16);
			return protocol >= 2;
		}
	}

	// Random high 16 bits shared by every channel id of this process
	public static int sessionMask = new Random().nextInt() & 0xffff0000;
	public int id;
	/**
	 * Null until parseBody runs; subclasses continue reading from the position the base leaves
	 * after id and extra.
	 */
	protected ByteReader reader = null;
	public ChannelType channelType;
	public int extra;
	// Header layout: length, type token, id, extra

	public void parseBody(byte[] buffer, int offset, int count)
	{
		offset += 4; // skip the length field
		// Overwrites whatever channelType the subclass constructor set, using the token from the
		// frame.
		channelType = ChannelType.valueOf(buffer, offset);
		offset += 4;
		// The reader covers the frame minus the length field and token: count 16 leaves 8 bytes,
		// just id and extra.
		reader = new ByteReader(buffer, offset, count - 8);
		id = reader.readInt();
		extra = reader.readInt();
	}

	public ChannelMessage()
	{
		// Example: a sessionMask of 0x3A5B0000 and a random low half of 0x1234 give id 0x3A5B1234.
		this.id = (new Random().nextInt() & 0xffff) | sessionMask;
	}

	public ByteWriter encode()
	{
		ByteWriter writer = new ByteWriter();
		// Output starts with the token; the length field that parseBody expects in front of it is
		// not written here.
		writer.writeAll(channelType.toArray());
		writer.writeInt(id);
		writer.writeInt(extra);
		return writer;
	}
}
