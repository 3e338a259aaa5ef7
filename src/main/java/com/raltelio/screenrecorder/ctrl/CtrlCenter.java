/*
 * Bridges a connected host and the device screen: bytes from the host enter through onReceive, are
 * parsed into message objects and queued, and this thread's run loop handles each queued message
 * in order. Channel messages drive a sync handshake, a mirror start that launches a
 * RecorderThread, touch injection through an adb connection, pulling upgrade files in chunks, and
 * forwarding app data to DeviceSyncManager. RecorderThread encodes the projected screen as AVC
 * video and writes each frame back through the same output sink. Callers use getInstance, then
 * init once, then post registerIo, registerProjection and listener registrations; all of these run
 * on the controller thread.
 */
package com.raltelio.screenrecorder.ctrl;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;
import android.view.Surface;

import adb.AdbConnection;
import adb.AdbFactory;

import com.raltelio.screenrecorder.ble.BleController;
import com.raltelio.screenrecorder.ble.BluetoothAudioController;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.AppChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.FactoryChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.FileChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.LiveChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.LogChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.MirrorChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.SyncChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.TcpChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.TouchChannel;
import com.raltelio.screenrecorder.ctrl.LegacyMessage.SetRotationMessage;
import com.raltelio.screenrecorder.ctrl.LegacyMessage.RetDeviceInfoMessage;
import com.raltelio.screenrecorder.ctrl.LegacyMessage.StreamDataMessage;
import com.raltelio.screenrecorder.ctrl.LegacyMessage.SyncMessage;
import com.raltelio.screenrecorder.ctrl.MirrorData.StartMirrorAckMessage;
import com.raltelio.screenrecorder.ctrl.MirrorData.StartMirrorMessage;
import com.raltelio.screenrecorder.ctrl.MirrorData.VideoDataMessage;
import com.raltelio.screenrecorder.service.ScreenRecordService;
import com.raltelio.screenrecorder.util.DeviceInfo;
import com.raltelio.screenrecorder.util.FilePaths;
import com.raltelio.screenrecorder.util.ScreenUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import device.message.DeviceSyncManager;

/**
 * Process-wide controller thread; registration and protocol state are changed only by the handlers
 * run from the message queue, while the encoder thread and timer threads write output through the
 * synchronized send methods.
 */
public class CtrlCenter extends Thread {

    /**
     * Created lazily by getInstance and cleared by shutdown, so a later getInstance builds a fresh
     * controller that needs init again.
     */
    private static CtrlCenter instance = null;
    /**
     * Created once by startWorkers with this controller passed in, and shut down by shutdown.
     */
    private ServerThread heartbeatThread;
    private Context context;

    /**
     * Built on the first touch message and dropped by closeAdb, together with adbConnection.
     */
    private AdbFactory adbFactory;
    private AdbConnection adbConnection;
    private ProgressListener progressListener;
    /**
     * Reset to zero each time a mirror ack starts a new recorder.
     */
    private int ackCounter;
    /**
     * Destination for every outgoing byte; null while no IO is registered, and each send path
     * checks it and drops or logs the data when it is null.
     */
    private DataSink outputSink;
    private LinkedList<IoStateListener> ioStateListeners;
    private LinkedList<RecorderStateListener> recorderStateListeners;
    /**
     * The encoder's csd-0 and csd-1 bytes joined together; cleared at the start of each encoding
     * session, and frames are not sent until it is set again.
     */
    private byte[] codecConfig;
    /**
     * Set true only once a mirror ack has been handled and cleared by unregistering IO;
     * RecorderThread.run throws if it is still false, so it must be set before a recorder starts.
     */
    private volatile boolean ioReady;
    private RecorderThread recorderThread;
    /**
     * Points at one of the shared enum constants, whose width and height are swapped in place to
     * match orientation, so the change stays on the constant for later sessions.
     */
    private VideoQuality videoQuality;
    private MediaProjection mediaProjection;
    /**
     * On API 34 and above this display is kept across recorder sessions and only resized; below
     * that, each session creates and releases its own.
     */
    private VirtualDisplay virtualDisplay;
    /**
     * Filled by updateScreenSize; despite the names, the width field always gets the larger screen
     * dimension.
     */
    private int verticalScreenWidth;
    private int verticalScreenHeight;
    /**
     * Last mirror ack from the host, kept so startSwitchScreen can rebuild the same video size
     * after a rotation.
     */
    private StartMirrorAckMessage syncData;
    private ProjectionRequester projectionRequester;
    private LifecycleListener lifecycleListener;
    private ConnectionType connectionType;
    /**
     * Created by startWorkers and receives every TcpChannel packet; for AOA links its output is
     * routed to outputSink.
     */
    private TcpProxy tcpProxy;
    private RetDeviceInfoMessage protocolHandler;

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * -1 until onReceive sees the first recognised packet, then 1 for legacy framing or 2 for
     * channel framing; reset to -1 when IO is unregistered so the next link detects it again.
     */
    private int protocolVersion;
    /**
     * Every registration and state change is posted here, so the handlers run one at a time on
     * this thread and do not need locks between them.
     */
    private LinkedBlockingQueue<Message> messageQueue;
    private StateListener stateListener;

    public StopListener getStopListener() {
        return stopListener;
    }

    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    private StopListener stopListener;
    private int platformCode;
    private Timer mirrorTimeoutTimer;
    private Timer usbTimeoutTimer;
    /**
     * Starts at -1 so the first rotation poll always differs and is reported; it is also stamped
     * onto every protocol 2 video frame.
     */
    private int lastOrientation;
    public BleController bleScanner;
    public BluetoothAudioController bleClient;
    /**
     * Volatile because interrupt sets it from other threads; it ends both the run loop and the
     * orientation worker.
     */
    private volatile boolean stopRequested;
    private boolean synced;
    private volatile boolean streamingActive;
    /**
     * True when the host's sync announced a protocol above 2; it caps the encoder's
     * max-fps-to-encoder at the configured frame rate instead of 50.
     */
    private boolean lowLatency;
    /**
     * Percent of a file transfer: 10 after open, 20 after info, 20 to 90 during reads, and 100 at
     * finish.
     */
    private int fileTransferProgress;
    private boolean landscape;
    private int frameCounter;
    /**
     * Time the current sink was registered, in milliseconds, used to measure the session when IO
     * is unregistered.
     */
    private long ioStartTime;
    private static final String TAG = CtrlCenter.class.getSimpleName();
    private TextListener textListener;

    /**
     * Private so getInstance is the only way to get a controller; platformCode is assigned last
     * and replaces the 0 set a few lines above.
     */
    private CtrlCenter() {
        this.ackCounter = 0;
        this.outputSink = null;
        this.ioStateListeners = new LinkedList<IoStateListener>();
        this.recorderStateListeners = new LinkedList<RecorderStateListener>();
        this.heartbeatThread = null;
        this.codecConfig = null;
        this.ioReady = false;
        this.recorderThread = null;
        this.mediaProjection = null;
        this.videoQuality = null;
        this.tcpProxy = null;
        this.protocolHandler = null;
        this.protocolVersion = -1;
        this.messageQueue = new LinkedBlockingQueue<Message>();
        this.platformCode = 0;
        this.lastOrientation = -1;
        this.stopRequested = false;
        this.synced = false;
        this.streamingActive = false;
        this.lowLatency = false;
        this.fileTransferProgress = 0;
        this.landscape = false;
        this.frameCounter = 0;
        this.ioStartTime = 0L;
        this.textListener = null;
        this.platformCode = ScreenUtil.getVersionCode();
    }

    /**
     * Builds the singleton on the first call without starting it; init must then be called to
     * start the workers and the message loop.
     */
    public static CtrlCenter getInstance() {
        if (CtrlCenter.instance == null) {
            CtrlCenter.instance = new CtrlCenter();
        }
        return CtrlCenter.instance;
    }

