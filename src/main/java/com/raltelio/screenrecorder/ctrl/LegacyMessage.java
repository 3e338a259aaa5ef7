/*
 * Encodes and decodes the legacy framed messages. MessageType maps each four-character token to a
 * LegacyMessage subclass. parse reads the token after the length field and creates that subclass
 * reflectively; its parseBody reads the header through a ByteReader and then reads its own body
 * from the same reader. encode writes the token, requestId and extra, and subclasses with outgoing
 * bodies append to that writer after super.encode. StreamDataMessage builds its whole frame
 * itself, writing the payload after a 32-byte header into a pooled or a fresh array.
 */
package com.raltelio.screenrecorder.ctrl;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Random;

/**
 * Wire message with a header of a 4-byte length, a 4-byte type token, requestId and extra. Each
 * subclass adds its own body after that header.
 */
public class LegacyMessage
{
	/**
	 * The order of the constants matters only to valueOf, which returns the first type whose value
	 * matches.
	 */
	public enum MessageType
	{
		TYPE_UNKNOWN("????", UnknownMessage.class),
		TYPE_SYNC("SYNC", SyncMessage.class),
		TYPE_REPLY("RPLY", ReplyMessage.class),
		TYPE_START_MIRROR("STAR", StartMirrorMessage.class),
		TYPE_STOP_MIRROR("STOP", StopMirrorMessage.class),
		TYPE_STREAM_DATA("SDAT", StreamDataMessage.class),
		TYPE_TEST("TEST", TestMessage.class),
		TYPE_VIDEO_INFO("VIFO", VideoInfoMessage.class),
		TYPE_UPGRADE("UGRD", UpgradeMessage.class),
		TYPE_UPGRADE_PATCH("UGRP", UpgradePatchMessage.class),
        TYPE_REQ_DEVICEINFO("QINF", ReqDeviceInfoMessage.class),
        TYPE_RET_DEVICEINFO("TINF", RetDeviceInfoMessage.class), 
        TYPE_SET_ROTATION("SROT", SetRotationMessage.class),
        TYPE_SET_ENABLE_AOA("EAOA", SetEnableAoaMessage.class),
		TYPE_TCP_FORWARD("TCPF", TcpForwardMessage.class), 
		TYPE_MOBILE_SCREEN_SIZE("MBSS", MobileScreenSizeMessage.class);
		private String value;
		private Class messageClass;
		private byte[] token = new byte[4];

		/**
		 * Each value must be exactly four ASCII characters. A shorter one makes the copy throw
		 * during class initialization, which the catch does not cover. A longer one is cut to four
		 * bytes in token while valueOf compares the whole string, so it never matches.
		 */
		MessageType(String value, Class messageClass)
		{
			try
			{
				// Tokens keep the string's byte order, unlike ChannelType, which stores them
				// reversed.
				System.arraycopy(value.getBytes("ascii"), 0, token, 0, 4);
			}
			catch (UnsupportedEncodingException ignored)
			{

			}
			this.value = value;
			this.messageClass = messageClass;
		}

		/**
		 * offset must point at the token itself, not at the start of the frame; parse and
		 * isSyncPacket add 4 to skip the length field.
		 */
		public static MessageType valueOf(byte[] buffer, int offset)
		{
			try
			{
				// Decodes with the platform default charset. A buffer too short to read throws, is
				// logged and yields TYPE_UNKNOWN, as does any token that matches no type.
				String str = new String(buffer, offset, 4);
				for (MessageType type : MessageType.values())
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
			// The same array for every message of this type, not a copy, so callers must not
			// modify it.
			return token;
		}
	}

	/**
	 * The type token sits right after the length field. The subclass is built through its
	 * no-argument constructor. Types without one, such as StreamDataMessage and
	 * SetRotationMessage, come back as an UnknownMessage, and so does any parse error.
	 */
	public static LegacyMessage parse(byte[] buffer, int offset, int count)
	{
		int typeOffset = offset + 4;
		try
		{
			MessageType mt = MessageType.valueOf(buffer, typeOffset);
			// newInstance needs an accessible no-argument constructor. The instance starts with a
			// random requestId and, for most types, a null type, until parseBody sets both.
			LegacyMessage message = (LegacyMessage) mt.messageClass.newInstance();
			// The whole frame is passed, length field included, because parseBody skips the length
			// and the token itself.
			message.parseBody(buffer, offset, count);
			return message;
		}
		catch (Exception e)
		{
			Logger.logInfo("parse message failure.");
			Logger.dumpBytes(buffer, offset, 32);
			Logger.logException(e);
			return new UnknownMessage();
		}
	}

