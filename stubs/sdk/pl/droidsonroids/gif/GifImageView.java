// Stand-in for android-gif-drawable's GifImageView: the served library decodes GIFs in its own native
// library, which has no JVM build; here the view is a plain ImageView showing the resource's first frame.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
