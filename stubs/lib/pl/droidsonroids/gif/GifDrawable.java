// Stand-in for pl.droidsonroids.gif:android-gif-drawable, whose decoder is a native library this
// host lacks: a GIF drawable decoded by Android's own ImageDecoder.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.DrawableWrapper;

import java.io.IOException;

public class GifDrawable extends DrawableWrapper {

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(ImageDecoder.decodeDrawable(ImageDecoder.createSource(res, id)));
        // Like the library's drawable, an animated GIF plays from the start.
        if (getDrawable() instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) getDrawable()).start();
        }
    }

    /**
     * @param loopCount how many times the animation plays; 0 means forever
     */
    public void setLoopCount(int loopCount) {
        if (getDrawable() instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) getDrawable()).setRepeatCount(
                    loopCount == 0 ? AnimatedImageDrawable.REPEAT_INFINITE : loopCount - 1);
        }
    }
}