    /**
     * Runs on the controller thread for each parsed channel message and branches on its concrete
     * subtype; replies go straight to the output sink.
     */
    private void dispatchMessage(final ChannelMessage message) {
        if (message instanceof SyncChannel) {
            final SyncChannel sync = (SyncChannel) message;
            // Only the host's announced protocol picks lowLatency; the reply below always
            // announces protocol 2 whatever the host sent.
            if (sync.protocol > 2) {
                this.lowLatency = true;
            } else {
                this.lowLatency = false;
            }
            this.synced = true;
            this.logHandshake(sync);
            // The reply echoes the host's id in extra, so the host can match it, and
            // protocolVersion is pinned to 2 before the reply is written.
            final SyncChannel reply = new SyncChannel((short) 0, (short) 1, (short) 1);
            reply.protocol = 2;
            reply.extra = sync.id;
            final ByteWriter writer = reply.encode();
            Logger.logInfo("reply sync magic: 0x" + Integer.toHexString(reply.id));
            this.protocolVersion = 2;
            this.writeBytes(writer.toBytes(), 0, writer.size());
            // The USB sync info is sent only after the sync reply has been written, so the host
            // sees the handshake answer first.
            DeviceSyncManager.getInstance().sendUsbSyncInfo();
        } else if (message instanceof MirrorChannel) {
            this.handleMirrorChannel((MirrorChannel) message);
        } else if (message instanceof TcpChannel) {
            final TcpChannel pkg = (TcpChannel) message;
            // A null proxy means startWorkers has not run yet; the packet is then dropped and only
            // logged.
            if (this.tcpProxy != null) {
                this.tcpProxy.dispatch(pkg);
            } else {
                Logger.logInfo("FIXME!!! tcp proxy is null");
            }
        } else if (message instanceof LiveChannel) {
            // The keep-alive is answered by echoing the incoming id in the extra field of a new
            // LiveChannel.
            final int extra = message.id;
            final LiveChannel lc = new LiveChannel();
            lc.extra = extra;
            this.sendPacket(lc.encode());
        } else if (message instanceof LogChannel) {
            if (this.textListener != null) {
                final LogChannel log = (LogChannel) message;
                try {
                    // Bytes are decoded with the platform default charset; a failure in decoding
                    // or in the listener is logged and does not stop the loop.
                    final String text = new String(log.logData, 0, log.logData.length);
                    this.textListener.onMessage(text);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } else if (message instanceof TouchChannel) {
            final TouchChannel touch = (TouchChannel) message;

            // The adb connection is made on the first touch, reusing the factory if one exists; if
            // connecting returns null, this touch is dropped and the next touch tries again.
            if (adbConnection == null) {
                Logger.logInfo("connect to adb channel");
                if (adbFactory == null) {
                    adbFactory = new AdbFactory();
                }
                adbConnection = adbFactory.connect();

            }
            final AdbConnection conn = adbConnection;
            if (conn != null) {
                int err = 0;
                // The action is sent as its decimal text, for example action 1 becomes "1".
                err = conn.sendTouch(touch.action + "", touch.touchX, touch.touchY, touch.pressed);
                if (err != 0) {
                    Logger.logInfo("sendTouch error :" + err);
                    // Only error -2 leads to a reconnect and one retry whose result is ignored;
                    // any other non-zero code is just logged.
                    if (err == -2) {
                        Logger.logInfo("reconnecting :" + err);
                        adbConnection = adbFactory.connect();
                        if (adbConnection != null) {
                            adbConnection.sendTouch(touch.action + "", touch.touchX, touch.touchY, touch.pressed);
                        }
                    }
                }
            } else {
                Logger.logInfo("connect failed");
            }

        } else if (message instanceof AppChannel) {
            // The payload goes to DeviceSyncManager tagged "msg_usb", the same path used for data
            // from other links.
            byte[] data = ((AppChannel) message).payload;
            DeviceSyncManager.getInstance().processData(data, "msg_usb");
        } else if (message instanceof FileChannel) {
            // The host pulls a file in steps: open, info, any number of reads, then finish; every
            // reply repeats the request's mode and flag so the host can pair it.
            FileChannel ins = (FileChannel) message;
            final short mode = ins.mode;
            final short openFlag = ins.flags;
            final byte[] content = ins.content;
            Logger.logInfo("FILEChannel    type==" + openFlag);
            if (openFlag == FileChannel.opOpen) {
                // The whole file is read into memory at open; a path outside the upgrade folder or
                // a read failure leaves the helper empty, so info later reports size 0.
                String url = DeviceInfo.decodeNullTerminated(content);
                Logger.logInfo("url===" + url);
                this.fileHelper = new CtrlCenter.FileHelper();
                this.fileHelper.load(url);
                this.fileTransferProgress = 10;
                Random random = new Random(System.currentTimeMillis());
                // The ID is in the range 1 to 999, from a generator seeded with the current time.
                int fileID = random.nextInt(999) + 1;
                Logger.logInfo("fileID==" + fileID);
                byte[] fileIDs = ByteUtils.intToBytes(fileID);
                ByteWriter writer = (new FileChannel(mode, openFlag, fileIDs)).encode();
                byte[] buf = writer.toBytes();
                Logger.hexDump("SUBMSG_FILE_OPEN ", buf, 0, buf.length);
                this.writeBytes(buf, 0, buf.length);
            } else if (openFlag == FileChannel.opInfo) {
                this.fileTransferProgress = 20;
                // The size comes from the file on disk through getSize, not from the bytes already
                // loaded.
                int len = this.fileHelper.getSize();
                Logger.logInfo("fileLen===" + len);
                byte[] fileRetDataTemp = ByteUtils.intToBytes(len);
                ByteWriter writer = (new FileChannel(mode, openFlag, fileRetDataTemp)).encode();
                byte[] buf = writer.toBytes();
                Logger.hexDump("SUBMSG_FILE_INFO ", buf, 0, buf.length);
                this.writeBytes(buf, 0, buf.length);
            } else if (openFlag == FileChannel.opRead) {
                // A read request carries three ints: file ID, offset and size; the ID is only
                // logged.
                ByteReader reader = new ByteReader(content, 0, content.length);
                int fileID = reader.readInt();
                int offset = reader.readInt();
                int size = reader.readInt();
                Logger.logInfo("fileID==" + fileID + "----offset==" + offset + ",  size===" + size);
                // Progress maps the offset into 20 to 90 percent: offset 5000 of a 10000-byte file
                // gives 0.5 times 70 plus 20, which is 55.
                this.fileTransferProgress = (int) (offset / (float) this.fileHelper.getSize() * 70.0f +
                        20.0f);
                byte[] fileContent = this.fileHelper.readChunk(offset, size);
                // The checksum is the plain sum of the chunk's bytes taken as unsigned: bytes 0xFF
                // and 0x01 give 255 plus 1, which is 256.
                int sum = 0;
                int chunkLen = fileContent.length;
                byte[] lenbytes = ByteUtils.intToBytes(chunkLen);
                for (int i = 0; i < chunkLen; ++i) {
                    sum += this.toUnsigned(fileContent[i]);
                }

                byte[] checkSum = ByteUtils.intToBytes(sum);
                // The reply payload is the checksum, then the chunk length, then the chunk bytes.
                byte[] fileDataWithSum = concatBytes(checkSum, lenbytes, fileContent);
                this.sendPacket((new FileChannel(mode, openFlag, fileDataWithSum)).encode());
            } else if (openFlag == FileChannel.opFinish) {
                // Finish is always answered with result 0 and marks the transfer as complete.
                this.fileTransferProgress = 100;
                Logger.logInfo("upgrade  success......");
                byte[] result = ByteUtils.intToBytes(0);
                ByteWriter writer = (new FileChannel(mode, openFlag, result)).encode();
                this.sendPacket(writer);
            }
            Logger.logInfo("sendFileProgress===" + this.fileTransferProgress);
            // Progress is reported after every file message, on a scale whose maximum is 100.
            if (this.progressListener != null) {
                this.progressListener.onProgress(this.fileTransferProgress, 100.0F);
            }
        } else if (message instanceof FactoryChannel) {
            // factory channel packets are ignored
        } else {
            Logger.logInfo("unknown channel: " + message);
        }
    }

    private CtrlCenter.FileHelper fileHelper;

    /**
     * Joins the arrays in argument order: lengths 4, 4 and 10 give an 18-byte array with the third
     * array starting at index 8.
     */
    private static byte[] concatBytes(byte[]... params) {
        int length = 0;
        for (int i = 0; i < params.length; ++i) {
            length += params[i].length;
        }
        byte[] merged = new byte[length];
        int index = 0;
        for (int j = 0; j < params.length; ++j) {
            System.arraycopy(params[j], 0, merged, index, params[j].length);
            index += params[j].length;
        }
        return merged;
    }

    /**
     * Masks off the sign extension, so byte 0xF0, which Java reads as -16, becomes 240.
     */
    public int toUnsigned(final byte b) {
        return 0xFF & b;
    }

    /**
     * The arguments are the array, offset and length exactly as queued by queueSend.
     */
    private void handleIoSend(final Message msg) {
        this.writeBytes((byte[]) msg.args[0], (Integer) msg.args[1], (Integer) msg.args[2]);
    }

    /**
     * Legacy parser results are not ChannelMessage objects, so under protocol 1 they are only
     * logged here.
     */
    private void onDeliverData(final Message msg) {
        if (msg.args[0] instanceof ChannelMessage) {
            this.dispatchMessage((ChannelMessage) msg.args[0]);
        } else {
            Logger.logInfo("no handler for protocol 1 message: " + msg.args[0]);
        }
    }

    /**
     * A non-null sink records the start time, marks streaming active and tells every IO listener;
     * a null sink with an AOA link stops the TCP proxy instead.
     */
    private void handleRegisterIo(final Message msg) {
        final ConnectionType type = (ConnectionType) msg.args[0];
        final DataSink sink = (DataSink) msg.args[1];
        this.connectionType = type;
        this.outputSink = sink;

        if (sink != null) {
            ioStartTime = System.currentTimeMillis();
            this.streamingActive = true;
            synchronized (ioStateListeners) {
                if (ioStateListeners.size() > 0) {
                    for (final IoStateListener ls : ioStateListeners) {
                        ls.onIoConnected();
                    }
                }
            }

            if (type == ConnectionType.TYPE_AOA) {
                // The proxy writes through whatever outputSink holds at write time and gets -1
                // once the sink has been cleared.
                tcpProxy.setSink(new TcpProxy.PacketSink() {

                    @Override
                    public int write(byte[] buf, int offset, int length) {
                        if (CtrlCenter.this.outputSink != null) {
                            return CtrlCenter.this.outputSink.write(buf, offset, length);
                        }
                        return -1;
                    }
                });
            }
        } else if (type == ConnectionType.TYPE_AOA) {
            tcpProxy.stop();
        }
    }

    /**
     * Removes the listener passed in; any error in removal is logged instead of ending the loop.
     */
    private void handleUnregisterIoStateListener(final Message msg) {

        synchronized (ioStateListeners) {
            try {
                if (msg.args.length > 0) {
                    this.ioStateListeners.remove(msg.args[0]);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * If the mirror ack has already set ioReady and no recorder exists, the recorder starts here;
     * otherwise a recorder started by the ack is waiting in its loop for this projection.
     */
    private void handleRegisterProjection(final Message msg) {
        this.mediaProjection = (MediaProjection) msg.args[0];
        Logger.logInfo("io state: " + this.ioReady);
        Logger.logInfo("set projection: " + this.mediaProjection);
        if (this.ioReady && this.recorderThread == null) {
            Logger.logInfo("IO is standby, start recorder directly.");
            this.recorderThread = new RecorderThread();
            this.recorderThread.start();
        }
    }

    /**
     * Listeners are called from the recorder thread under the same lock, so adding here is
     * synchronized on the list.
     */
    private void handleRegisterRecorderStateListener(final Message msg) {
        final RecorderStateListener listener = (RecorderStateListener) msg.args[0];
        synchronized (this.recorderStateListeners) {

            this.recorderStateListeners.add(listener);
        }
    }

    /**
     * A listener added while a sink is registered gets onIoConnected at once, so late listeners
     * still learn the current state.
     */
    private void handleRegisterIoStateListener(final Message msg) {
        final IoStateListener listener = (IoStateListener) msg.args[0];
        synchronized (this.ioStateListeners) {
            if (this.outputSink != null) {
                listener.onIoConnected();
            }
            this.ioStateListeners.add(listener);
        }
    }

    /**
     * Tears down one link session: timers and sync state are reset, the recorder is stopped,
     * listeners are told, and protocol state is cleared so the next link starts fresh.
     */
    private void handleUnregisterIo(final Message msg) {
        Logger.logInfo("unregisterIOTranslationIfc ");
        this.ioReady = false;
        this.synced = false;
        // For example, a start time 125000 ms ago gives 125 seconds, which is reported; a zero
        // start time gives 0 and nothing is reported.
        final long deltaTimeSec = (this.ioStartTime == 0L) ? 0L : ((System.currentTimeMillis() - this.ioStartTime) / 1000L);
        if (deltaTimeSec > 60L) {
            DeviceSyncManager.getInstance().reportUseTime(deltaTimeSec);
        }
        DeviceSyncManager.getInstance().reset();
        DeviceSyncManager.getInstance().cancelUsbLiveTimers();
        DeviceSyncManager.getInstance().cancelUsbSyncTimer();
        if (this.recorderThread != null) {
            // RecorderThread.interrupt blocks this thread for up to about two seconds while the
            // encoder shuts down.
            this.recorderThread.interrupt();
            this.recorderThread = null;
        }
        // Listeners hear onIoDisconnected only if a sink was actually registered.
        if (this.outputSink != null && this.ioStateListeners.size() > 0) {
            synchronized (this.ioStateListeners) {
                for (final IoStateListener listener : this.ioStateListeners) {
                    listener.onIoDisconnected();
                }
            }
        }

        this.protocolVersion = -1;
        this.protocolHandler = null;
        this.connectionType = null;
        this.outputSink = null;
        this.streamingActive = false;
        AppPrefs.remoteName = "";
        AppPrefs.vidpid = "";
        AppPrefs.isDeviceStateValid = false;

        if (bleClient != null) {
            bleClient.disconnect();
        }
    }

    /**
     * Stops the recorder before stopping the projection so the encoder is not left feeding a
     * display that is gone.
     */
    private void handleUnregisterProjection(final Message msg) {
        if (this.recorderThread != null) {
            this.recorderThread.interrupt();
            this.recorderThread = null;
        }
        Logger.logInfo("unregisterProjection");
        this.stopProjection();
    }

    /**
     * Removes the listener given as the first argument; with no argument nothing is removed.
     */
    private void handleUnregisterRecorderStateListener(final Message msg) {

        synchronized (this.recorderStateListeners) {
            try {
                if (!this.recorderStateListeners.isEmpty() && msg.args.length > 0) {
                    this.recorderStateListeners.remove(msg.args[0]);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Sends a rotation message only when the angle has changed since the last one seen.
     */
    private void handleWakeUp(final Message msg) {
        final int currentOrientation = ScreenUtil.getRotationDegrees();
        if (this.lastOrientation != currentOrientation) {
            Logger.logInfo("current orientation angle=" + currentOrientation);
            this.sendOrientation(currentOrientation);
            this.lastOrientation = currentOrientation;
        }
    }

    /**
     * Creates a new TCP proxy on each call but the heartbeat thread only once, reads the screen
     * size, and starts a worker that polls rotation once a second.
     */
    private synchronized void startWorkers() {
        this.tcpProxy = new TcpProxy();
        if (this.heartbeatThread == null) {
            (this.heartbeatThread = new ServerThread(this)).start();
        }
        this.updateScreenSize();
        new Thread() {

            @Override
            public void run() {
                this.setName("ctrlCenter timer worker.");
                try {
                    // The worker is not interrupted by shutdown; it sees stopRequested within
                    // about a second and ends.
                    while (!CtrlCenter.this.stopRequested) {

                        final int currentOrientation = ScreenUtil.getRotationDegrees();
                        if (CtrlCenter.this.lastOrientation != currentOrientation) {
                            Logger.logInfo("current orientation angle=" + currentOrientation);

                                // Only protocol 1 gets a separate rotation message; under protocol
                                // 2 the angle travels on each video frame through lastOrientation.
                                if (CtrlCenter.this.protocolVersion == 1) {
                                    CtrlCenter.this.sendOrientation(currentOrientation);
                                }

                            CtrlCenter.this.lastOrientation = currentOrientation;
                        }
                        Thread.sleep(1000L);
                    }
                } catch (InterruptedException ex) {
                    // worker ends when interrupted
                }
            }
        }.start();
    }

    /**
     * Wraps app data in an AppChannel packet; with no sink it is dropped and logged.
     */
    private synchronized void sendDataPacket(final byte[] data) {
        if (this.outputSink != null) {
            this.sendPacket((new AppChannel(data)).encode());
        } else {
            Logger.logInfo("FIXME!!! can't send data, because io == null");
        }
    }

    /**
     * Synchronized on the controller so packets from the recorder, timers and the loop are never
     * interleaved; the writer is recycled after its bytes are written.
     */
    private synchronized void sendPacket(final ByteWriter writer) {
        if (this.outputSink != null) {
            this.outputSink.write(writer.toBytes(), 0, writer.size());
            writer.recycle();
        }
    }

    /**
     * Shares the controller lock with sendPacket, so encoded frames and control replies go out
     * whole.
     */
    private synchronized void writeBytes(final byte[] data, final int offset, final int length) {
        if (this.outputSink != null) {
            this.outputSink.write(data, offset, length);
        } else {
            Logger.logInfo("FIXME!!! can't send data, because io == null");
        }
    }

    /**
     * Compares the model name with spaces removed against two fixed names; the result is passed as
     * a flag in every StartMirrorMessage.
     */
    private boolean isMi9Model() {
        final String model = Build.MODEL.replace(" ", "");
        return model.equals("MI9") || model.equals("MI9TransparentEdition");
    }

    /**
     * The mirror ack picks the video size, sends the start message with the chosen size and
     * bitrate, marks IO ready and replaces any running recorder with a new one.
     */
    private void handleMirrorChannel(final MirrorChannel message) {
        if (message.mirrorData instanceof StartMirrorAckMessage) {
            Logger.logInfo("sync done, start recorder.");
            this.syncData = (StartMirrorAckMessage) message.mirrorData;
            // Any -1 among width, height or bitrate means the host left the choice to the device,
            // so the stored video level is used.
            if (this.syncData.videoWidth == -1 || this.syncData.videoHeight == -1 || this.syncData.bitrate ==
                    -1) {
                this.videoQuality = AppPrefs.getVideoLevel();
            } else {
                this.videoQuality = VideoQuality.manual_definition;
                this.applyManualSize(this.syncData.videoWidth, this.syncData.videoHeight, this.syncData.bitrate,
                        this.syncData.frameRate);
            }
            int orientation = ScreenUtil.getRotationDegrees();
            // One device model is always treated as being at 90 degrees.
            if (Build.MODEL.equals("ZKTeco")) {
                orientation = 90;
            }

            // Portrait angles force a tall frame and the others a wide one: a 1024 by 576 level at
            // angle 0 becomes 576 by 1024.
            if (orientation == 0 || orientation == 180) {
                this.landscape = false;
                if (videoQuality.width > videoQuality.height) {
                    int temp = videoQuality.width;
                    videoQuality.width = videoQuality.height;
                    videoQuality.height = temp;
                }
            } else {
                this.landscape = true;
                if (videoQuality.width < videoQuality.height) {
                    int temp = videoQuality.width;
                    videoQuality.width = videoQuality.height;
                    videoQuality.height = temp;
                }
            }

            // The quality preference selects one of the level's four bitrates; out-of-range values
            // fall back to the second one.
            final int dq = AppPrefs.getQuality();
            final StartMirrorMessage startMirrorMessage = new StartMirrorMessage(verticalScreenWidth,
                    verticalScreenHeight, videoQuality.width, videoQuality.height, videoQuality.getBitrate(dq),
                    isMi9Model(),
                    0);
            this.sendPacket(new MirrorChannel(startMirrorMessage).encode());
            // ioReady must be true before the recorder starts, because RecorderThread.run throws
            // when it is not.
            this.ioReady = true;
            if (this.recorderThread != null) {
                this.recorderThread.interrupt();
                this.recorderThread = null;
                Logger.logInfo("##FIXME!!! Recorder already running.");
            }
            (this.recorderThread = new RecorderThread()).start();
            this.ackCounter = 0;
        } else if (message.mirrorData instanceof VideoDataMessage) {
            Logger.logInfo("got stream data ack.");
        } else {
            // The exception reaches the generic catch in run, which rethrows it and ends the
            // controller thread.
            throw new RuntimeException("unknown mirror channel data: " + message.mirrorData);
        }
    }

    /**
     * Fills the shared manual level: the host's width is kept, its height is replaced by one
     * matching the screen's aspect ratio, and both are rounded up to multiples of 32.
     */
    private void applyManualSize(int videoWidth, int videoHeight, int videoBitrate, int fps) {
        Logger.logInfo("manual  w==" + videoWidth + ",  h==" + videoHeight);
        int h, w;
        if (videoWidth != -1 && videoHeight != -1 && videoBitrate != -1) {

            h = ScreenUtil.getAdjustedHeight();
            w = ScreenUtil.getAdjustedWidth();

            float oldRate = 0.0f;
            if (h < w) {
                // The ratio is always the short side over the long side, whatever orientation the
                // screen reports.
                oldRate = (float) h / w;
            } else {
                oldRate = (float) w / h;
            }

            // For a 1080 by 2340 screen and width 1280, the ratio is about 0.4615, giving height
            // 590, which the rounding below turns into 608.
            videoHeight = (int) (videoWidth * oldRate);
            Logger.logInfo("########vh: " + videoHeight + " vw:" + videoWidth);
            // sizes are rounded up to a multiple of 32
            videoQuality.width = (videoWidth + 31) & ~31;
            // The same bitrate fills all four quality slots, so the quality preference has no
            // effect in manual mode.
            videoQuality.height = (videoHeight + 31) & ~31;
            videoQuality.bitrate[0] = videoBitrate;
            videoQuality.bitrate[1] = videoBitrate;
            videoQuality.bitrate[2] = videoBitrate;
            videoQuality.bitrate[3] = videoBitrate;


        } else {
            h = ScreenUtil.getAdjustedHeight();
            w = ScreenUtil.getAdjustedWidth();
            if (h <= w) {
                final int t = h;
                h = w;
                w = t;
            }
            // This path puts the long side in width: wider than 16:9 fixes width at 1024,
            // otherwise height at 576.
            final float aspectRatio = h / (float) w;
            float vw = 0.0f;
            float vh = 0.0f;
            if (aspectRatio > 1.7777778f) {
                vw = 1024.0f;
                vh = 1024.0f / aspectRatio;
            } else {
                vh = 576.0f;
                vw = 576.0f * aspectRatio;
            }

            // Masking with 0xFFFFFFE0 rounds up to a multiple of 32 like the branch above: a 2340
            // by 1080 screen gives 1024 and 472.6, which becomes 1024 by 480.
            videoQuality.width = ((int) vw + 31) & 0xFFFFFFE0;
            videoQuality.height = ((int) vh + 31) & 0xFFFFFFE0;
            videoQuality.bitrate[0] = 12000000;
            videoQuality.bitrate[1] = 12000000;
            videoQuality.bitrate[2] = 12000000;
            videoQuality.bitrate[3] = 12000000;
        }

        // The host's frame rate is stored in both branches and becomes the encoder's frame-rate
        // and capture-rate.
        videoQuality.fps = fps;
        Logger.logInfo("manual videoLevel, height: " + videoQuality.width + " width: " + videoQuality.height + ",fps" +
                "==" + fps);
    }

    /**
     * Orders the screen dimensions so the width field holds the larger one: a 1080 by 2340 screen
     * gives 2340 and 1080.
     */
    private void updateScreenSize() {
        verticalScreenWidth = ScreenUtil.getAdjustedHeight();
        verticalScreenHeight = ScreenUtil.getAdjustedWidth();
        if (verticalScreenWidth < verticalScreenHeight) {
            final int tmp = verticalScreenWidth;
            verticalScreenWidth = verticalScreenHeight;
            verticalScreenHeight = tmp;
        }
        Logger.logInfo("verticalScreenWidth: " + verticalScreenWidth + ", verticalScreenHeight: " +
                verticalScreenHeight);
    }

    /**
     * Cancelling and purging stops the countdown; nulling the field lets a later start create a
     * fresh timer.
     */
    private void cancelMirrorTimeout() {
        if (this.mirrorTimeoutTimer != null) {
            this.mirrorTimeoutTimer.cancel();
            this.mirrorTimeoutTimer.purge();
            this.mirrorTimeoutTimer = null;
        }
    }

    private void cancelUsbTimeout() {
        if (this.usbTimeoutTimer != null) {
            this.usbTimeoutTimer.cancel();
            this.usbTimeoutTimer.purge();
            this.usbTimeoutTimer = null;
        }
    }

    private void logHandshake(final SyncChannel sync) {
        Logger.logInfo("magic : 0x" + Integer.toHexString(sync.id));
        Logger.logInfo("pid   : " + sync.appVersion);
        Logger.logInfo("vid   : " + sync.sdkVersion);
        Logger.logInfo("prover: " + sync.deviceCode);
        Logger.logInfo("ver   : " + sync.protocol);
    }

    /**
     * On API 34 and above the kept virtual display is released here; below that each recorder
     * session releases its own. Uses the context set by init to stop the recording service.
     */
    private void stopProjection() {
        if (Build.VERSION.SDK_INT >= 34 && this.virtualDisplay != null) {
            Logger.logInfo("shadow display exit.");
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
        }
        this.mediaProjection = null;
        context.stopService(new Intent(context, ScreenRecordService.class));
    }

    /**
     * Used for the codec config bytes: protocol 2 wraps them in a MirrorChannel video message
     * stamped with the orientation, and other versions use the legacy stream message with size and
     * frame rate.
     */
    public void sendEncodedData(final byte[] data) {
        if (this.protocolVersion == 2) {
            final VideoDataMessage vm = new VideoDataMessage(data, 0, data.length, this.lastOrientation);
            final ByteWriter writer = new MirrorChannel(vm).encode();
            this.writeBytes(writer.toBytes(), 0, writer.size());
            writer.recycle();
        } else {
            final StreamDataMessage message = new StreamDataMessage(data, 0, data.length, videoQuality.width,
                    videoQuality.height, videoQuality.fps);
            this.writeBytes(message.getBuffer(), 0, message.getSize());
        }
    }

    /**
     * Created on first use with the context from init.
     */
    public BleController getBleScanner() {
        if (bleScanner == null) {
            bleScanner = new BleController(context);
        }
        return bleScanner;
    }

    /**
     * Restarting cancels any previous timer, so each call restarts the count.
     */
    public void startUsbTimeout() {
        this.cancelUsbTimeout();
        (this.usbTimeoutTimer = new Timer()).schedule(new TimerTask() {
            // Ticks start at once and repeat every second, so the 181st tick, about 180 seconds
            // after start, reports a reset and cancels this timer.
            private int limit = 180;
            private int count = 0;

            @Override
            public void run() {
                if (++this.count > this.limit) {
                    Logger.logInfo("usb mirror timeout reported fial mirroring...");
                    DeviceSyncManager.getInstance().reportReset();
                    CtrlCenter.this.cancelUsbTimeout();
                }
            }
        }, 0L, 1000L);
    }

    public BluetoothAudioController getBleClient() {
        if (bleClient == null) {
            bleClient = new BluetoothAudioController(context);
        }
        return bleClient;
    }

    /**
     * The mirrorEnabled preference makes this true even when no recorder is running.
     */
    public synchronized boolean isRecording() {
        if (AppPrefs.mirrorEnabled) {
            return true;
        }
        return this.recorderThread != null && this.recorderThread.recording;
    }

    public void startMirrorTimeout() {
        this.cancelMirrorTimeout();
        (this.mirrorTimeoutTimer = new Timer()).schedule(new TimerTask() {
            // Same countdown as the USB timer but with 300 ticks, so the reset is reported about
            // 300 seconds after start.
            private int limit = 300;
            private int count = 0;

            @Override
            public void run() {
                if (++this.count > this.limit) {
                    Logger.logInfo("launcher mirror timeout reported fial mirroring...");
                    DeviceSyncManager.getInstance().reportReset();
                    CtrlCenter.this.cancelMirrorTimeout();
                }
            }
        }, 0L, 1000L);
    }

    /**
     * The flag is set before interrupting so that both a blocked take and the loop check end the
     * run loop.
     */
    @Override
    public void interrupt() {
        this.stopRequested = true;
        super.interrupt();
    }

    /**
     * Queued rather than written directly, so the rotation goes out on the controller thread in
     * order with other queued sends.
     */
    public void sendOrientation(final int angle) {
        final ByteWriter writer = new SetRotationMessage(angle).encode();
        this.queueSend(writer.toBytes(), 0, writer.size());
    }

    /**
     * Must be called once after getInstance; starting the same thread a second time throws
     * IllegalThreadStateException.
     */
    public void init(final Context context) {
        this.context = context;
        CtrlCenter.instance.startWorkers();
        CtrlCenter.instance.start();
    }

    /**
     * Only one configured vid and pid pair is handled: an update in progress stops the recorder,
     * and the end of the update restarts mirroring with the current quality if IO is ready and no
     * recorder runs.
     */
    public void onOtgUpdateState(final boolean updating) {
        if (AppPrefs.deviceVid == 1 && AppPrefs.devicePid == 1281) {
            Logger.logInfo("-----setOtgDevUpdateState--------" + updating);
            if (updating) {
                Logger.logInfo("otg device update close mirror...");
                if (this.recorderThread != null) {
                    this.recorderThread.interrupt();
                    this.recorderThread = null;
                }
            } else if (this.isIoReady() && this.recorderThread == null) {
                Logger.logInfo("otg device update fail or success  start mirror.......");
                final int dq = AppPrefs.getQuality();
                final StartMirrorMessage startMirrorMessage = new StartMirrorMessage(verticalScreenWidth,
                        verticalScreenHeight, videoQuality.width, videoQuality.height, videoQuality.getBitrate(dq),
                        isMi9Model(),
                        0);
                this.sendPacket(new MirrorChannel(startMirrorMessage).encode());
                (this.recorderThread = new RecorderThread()).start();
            }
        }
    }

    /**
     * Takes queued messages one at a time; an interrupt ends the loop quietly, while any other
     * exception is logged and rethrown, which ends the controller.
     */
    @Override
    public void run() {
        this.setName("CtrlCenter task");
        try {
            while (!this.stopRequested) {
                final Message msg = this.messageQueue.take();
                switch (msg.type) {
                    case REGISTER_IO:
                        this.handleRegisterIo(msg);
                        break;
                    case UNREGISTER_IO:
                        this.handleUnregisterIo(msg);
                        break;
                    case REGISTER_PROJECTION:
                        this.handleRegisterProjection(msg);
                        break;
                    case REGISTER_RECORDER_STATE_LISTENER:
                        this.handleRegisterRecorderStateListener(msg);
                        break;
                    case UNREGISTER_RECORDER_STATE_LISTENER:
                        this.handleUnregisterRecorderStateListener(msg);
                        break;
                    case UNREGISTER_PROJECTION:
                        this.handleUnregisterProjection(msg);
                        break;
                    case REGISTER_IO_STATE_LISTENER:
                        this.handleRegisterIoStateListener(msg);
                        break;
                    case UNREGISTER_IO_STATE_LISTENER:
                        this.handleUnregisterIoStateListener(msg);
                        break;
                    case IO_SEND:
                        this.handleIoSend(msg);
                        break;
                    case WAKE_UP:
                        this.handleWakeUp(msg);
                        break;
                    case DELIVER_DATA:
                        this.onDeliverData(msg);
                        break;
                    default:
                        break;
                }
            }
        } catch (InterruptedException e) {
            // the task ends when interrupted
        } catch (Exception e) {
            Logger.logInfo("ctrlcenter exit unexpect");
            Logger.logException(e);
            throw new RuntimeException("ctrlcenter exit unexpect");
        }
    }

    /**
     * Cancels both timeout timers; either may already be null.
     */
    public void stopTimers() {
        this.cancelMirrorTimeout();
        this.cancelUsbTimeout();
    }

    /**
     * Stops the message loop and heartbeat and clears the singleton; the recorder thread is not
     * stopped here.
     */
    public void shutdown() {
        Logger.logInfo(TAG + "-------------GAMEHALL shutdown-------------");
        if (CtrlCenter.instance != null) {
            this.interrupt();
            if (this.heartbeatThread != null) {
                this.heartbeatThread.shutdown();
            }
            CtrlCenter.instance = null;
        }
    }

    /**
     * Called by the IO side for each packet received. Until a version is known, a channel sync
     * header selects 2 and a legacy sync selects 1, other packets are dropped unless
     * isOtherChannel accepts them, and those accepted go to the legacy parser.
     */
    public void onReceive(final byte[] data, final int offset, final int length) {
        if (this.protocolVersion < 0) {
            if (SyncChannel.isSyncHeader(data, offset, length)) {
                Logger.logInfo("This is protocol 2");
                this.protocolVersion = 2;
            } else if (SyncMessage.isSyncPacket(data, offset, length)) {
                Logger.logInfo("This is protocol 1");
                this.protocolVersion = 1;
            } else if (!LiveChannel.isOtherChannel(data, offset + 4)) {
                Logger.logInfo("We can't process live packet before sync, so it will be ignored.");
                return;
            }
        }
        Object parsed;
        // Protocol 2 tries the channel parser first and falls back to the legacy one, so legacy
        // packets are still accepted after a channel sync.
        if (this.protocolVersion == 2) {
            parsed = ChannelMessage.parse(data, offset, length);
        } else {
            parsed = null;
        }
        if (parsed == null) {
            parsed = LegacyMessage.parse(data, offset, length);
        }
        if (parsed == null) {
            // A packet neither parser accepts throws on the caller's thread and is never queued.
            throw new RuntimeException("obj == null");
        }
        this.messageQueue.offer(new Message(MessageType.DELIVER_DATA, parsed));
    }

    /**
     * Builds the path as the upgrade folder, the stored name and ".gz", for example name "abc"
     * becomes upgradeDir/abc.gz, and resets progress before DeviceSyncManager sends it.
     */
    public void startUpgradeDevice() {
        final String fileName = AppPrefs.getDownloadVidpidDeviceVer();
        final String address = FilePaths.upgradeDir + File.separator + fileName + ".gz";
        Logger.logInfo("startUpgradeDevice send address===" + address);
        this.fileTransferProgress = 0;
        DeviceSyncManager.getInstance().sendUpdateFirmwareUsb(0, address);
    }

    /**
     * Clearing both fields makes the next touch message build a new factory and connection.
     */
    public void closeAdb() {
        if (this.adbFactory != null) {
            this.adbFactory.close();
            this.adbFactory = null;
            this.adbConnection = null;
        }
    }

    /**
     * Restarts mirroring for a new angle: the recorder is stopped, the size is rebuilt from the
     * last ack or the stored level, swapped to the angle, and a new start message and recorder
     * follow.
     */
    public void startSwitchScreen(final int angle) {
        if (this.isIoReady()) {
            this.updateScreenSize();
            Logger.logInfo("statrtSwitchScreen --------angle=" + angle);
            if (this.recorderThread != null) {
                this.recorderThread.interrupt();
                this.recorderThread = null;
            }
            // With no stored ack, the current videoQuality is reused as it is.
            if (this.syncData != null) {
                if (this.syncData.videoWidth != -1 && this.syncData.videoHeight != -1
                        && this.syncData.bitrate != -1) {
                    this.videoQuality = VideoQuality.manual_definition;
                    this.applyManualSize(this.syncData.videoWidth, this.syncData.videoHeight,
                            this.syncData.bitrate, this.syncData.frameRate);
                } else {
                    this.videoQuality = AppPrefs.getVideoLevel();
                }
            }
            if (angle == 0 || angle == 180) {
                this.landscape = false;
                if (videoQuality.width > videoQuality.height) {
                    int temp = videoQuality.width;
                    videoQuality.width = videoQuality.height;
                    videoQuality.height = temp;
                }
            } else {
                this.landscape = true;
                if (videoQuality.width < videoQuality.height) {
                    int temp = videoQuality.width;
                    videoQuality.width = videoQuality.height;
                    videoQuality.height = temp;
                }
            }
            // The given angle is stored directly, so the rotation poll does not report it again.
            this.lastOrientation = angle;
            Logger.logInfo("w=" + videoQuality.width + ",  h==" + videoQuality.height + ",  angle==" + lastOrientation);
            final int dq = AppPrefs.getQuality();
            final StartMirrorMessage startMirrorMessage = new StartMirrorMessage(verticalScreenWidth,
                    verticalScreenHeight, videoQuality.width, videoQuality.height, videoQuality.getBitrate(dq),
                    isMi9Model(),
                    0);
            this.sendPacket(new MirrorChannel(startMirrorMessage).encode());
            (this.recorderThread = new RecorderThread()).start();
        }
    }

    /**
     * The buffer's position and limit must already frame the frame bytes; the encoder loop sets
     * them from the buffer info.
     */
    public void sendEncodedBuffer(final ByteBuffer buffer) {
        if (this.protocolVersion == 2) {
            final VideoDataMessage vm = new VideoDataMessage(buffer, this.lastOrientation);
            final ByteWriter writer = new MirrorChannel(vm).encode();
            this.writeBytes(writer.toBytes(), 0, writer.size());
            writer.recycle();
        } else {
            final StreamDataMessage message = new StreamDataMessage(buffer, videoQuality.width,
                    videoQuality.height, videoQuality.fps);
            this.writeBytes(message.getBuffer(), 0, message.getSize());
        }
    }

    public void unregisterProjection() {
        this.messageQueue.offer(new Message(MessageType.UNREGISTER_PROJECTION));
    }

    public LifecycleListener getLifecycleListener() {
        return this.lifecycleListener;
    }

    public void unregisterRecorderStateListener() {
        this.messageQueue.offer(new Message(MessageType.UNREGISTER_RECORDER_STATE_LISTENER));
    }

    public void sendData(final byte[] data) {
        this.sendDataPacket(data);
    }

    public boolean isStreamingActive() {
        return this.streamingActive;
    }

    public ProjectionRequester getProjectionRequester() {
        return this.projectionRequester;
    }

    public StateListener getStateListener() {
        return this.stateListener;
    }

    public boolean hasProjection() {
        return this.mediaProjection != null;
    }

    /**
     * The array is queued by reference, so it should not be changed until the controller thread
     * has written it.
     */
    public void queueSend(final byte[] data, final int offset, final int length) {
        this.messageQueue.offer(new Message(MessageType.IO_SEND, data, Integer.valueOf(offset),
                Integer.valueOf(length)));
    }

    /**
     * Synchronized with the controller lock so callers on other threads see the flag set by the
     * mirror ack.
     */
    public synchronized boolean isIoReady() {
        return this.ioReady;
    }

    public boolean isSynced() {
        return this.synced;
    }

    /**
     * A null sink is accepted and, for an AOA link, stops the TCP proxy.
     */
    public void registerIo(final ConnectionType type, final DataSink sink) {
        this.messageQueue.offer(new Message(MessageType.REGISTER_IO, type, sink));
    }

    public void registerProjection(final MediaProjection projection) {
        this.messageQueue.offer(new Message(MessageType.REGISTER_PROJECTION, projection));
    }

    public void setLifecycleListener(final LifecycleListener listener) {
        this.lifecycleListener = listener;
    }

    public void setProjectionRequester(final ProjectionRequester requester) {
        this.projectionRequester = requester;
    }

    public void registerIOStateListener(final IoStateListener listener) {
        this.messageQueue.offer(new Message(MessageType.REGISTER_IO_STATE_LISTENER, listener));
    }

    public void registerRecorderStateListener(final RecorderStateListener listener) {
        this.messageQueue.offer(new Message(MessageType.REGISTER_RECORDER_STATE_LISTENER, listener));
    }

    public void setStateListener(final StateListener listener) {
        this.stateListener = listener;
    }

    public void setProgressListener(final ProgressListener listener) {
        this.progressListener = listener;
    }

    public void unregisterIOStateListener(final IoStateListener listener) {
        this.messageQueue.offer(new Message(MessageType.UNREGISTER_IO_STATE_LISTENER, listener));
    }

    /**
     * Queues the full session teardown done by handleUnregisterIo.
     */
    public void postUnregisterIo() {
        this.messageQueue.offer(new Message(MessageType.UNREGISTER_IO));
    }


    /**
     * Receives the text of log channel messages on the controller thread.
     */
    public interface TextListener {
        void onMessage(String text);
    }

    public interface StopListener {
        void onStopped();
    }

    public interface LifecycleListener {
        void onCreate();

        void onAttach(Context context);

        void onDetach(Context context);

        void onDestroy();
    }

    /**
     * onIoConnected fires when a sink is registered or when a listener is added while one exists;
     * onIoDisconnected fires when the sink is removed.
     */
    public interface IoStateListener {
        void onIoDisconnected();

        void onIoConnected();
    }

    /**
     * Progress values run from 0 to 100 and max is always passed as 100.
     */
    public interface ProgressListener {
        void onProgress(float progress, float max);
    }

    public interface StateListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Called from the recorder thread; onStart follows a successful prepare, while onStop follows
     * every release, including after a failed prepare, so onStop can come without onStart.
     */
    public interface RecorderStateListener {
        void onStop();

        void onStart();
    }

    /**
     * The returned count is ignored by the controller's own writes and only passed back to the TCP
     * proxy.
     */
    public interface DataSink {
        int write(final byte[] data, final int offset, final int length);
    }

    /**
     * requestProjection is called when creating the virtual display throws SecurityException.
     */
    public interface ProjectionRequester {
        void requestProjection();

        void cancelRequest();
    }

    /**
     * Only TYPE_AOA changes behaviour here, by connecting and stopping the TCP proxy.
     */
    public enum ConnectionType {
        TYPE_UNKNOWN,
        TYPE_NET,
        TYPE_ADB,
        TYPE_AOA;

        private ConnectionType() {
        }
    }

    /**
     * Each level has a size, four bitrates indexed by quality 0 to 3, and a frame rate; the manual
     * level starts at -1 everywhere until applyManualSize fills it.
     */
    public enum VideoQuality {
        standard_definition(1024, 576, 3000000, 5000000, 7000000, 10000000, 30),
        high_definition(1280, 720, 8000000, 15000000, 24000000, 30000000, 30),
        super_definition(1920, 1080, 25000000, 30000000, 35000000, 40000000, 30),
        manual_definition(-1, -1, -1, -1, -1, -1, -1);

        public int width;
        public int height;

        public int fps;

        private int[] bitrate;

        VideoQuality(final int width, final int height, final int bitrate1, final int bitrate2, final int bitrate3,
                     final int bitrate4, int fps) {
            this.bitrate = new int[4];
            this.width = width;
            this.height = height;
            this.bitrate[0] = bitrate1;
            this.bitrate[1] = bitrate2;
            this.bitrate[2] = bitrate3;
            this.bitrate[3] = bitrate4;
            this.fps = fps;
        }

        /**
         * Out-of-range quality falls back to the second slot: high_definition with quality 5 gives
         * 15000000.
         */
        public int getBitrate(final int quality) {
            if (quality < 0 || quality > 3) {
                Logger.logInfo("error quality: " + quality);
                return this.bitrate[1];
            }
            return this.bitrate[quality];
        }
    }

    private enum MessageType {
        WAKE_UP,
        IO_SEND,
        DELIVER_DATA,
        REGISTER_IO,
        UNREGISTER_IO,
        REGISTER_PROJECTION,
        UNREGISTER_PROJECTION,
        REGISTER_IO_STATE_LISTENER,
        UNREGISTER_IO_STATE_LISTENER,
        REGISTER_RECORDER_STATE_LISTENER,
        UNREGISTER_RECORDER_STATE_LISTENER;

        private MessageType() {
        }
    }

    /**
     * A queued command with its arguments in the order each handler reads them, for example data,
     * offset and length for IO_SEND.
     */
    private class Message {
        MessageType type;
        Object[] args;

        Message(final MessageType type, final Object... args) {
            this.type = type;
            this.args = args;
        }

        @Override
        public String toString() {
            if (this.args != null && this.args.length != 0) {
                return this.type + " args.length:" + this.args.length;
            }
            return this.type + ", no args";
        }
    }

    static class FrameStats {
        private long timestamp;
        private int count;

        FrameStats() {
            this.timestamp = 0L;
            this.count = 0;
        }
    }

    /**
     * A new instance is made at the start of each encoding session.
     */
    class RecorderStats {
        int counter = 0;
        FrameStats stats = new FrameStats();
        boolean flag = false;
        long time = 0L;
    }

    /**
     * Repeats a cycle until interrupted: wait for a projection, set up encoder and display, pump
     * encoded frames to the host, then release everything.
     */
    public class RecorderThread extends Thread {
        private MediaCodec encoder;
        private Surface inputSurface;
        RecorderStats recorderStats;
        private int densityDpi = 1;
        private AtomicBoolean running = new AtomicBoolean(false);
        private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        private boolean exitRequested = false;
        /**
         * Read by isRecording; true only between a successful prepare and release.
         */
        private boolean recording = false;
        /**
         * Cleared at the very end of run; interrupt polls it to know the thread has finished.
         */
        private boolean alive = true;
        /**
         * Time of the last key frame request, used to ask again once a second has passed.
         */
        long lastSyncRequestTime = 0L;
        FrameStats frameStats = new FrameStats();

        private void releaseEncoder() {
            if (this.encoder != null) {
                Logger.logInfo("encoder stop....");
                this.encoder.stop();
                this.encoder.release();
                this.encoder = null;
            }
        }

        /**
         * Joins csd-0 and csd-1 from the output format into one array; any failure is logged and
         * returns null.
         */
        private byte[] getCodecConfig(final MediaFormat format) {
            try {
                final ByteBuffer sps = format.getByteBuffer("csd-0");
                final ByteBuffer pps = format.getByteBuffer("csd-1");
                final byte[] spsBytes = sps.array();
                final byte[] ppsBytes = pps.array();
                final int total = spsBytes.length + ppsBytes.length;
                final byte[] config = new byte[total];
                System.arraycopy(spsBytes, 0, config, 0, spsBytes.length);
                System.arraycopy(ppsBytes, 0, config, spsBytes.length, ppsBytes.length);
                Logger.hexDump("avcData", config, 0, total);
                return config;
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }

        /**
         * Clamps the chosen bitrate into the encoder's supported range: 40000000 with an upper
         * bound of 20000000 becomes 20000000.
         */
        private int getSupportedBitrate(final MediaCodecInfo info) {
            final int quality = AppPrefs.getQuality();
            int bitrate = CtrlCenter.this.videoQuality.getBitrate(quality);
            final Range<Integer> bitrateRange = info.getCapabilitiesForType("video/avc").getVideoCapabilities()
                    .getBitrateRange();
            final Integer lower = bitrateRange.getLower();
            final Integer upper = bitrateRange.getUpper();
            if (bitrate > upper.intValue()) {
                Logger.logInfo("to upper bitrate.");
                bitrate = upper;
            } else if (bitrate < lower.intValue()) {
                Logger.logInfo("to lower bitrate.");
                bitrate = lower;
            }
            Logger.logInfo("########bitrate:" + bitrate);
            return bitrate;
        }

        /**
         * The order is required by MediaCodec: configure as an encoder, then create the input
         * surface, then start.
         */
        private void createEncoder() throws IOException {
            this.encoder = MediaCodec.createEncoderByType("video/avc");
            final MediaCodecInfo codecInfo = this.encoder.getCodecInfo();
            final MediaFormat format = MediaFormat.createVideoFormat("video/avc", CtrlCenter.this.videoQuality.width,
                    CtrlCenter.this.videoQuality.height);
            // surface input color format
            format.setInteger("color-format", 2130708361);
            format.setInteger("bitrate", this.getSupportedBitrate(codecInfo));
            format.setInteger("frame-rate", CtrlCenter.this.videoQuality.fps);
            format.setInteger("capture-rate", CtrlCenter.this.videoQuality.fps);
            // A key frame is requested every second anyway, so this 30-second interval is rarely
            // reached.
            format.setInteger("i-frame-interval", 30);
            format.setInteger("latency", 0);
            format.setInteger("priority", 0);
            // With lowLatency the encoder is fed at most the configured frame rate; otherwise up
            // to 50 frames per second.
            format.setFloat("max-fps-to-encoder", CtrlCenter.this.lowLatency ? CtrlCenter.this.videoQuality.fps
                    : 50.0F);
            Logger.logInfo("created video format: " + format);
            this.encoder.configure(format, null, null, 1);
            this.inputSurface = this.encoder.createInputSurface();
            Logger.logInfo("created input surface: " + this.inputSurface);
            this.encoder.start();
        }

        /**
         * Returns 0 once the encoder runs and the display renders into its surface, or -1 on any
         * failure so run can retry.
         */
        private int prepare() {
            try {
                try {
                    this.createEncoder();
                } catch (IOException e) {
                    Logger.logException(e);
                    return -1;
                }
                Logger.logInfo("virtualDisplay, width:" + CtrlCenter.this.videoQuality.width + " height:"
                        + CtrlCenter.this.videoQuality.height);
                try {
                    // The reused display is pointed at the new surface and resized to the new
                    // video size at density 1.
                    if (Build.VERSION.SDK_INT >= 34 && CtrlCenter.this.virtualDisplay != null) {
                        // on API 34+ the existing display is reused
                        CtrlCenter.this.virtualDisplay.setSurface(this.inputSurface);
                        CtrlCenter.this.virtualDisplay.resize(CtrlCenter.this.videoQuality.width,
                                CtrlCenter.this.videoQuality.height, this.densityDpi);
                        Logger.logInfo("resize -----------------------------"
                                + String.valueOf(CtrlCenter.this.virtualDisplay));
                    } else {
                        CtrlCenter.this.virtualDisplay = CtrlCenter.this.mediaProjection.createVirtualDisplay(
                                "mirroring", CtrlCenter.this.videoQuality.width, CtrlCenter.this.videoQuality.height,
                                this.densityDpi, 1, this.inputSurface, null, null);
                    }
                } catch (SecurityException e) {
                    // A refused display releases the encoder and the projection and asks the
                    // requester for a new projection; the retry loop then waits until one is
                    // registered.
                    e.printStackTrace();
                    Logger.logInfo("SecurityException  stopProjection....");
                    this.releaseEncoder();
                    CtrlCenter.this.stopProjection();
                    Logger.logException(e);
                    if (CtrlCenter.this.projectionRequester != null) {
                        Logger.logInfo("requestProjection.....");
                        CtrlCenter.this.projectionRequester.requestProjection();
                    }
                    return -1;
                }
                Logger.logInfo("created virtual display: " + String.valueOf(CtrlCenter.this.virtualDisplay));
                this.recording = true;
                if (CtrlCenter.this.recorderStateListeners != null) {
                    synchronized (CtrlCenter.this.recorderStateListeners) {
                        for (final RecorderStateListener listener : CtrlCenter.this.recorderStateListeners) {
                            listener.onStart();
                        }
                    }
                }
                return 0;
            } catch (Exception e) {
                Logger.logException(e);
                return -1;
            }
        }

        /**
         * Always returns 0; releases the display only below API 34 because newer releases keep it
         * for reuse.
         */
        private int release() {
            this.recording = false;
            this.releaseEncoder();
            if (Build.VERSION.SDK_INT < 34 && CtrlCenter.this.virtualDisplay != null) {
                Logger.logInfo("shadow display exit.");
                CtrlCenter.this.virtualDisplay.release();
                CtrlCenter.this.virtualDisplay = null;
            }
            Logger.logInfo("release resource finish.");
            if (CtrlCenter.this.recorderStateListeners != null) {
                synchronized (CtrlCenter.this.recorderStateListeners) {
                    for (final RecorderStateListener listener : CtrlCenter.this.recorderStateListeners) {
                        listener.onStop();
                    }
                }
            }
            return 0;
        }

        /**
         * Asks the encoder for a key frame soon so a host joining or losing data can resume
         * decoding.
         */
        void requestSyncFrame() {
            this.lastSyncRequestTime = System.currentTimeMillis();
            final Bundle params = new Bundle();
            params.putInt("request-sync", 0);
            this.encoder.setParameters(params);
        }

        /**
         * Called from another thread; sets the exit flag, interrupts any sleep, then blocks until
         * run has ended or about two seconds have passed.
         */
        @Override
        public void interrupt() {
            Logger.logInfo("interrupt encoder task.");
            this.exitRequested = true;
            super.interrupt();
            // wait up to about two seconds for the task to finish
            int tries = 2000;
            // The wait ends early if the calling thread is itself interrupted.
            while (this.alive && --tries > 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    break;
                }
            }
            Logger.logInfo("waitExit: " + this.alive);
            if (this.alive) {
                Logger.logInfo("encoder task can't exit.");
            } else {
                Logger.logInfo("encoder task exit successfully.");
            }
        }

        /**
         * Throws at once if IO is not ready, which is why callers set ioReady before starting a
         * recorder.
         */
        @Override
        public void run() {
            if (!CtrlCenter.this.ioReady) {
                throw new RuntimeException("Why IO is not ready yet.");
            }
            this.setName("ScreenRecorder task");
            while (!this.exitRequested) {
                try {
                    // Polls once a second until a projection is registered or exit is requested.
                    while (!this.exitRequested && CtrlCenter.this.mediaProjection == null) {
                        Logger.logInfo("projection is null");
                        Thread.sleep(1000L);
                    }
                    // On failure the finally block still runs release, and the loop tries again
                    // two seconds later.
                    if (this.prepare() < 0) {
                        Logger.logInfo("IO connect ok, but create recorder failure, try after 2s.");
                        Thread.sleep(2000L);
                        continue;
                    }
                    this.recorderStats = new RecorderStats();
                    CtrlCenter.this.codecConfig = null;
                    while (!this.exitRequested) {
                        // Waits up to 100 ms, given in microseconds, for an encoded buffer.
                        final int index = this.encoder.dequeueOutputBuffer(this.bufferInfo, 100000L);
                        // output format changed
                        if (index == -2) {
                            // Config bytes are sent before any frame so the host can set up its
                            // decoder, and a key frame is requested to follow them.
                            CtrlCenter.this.codecConfig = this.getCodecConfig(this.encoder.getOutputFormat());
                            CtrlCenter.this.sendEncodedData(CtrlCenter.this.codecConfig);
                            this.requestSyncFrame();
                            continue;
                        }
                        // no output available yet
                        if (index == -1) {
                            Thread.sleep(1L);
                            continue;
                        }
                        if (index >= 0) {
                            // Frames that come before the config are dropped, but their buffers
                            // are still released below.
                            if (CtrlCenter.this.codecConfig != null) {
                                final ByteBuffer outputBuffer = this.encoder.getOutputBuffer(index);
                                // skip codec config buffers
                                if ((this.bufferInfo.flags & 2) == 0 && outputBuffer != null) {
                                    outputBuffer.remaining();
                                    ((Buffer) outputBuffer).position(this.bufferInfo.offset);
                                    ((Buffer) outputBuffer).limit(this.bufferInfo.offset + this.bufferInfo.size);
                                    // The buffer is framed to the info's range, so offset 0 and
                                    // size 4096 send exactly bytes 0 to 4095.
                                    CtrlCenter.this.sendEncodedBuffer(outputBuffer);
                                }
                                // Requests a key frame whenever more than a second has passed
                                // since the last request, giving roughly one per second.
                                if (System.currentTimeMillis() - this.lastSyncRequestTime > 1000L) {
                                    this.requestSyncFrame();
                                }
                            }
                            // Every dequeued buffer goes back to the encoder, or it would run out
                            // of output buffers and stall.
                            this.encoder.releaseOutputBuffer(index, false);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt during any sleep or wait ends the outer loop after release
                    // runs.
                    break;
                } catch (Exception e) {
                    // Other errors are logged, resources are released, and the outer loop sets up
                    // a new session.
                    Logger.logException(e);
                } finally {
                    this.release();
                }
            }
            // Lets a waiting interrupt call return.
            this.alive = false;
            Logger.logInfo("exit screen recorder.");
        }
    }

    /**
     * Holds one file's bytes in memory for the file channel, served only from inside the upgrade
     * folder.
     */
    class FileHelper {
        private File file;
        private byte[] data;

        public FileHelper() {
        }

        /**
         * Rejects paths that resolve outside the upgrade folder, then reads the file in 1 KB
         * blocks into memory; any failure leaves an empty helper.
         */
        public void load(String path) {
            try {
                File requested = new File(path);
                if (!this.isInUpgradeDir(requested)) {
                    throw new IOException("path outside upgrade folder: " + path);
                }
                this.file = requested;
                try (FileInputStream in = new FileInputStream(this.file)) {
                    byte[] b = new byte[1024];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    while (true) {
                        int n;
                        if ((n = in.read(b)) == -1) {
                            this.data = out.toByteArray();
                            out.close();
                            return;
                        }

                        out.write(b, 0, n);
                    }
                }
            } catch (Exception e) {
                Logger.logInfo("FileHelp init error.....");
                Logger.logException(e);
                // a file that can't be served is announced as empty
                this.file = null;
                this.data = new byte[0];
            }
        }

        /**
         * Shortens a read that runs past the end: a 1000-byte file with offset 900 and size 200
         * returns 100 bytes.
         */
        public byte[] readChunk(int offset, int size) {
            int totalSize = this.getSize();
            if (offset + size > totalSize) {
                size = totalSize - offset;
            }

            byte[] chunk = new byte[size];
            System.arraycopy(data, offset, chunk, 0, size);
            return chunk;
        }

        /**
         * Uses the file's length on disk at call time, and 0 when loading failed.
         */
        public int getSize() {
            if (this.file == null) {
                return 0;
            }
            return (int) this.file.length();
        }

        /**
         * Compares canonical paths, so ".." and links are resolved first; the trailing separator
         * keeps a sibling folder such as "/data/upgrade2" from matching "/data/upgrade".
         */
        private boolean isInUpgradeDir(File target) throws IOException {
            String base = new File(String.valueOf(FilePaths.upgradeDir)).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        }
    }

}
