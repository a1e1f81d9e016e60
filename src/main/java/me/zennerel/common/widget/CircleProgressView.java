/*
 * Draws a circular progress ring. An arc in arcColor starts at the top and covers progress percent
 * of the circle, and the remainder is drawn in baseColor. Progress is set directly through
 * setProgress, or advanced one step per tick by setDrawDuration. That method uses an Rx interval
 * observed on the main thread, notifies a listener, and stops itself at 100. Subscriptions go into
 * a CompositeDisposable that is cleared on detach.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.obvenia.peiwo.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class CircleProgressView extends View {

    public RectF arcRect;
    public Paint paint;
    public int progress;
    public CompositeDisposable disposables;
    /** 底色 */
    public int baseColor;
    /** 弧线颜色 */
    public int arcColor;
    /** 弧线宽度 */
    public float arcWidth;
    /**
     * Gates the listener callbacks, so after cancelProgress no callback fires even if a tick has
     * already been queued.
     */
    public boolean running = true;
    public Disposable subscription;

    public CircleProgressView(Context context) {
        super(context);
        initPaint();
    }

    public final void initPaint() {
        disposables = new CompositeDisposable();
        paint = new Paint();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initPaint();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView,
                defStyleAttr, 0);
        // Defaults apply when an attribute is absent: mid-grey base, white arc, and an 8 px width.
        baseColor = typedArray.getColor(R.styleable.CircleProgressView_baseColor, Color.rgb(122, 122, 122));
        arcColor = typedArray.getColor(R.styleable.CircleProgressView_arcColor, Color.parseColor("#ffffff"));
        arcWidth = typedArray.getDimension(R.styleable.CircleProgressView_arcWidth, 8);
        typedArray.recycle();
        initPaint();
    }

    /**
     * 设置底色
     */
    public void setBaseColor(int baseColor) {
        if (this.baseColor == baseColor) {
            return;
        }
        this.baseColor = baseColor;
        invalidate();
    }

    public int getBaseColor() {
        return baseColor;
    }

    /**
     * 设置弧线宽度
     */
    public void setArcWidth(float width) {
        if (this.arcWidth == width) {
            return;
        }
        this.arcWidth = width;
        invalidate();
    }

    public float getArcWidth() {
        return arcWidth;
    }

    @Override
    public void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(arcWidth);
        paint.setColor(arcColor);
        paint.setStyle(Paint.Style.STROKE);

        // The rectangle is computed once, at the first draw, from the width alone. For width 100
        // and arcWidth 8 it is (8, 8, 92, 92), which keeps the centred stroke inside the view.
        if (arcRect == null) {
            arcRect = new RectF(0, 0, getWidth() - arcWidth * 2
                    , getWidth() - arcWidth * 2);
            arcRect.offset(arcWidth, arcWidth);
        }

        // Integer arithmetic truncates; for progress 33 the angle is 11880 / 100 = 118°.
        int currentAngle = 360 * progress / 100;
        canvas.drawArc(arcRect, -90, currentAngle, false, paint);
        paint.setColor(baseColor);
        // A negative sweep runs counter-clockwise from the top and covers the remaining 242° in
        // the 33% example.
        canvas.drawArc(arcRect, -90, -(360 - currentAngle), false, paint);
    }

    public void setProgress(int progress) {
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("progress error");
        }
        this.progress = progress;
        // postInvalidate is used so this setter also works when called off the main thread.
        postInvalidate();
    }

    public void setDrawDuration(int duration, final ProgressListener listener) {
        cancelProgress();
        running = true;
        // The duration is spread over 100 steps; for example, 3000 ms gives a 30 ms tick. Ticks of
        // 16 ms or less become 20 ms, so 1000 ms actually takes about 2 s.
        int interval = duration / 100;
        progress = 0;
        // 时长不能被100整除时进度从-1开始计数
        if(duration % 100 != 0) {
            // Starting at −1 adds one extra tick; the first tick then reports progress 0. For
            // example, 3050 ms gives 101 ticks of 30 ms.
            progress = -1;
        }
        subscription = Observable.interval(interval > 16 ? interval : 20, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Long>) aLong -> {
                    progress++;
                    // onComplete fires once, at the tick that reaches 100; cancelProgress then
                    // stops further ticks and callbacks.
                    if (progress >= 100) {
                        progress = 100;
                        if(listener != null && running){
                            listener.onComplete();
                        }
                        cancelProgress();
                        postInvalidate();
                    } else {
                        postInvalidate();
                        if(listener != null && running){
                            listener.onProgress(progress);
                        }
                    }
                });
        disposables.add(subscription);
    }

    public void cancelProgress() {
        running = false;
        if (subscription != null) {
            // CompositeDisposable.remove also disposes the subscription, which stops the interval.
            disposables.remove(subscription);
        }
    }

    public interface ProgressListener {
        void onComplete();
        void onProgress(int progress);
    }
}
