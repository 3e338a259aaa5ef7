// Stand-in for pl.droidsonroids.gif:android-gif-drawable, whose decoder is a native library this
// host lacks: an ImageView whose GIF src is shown as a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGifSrc(attrs);
    }

    // ImageView has already set src as a still image; a GIF src is set again as a GifDrawable.
    private void setGifSrc(AttributeSet attrs) {
        int id = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (id == 0) {
            return;
        }
        TypedValue value = new TypedValue();
        getResources().getValue(id, value, true);
        if (value.string == null || !value.string.toString().endsWith(".gif")) {
            return;
        }
        try {
            setImageDrawable(new GifDrawable(getResources(), id));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
