package me.zennerel.live.widget;

import android.content.Context;
import android.util.AttributeSet;

import me.zennerel.common.widget.FlowLayout;

/**
 * Lays its children out left to right and wraps to a new row when a child no longer fits, like
 * words in a paragraph (the sub-label chips).
 */
public class StreamLayout extends FlowLayout {

    public StreamLayout(Context context) {
        super(context);
    }

    public StreamLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
