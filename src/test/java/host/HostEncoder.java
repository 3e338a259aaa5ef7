package host;

import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Display;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stands in for the phone's hardware H.264 encoder, which Robolectric lacks (a shadow of
 * MediaCodec, named in robolectric.properties). Once configured it reports the SPS and PPS for the
 * configured size in its output format ("csd-0", "csd-1"), as an encoder does. While the app's
 * virtual display draws into its input surface it yields one encoded picture per frame interval of
 * the configured frame rate: an IDR slice first and after each "request-sync", non-IDR slices
 * between. The pictures are plain grey: the slices hold no picture of the screen.
 */
@Implements(MediaCodec.class)
public class HostEncoder extends ShadowMediaCodec {

    static void install() {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(1 << 16, 1 << 16, new ParameterSets()));
    }

    @RealObject private MediaCodec codec;
    private Surface inputSurface;
    private Thread pictures;
    private volatile boolean running, syncRequested;

    @Implementation
    protected Surface createInputSurface() {
        return inputSurface = new Surface();
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        if (inputSurface == null) return;
        MediaFormat format = getInputFormat();
        running = true;
        syncRequested = true;
        pictures = new Thread(() -> encode(format), "host encoder");
        pictures.start();
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
    }

    @Implementation
    protected void native_stop() {
        running = false;
        if (pictures == null) return;
        try {
            pictures.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pictures = null;
    }

    @Implementation
    protected void native_release() {
        native_stop();
    }

    /** Queues a picture each frame interval, as the surface's frames would reach the encoder. */
    private void encode(MediaFormat format) {
        int mbW = (format.getInteger(MediaFormat.KEY_WIDTH) + 15) / 16, mbH = (format.getInteger(MediaFormat.KEY_HEIGHT) + 15) / 16;
        long interval = 1000000L / Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        int frameNum = 0, idrId = 0;
        try {
            for (long t = 0; running; t += interval) {
                Thread.sleep(interval / 1000);
                if (!virtualDisplayOn(displays)) continue;
                int index = codec.dequeueInputBuffer(interval / 2);
                if (index < 0) continue; // the app holds every buffer: this picture is dropped
                boolean idr = syncRequested;
                syncRequested = false;
                frameNum = idr ? 0 : (frameNum + 1) % 16;
                byte[] slice = idr ? idrSlice(mbW * mbH, idrId++ % 2) : skippedSlice(mbW * mbH, frameNum);
                codec.getInputBuffer(index).put(slice);
                codec.queueInputBuffer(index, 0, slice.length, t, idr ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
        } catch (InterruptedException | RuntimeException e) {
            // stopped or released meanwhile
        }
    }

    private static boolean virtualDisplayOn(DisplayManager displays) {
        for (Display d : displays.getDisplays()) {
            if (d.getType() == Display.TYPE_VIRTUAL && d.getState() == Display.STATE_ON) return true;
        }
        return false;
    }

    /**
     * An IDR picture of grey macroblocks: each one Intra 16x16 with DC prediction and no residual
     * (mb_type 3, chroma DC prediction, qp delta 0, an empty DC block).
     */
    private static byte[] idrSlice(int macroblocks, int idrPicId) {
        Bits b = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId).u(1, 0).u(1, 0).ue(0).ue(1);
        for (int i = 0; i < macroblocks; i++) b.ue(3).ue(0).ue(0).u(1, 1);
        return b.nal(0x65);
    }

    /** A P picture that repeats the one before: every macroblock skipped. */
    private static byte[] skippedSlice(int macroblocks, int frameNum) {
        return new Bits().ue(0).ue(5).ue(0).u(4, frameNum).u(1, 0).u(1, 0).u(1, 0).ue(0).ue(1).ue(macroblocks).nal(0x41);
    }

    /** Puts the SPS and PPS for the configured size in the output format. */
    private static final class ParameterSets implements CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
            int mbW = (w + 15) / 16, mbH = (h + 15) / 16;
            Bits sps = new Bits().u(8, 66).u(8, 0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
            if (mbW * 16 != w || mbH * 16 != h) {
                sps.u(1, 1).ue(0).ue((mbW * 16 - w) / 2).ue(0).ue((mbH * 16 - h) / 2);
            } else {
                sps.u(1, 0);
            }
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps.u(1, 0).nal(0x67)));
            Bits pps = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0);
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps.nal(0x68)));
        }
    }

    /** Writes the bits of an H.264 parameter set or slice, Exp-Golomb codes included. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        /** The NAL unit with its Annex-B start code, after the RBSP stop bit. */
        byte[] nal(int header) {
            u(1, 1);
            while (count != 0) u(1, 0);
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(0);
            nal.write(0);
            nal.write(0);
            nal.write(1);
            nal.write(header);
            nal.writeBytes(out.toByteArray());
            return nal.toByteArray();
        }
    }
}
