/*
 * Image view whose setMPointF places the view's visual left and top at the point's coordinates.
 */
package me.zennerel.live.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;

public class MoveImageView extends AppCompatImageView {

    public MoveImageView(Context context) {
        super(context);
    }

    public void setMPointF(PointF pointF) {
        setX(pointF.x);
        setY(pointF.y);
    }


}
