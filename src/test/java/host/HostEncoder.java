package host;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stands in for the phone's hardware H.264 encoder, which Robolectric lacks: once configured it
 * reports the SPS and PPS for the configured size in its output format ("csd-0", "csd-1"), as an
 * encoder does. The pictures drawn on its input surface are the device's part and yield no frames
 * here.
 */
final class HostEncoder implements ShadowMediaCodec.CodecConfig.Codec {

    static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, new HostEncoder()));
    }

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

    /** Writes the bits of an H.264 parameter set, Exp-Golomb codes included. */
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