	public static class UnknownMessage extends LegacyMessage
	{
	}

	public static class SyncMessage extends LegacyMessage
	{
		public short versionCode;
		public short deviceCode;
		public short flags;

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// Three shorts read right after requestId and extra; together they use up the reader
			// of a 22-byte frame.
			versionCode = reader.readShort();
			deviceCode = reader.readShort();
			flags = reader.readShort();
		}

		public static boolean isSyncPacket(byte[] buffer, int offset, int count)
		{
			boolean result = false;
			// 22 = 4 length + 4 token + 4 requestId + 4 extra + three 2-byte shorts. Any other
			// count is not a sync packet.
			if (count == 22 + 0)
			{
				int offset2 = offset + 0 + 4;
				try
				{
					LegacyMessage.MessageType type = LegacyMessage.MessageType.valueOf(buffer, offset2);
					if (type == LegacyMessage.MessageType.TYPE_SYNC)
						result = true;
				}
				catch (Exception ignored)
				{

				}
			}
			return result;
		}
	}

	public static class ReplyMessage extends LegacyMessage
	{
		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
		}
	}

	public static class StartMirrorMessage extends LegacyMessage
	{
		/**
		 * Read in the order mirrorMode, screenWidth, screenHeight, each a 4-byte int right after
		 * extra.
		 */
		int mirrorMode;
		int screenWidth;
		int screenHeight;
		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			mirrorMode = reader.readInt();
			screenWidth = reader.readInt();
			screenHeight = reader.readInt();
		}
	}

	public static class StopMirrorMessage extends LegacyMessage
	{
	}

	public static class StreamDataMessage extends LegacyMessage
	{
		/**
		 * Holds the complete frame, header first. Only the first size bytes are meaningful, since
		 * a pooled array is at least 1 MiB.
		 */
		byte[] buffer = null;
		int size = 0;
		int videoWidth;
		int videoHeight;
		int frameRate;

		/**
		 * Shared buffers of at least 1 MiB, created lazily when the pool is empty and guarded by the
		 * pool's own monitor.
		 */
		private static LinkedList<byte[]> bufferPool = new LinkedList<byte[]>();
		public StreamDataMessage(ByteBuffer buf, int videoWidth, int videoHeight, int frameRate)
		{
			type = MessageType.TYPE_STREAM_DATA;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			this.frameRate = frameRate;
			fillBuffer(buf);
		}

		private ByteWriter encodeHeader(int length)
		{
			// super.encode supplies the token, requestId and extra. Of the four ints added here,
			// the last one, length, is the payload length that fillBuffer overwrites in place.
			ByteWriter writer = super.encode();
			writer.writeInt(videoWidth);
			writer.writeInt(videoHeight);
			writer.writeInt(frameRate);
			writer.writeInt(length);
			return writer;
		}

		private void fillBuffer(ByteBuffer buf)
		{
			int dataLen = buf.remaining();
			byte[] buffer;
			synchronized (bufferPool)
			{
				if (bufferPool.size() == 0)
				{
					// A payload larger than 1 MiB minus 32 bytes gets an array of exactly its size
					// plus 32; for example, 2,000,000 bytes gives 2,000,032.
					buffer = new byte[Math.max(dataLen + 32, 1024*1024)];
					// The 32-byte header is written only when the buffer is created. Later only
					// the two length fields are rewritten, so the other header bytes keep the
					// values of the message that created the buffer.
					byte[] header = encodeHeader(0).toBytes();
					System.arraycopy(header, 0, buffer, 0, 32);
					bufferPool.add(buffer);
				}
				synchronized (bufferPool)
				{
					buffer = bufferPool.remove();
					this.buffer = buffer;
				}
			}

			// Patch the payload length and the total length into the prebuilt header
			this.size = dataLen + 32;
			// Little-endian: the payload length goes at 28..31 and the total at 0..3. For example,
			// a 1000-byte payload writes 1000 at offset 28 and 1032 at offset 0.
			buffer[28 + 0] = (byte) (dataLen & 0xff);
			buffer[28 + 1] = (byte) ((dataLen >> 8) & 0xff);
			buffer[28 + 2] = (byte) ((dataLen >> 16) & 0xff);
			buffer[28 + 3] = (byte) ((dataLen >> 24) & 0xff);
			buffer[0] = (byte) (size & 0xff);
			buffer[1] = (byte) ((size >> 8) & 0xff);
			buffer[2] = (byte) ((size >> 16) & 0xff);
			buffer[3] = (byte) ((size >> 24) & 0xff);
			// This consumes buf.
			buf.get(buffer, 32, buf.remaining());
		}

		/**
		 * Unlike the ByteBuffer constructor, builds a fresh array holding exactly the header and
		 * length payload bytes, so size equals the array length.
		 */
		public StreamDataMessage(byte[] data, int offset, int length, int videoWidth, int videoHeight, int frameRate)
		{
			type = MessageType.TYPE_STREAM_DATA;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			this.frameRate = frameRate;
			ByteWriter writer = encodeHeader(length);
			writer.writeBytes(data, offset, length);
			buffer = writer.toBytes();
			size = writer.size();
		}

		byte[] getBuffer()
		{
			return buffer;
		}

		/**
		 * The number of valid bytes in getBuffer's array, header included.
		 */
		int getSize()
		{
			return size;
		}
	}

	public static class VideoInfoMessage extends LegacyMessage
	{
	}

	public static class UpgradeMessage extends LegacyMessage
	{
	}

	public static class UpgradePatchMessage extends LegacyMessage
	{
	}

	public static class TestMessage extends LegacyMessage
	{
		int count;
		byte[] payload = null;

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			// This is the message's own count field, read from the body; it is not the frame byte
			// count passed in as count.
			this.count = reader.readInt();
			int length = reader.readInt();
			// Rejects a negative length, or one past the end of the data, before allocating.
			if (length < 0 || length > reader.remaining())
				throw new IllegalArgumentException("invalid payload length: " + length);
			payload = new byte[length];
			reader.readBytes(payload, 0, length);
		}
	}
	
	public static class RetDeviceInfoMessage extends LegacyMessage
	{
		public String deviceName;
		public String firmwareVersion;
		public String serialNumber;
		public String model;
		public int version;
		public boolean enabled = false;
		
		public RetDeviceInfoMessage () 
		{
		}

		/**
		 * Body after the header: a 4-byte version, fixed-width text of 16, 20, 32 and 32 bytes,
		 * then one flag byte, 105 bytes in all. Text uses the platform charset, and trim() strips
		 * NUL padding as well as spaces.
		 */
		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			version = reader.readInt();
			
			byte[] temp = new byte[16];
			reader.readBytes(temp, 0, 16);
			deviceName = new String(temp).trim();
			
			temp = new byte[20];
			reader.readBytes(temp, 0 , 20);
			firmwareVersion =  new String(temp).trim();
			
			temp = new byte[32];
			reader.readBytes(temp, 0 , 32);
			serialNumber =  new String(temp).trim();
			
			temp = new byte[32];
			reader.readBytes(temp, 0 , 32);
			model =  new String(temp).trim();
			
			int value = reader.readByte();
			// Only the exact value 1 enables. Any other byte leaves enabled false.
			if(value == 1) 
			{
				enabled = true;
			}
		}
	}
	
	public static class ReqDeviceInfoMessage extends LegacyMessage
	{
		public ReqDeviceInfoMessage () 
		{
			type = MessageType.TYPE_REQ_DEVICEINFO;
		}
	}
	
	public static class SetRotationMessage extends LegacyMessage
	{
		public int rotation;
		
		public SetRotationMessage(int rotation) 
		{
			// Built for sending: encode appends the rotation as one 4-byte int after extra.
			this.rotation = rotation;
			type = MessageType.TYPE_SET_ROTATION;
		}
		
		@Override
		public ByteWriter encode() 
		{
			ByteWriter writer = super.encode();
			writer.writeInt(rotation);
			return writer;
		}
	}
	
	public static class SetEnableAoaMessage extends LegacyMessage
	{
		public SetEnableAoaMessage () 
		{
		}
	}
	
	public static class TcpForwardMessage extends LegacyMessage
	{
		byte flag;
		public int sourcePort;
		public int targetPort;
		
		byte[] data = null;
		
		/**
		 * Leaves type null. parseBody fills it in from the wire, and after that encode also works.
		 */
		public TcpForwardMessage() 
		{
			
		}

		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			super.parseBody(buffer, offset, count);
			flag = reader.readByte();
			sourcePort = reader.readInt();
			targetPort = reader.readInt();
			// The body order is flag byte, source port, target port, length and data, the same
			// order encode uses; a 3-byte payload makes a 16-byte body after extra.
			int length = reader.readInt();
			if (length < 0 || length > reader.remaining())
				throw new IllegalArgumentException("invalid payload length: " + length);
			data = new byte[length];
			reader.readBytes(data, 0, length);
		}
		
		@Override
		public ByteWriter encode()
		{
			ByteWriter writer = super.encode();
			writer.writeByte(flag);
			writer.writeInt(sourcePort);
			writer.writeInt(targetPort);
			// A null data is sent as length 0 with no bytes, which parseBody reads back as an
			// empty array.
			if(data != null)
			{
				writer.writeInt(data.length);
				writer.writeBytes(data, 0, data.length);
			}
			else 
			{
				writer.writeInt(0);
			}
			return writer;
		}
		
		public TcpForwardMessage(byte flag, int sourcePort, int targetPort, byte[] buffer, int offset, int count) 
		{
			this.flag = flag;
			type = MessageType.TYPE_TCP_FORWARD;
			// Allocated before the copy, so data is never null here. With a null buffer or a count
			// of 0 it holds count zero bytes. A negative count throws NegativeArraySizeException.
			data = new byte[count];
			this.sourcePort = sourcePort;
			this.targetPort = targetPort;
			if (buffer != null && count > 0)
			{
				data = new byte[count];
				System.arraycopy(buffer, offset, data, 0, count);
			}
		}
	}
	
	public static class MobileScreenSizeMessage extends LegacyMessage
	{
		@Override
		public void parseBody(byte[] buffer, int offset, int count)
		{
			// Always throws, so parse() turns this type into an UnknownMessage.
			throw new RuntimeException("not parse here.");
		}
	}

	public int requestId;
	/**
	 * Null until parseBody runs. Subclasses must call super.parseBody first, so that the reader
	 * exists and is already past requestId and extra.
	 */
	protected ByteReader reader = null;
	public MessageType type;
	/**
	 * Carried in the header after requestId: parseBody reads it and encode writes it, and nothing
	 * in this class interprets it.
	 */
	public int extra;
	// Header layout: length, type token, requestId, extra

	public void parseBody(byte[] buffer, int offset, int count)
	{
		offset += 4; // skip the length field
		// The type is read again from the buffer, so it reflects the wire even when the
		// no-argument constructor left it null.
		type = MessageType.valueOf(buffer, offset);
		offset += 4;
		// count - 8 covers the bytes after the length and the token. For a 22-byte sync frame the
		// reader gets 14 bytes: 4 for requestId, 4 for extra and 6 for the body.
		reader = new ByteReader(buffer, offset, count - 8);
		requestId = reader.readInt();
		extra = reader.readInt();
	}

	public LegacyMessage()
	{
		// Every message gets a fresh random requestId until parseBody overwrites it.
		requestId = new Random().nextInt();
	}

	public ByteWriter encode()
	{
		ByteWriter writer = new ByteWriter();
		// type must be set first. A subclass built through a constructor that leaves it null
		// throws NullPointerException here.
		writer.writeAll(type.toArray());
		writer.writeInt(requestId);
		writer.writeInt(extra);
		return writer;
	}
}
