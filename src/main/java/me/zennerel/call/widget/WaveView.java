/*
 * Draws an animated water-wave fill inside a square, or inside a circle with a progress ring and
 * an icon. initShader runs once, on the first size change with a non-zero size. It paints sine
 * waves into a bitmap the size of the view and wraps that bitmap in a shader. onDraw never
 * repaints the bitmap. Each frame it only moves and stretches the shader through a matrix built
 * from the four ratio fields. The ObjectAnimators in startAnimation and animateToPercent change
 * those ratios through the public setters, and each setter triggers a redraw.
 */
package me.zennerel.call.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.call.DrawableRes;
import app.util.UiUtils;

/**
 * 水波纹 view
 */
public class WaveView extends View {

    public static final ShapeType DEFAULT_SHAPE = ShapeType.SQUARE;
    public Paint wavePaint, borderPaint, arcPaint, iconPaint;
    public Matrix shaderMatrix;
    // 画方形或者圆形
    public ShapeType shapeType;
    public BitmapShader waveShader;
    // 波纹的宽度
    public float waveWidth;
    // 振幅
    public float amplitude;
    /**
     * Radians per pixel, set to 2π/width so that exactly one sine period spans the bitmap width.
     */
    public double angularFrequency;
    public float centerY;

    /**
     * The baseline of 0.05 matches the 5% amplitude painted into the bitmap, so at this value
     * onDraw scales the wave vertically by exactly 1.
     */
    public float amplitudeRatio = 0.05f;
    public float waveLengthRatio = 1.0f;
    /**
     * 0.5 leaves the painted wave where it is; onDraw moves it up for larger values and down for
     * smaller ones.
     */
    public float waterLevelRatio = 0.5f;
    /**
     * Horizontal offset as a fraction of the view width; 0 and 1 give the same picture because the
     * shader repeats horizontally.
     */
    public float waveShiftRatio = 0f;
    /**
     * Fraction of the circular progress ring to draw, from 0 to 1; at exactly 1 the circle branch
     * draws the icon instead of the wave.
     */
    public float percent;

    public RectF arcBounds;
    public Bitmap icon;
    public Rect iconSrcRect, iconDestRect;
    /**
     * Stroke of the circular progress ring (3dp). This is separate from the stroke of borderPaint,
     * which onDraw reads into a local of the same name.
     */
    public int borderWidth;

    public AnimatorSet animatorSet;
    public ObjectAnimator shiftAnimator;
    public ObjectAnimator waterLevelAnimator;
    public ObjectAnimator amplitudeAnimator;
    public ObjectAnimator percentAnimator;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shapeType = DEFAULT_SHAPE;
        init(context);
    }

    public final void init(Context context) {
        borderWidth = UiUtils.dpToPx(context, 3.0F);
        shaderMatrix = new Matrix();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
    }

    /**
     * 创建shader 为了避免重复创建
     */
    public final void initShader() {
        // The bitmap is built only once, so later size changes keep the first wave bitmap and its
        // amplitude and centre values.
        if(waveShader != null) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // Example: a 200×100 view gives about 0.0314 rad/px, an amplitude of 5 px and a centre
        // line at y = 50.
        double defaultAngularFrequency = 2.0f * Math.PI / width;
        amplitude = height * 0.05f;
        centerY = height * 0.5f;
        angularFrequency = defaultAngularFrequency;
        waveWidth = width;

        //create bitmap shader
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint wavePaint = new Paint();
        wavePaint.setStrokeWidth(2);
        wavePaint.setAntiAlias(true);
        // One extra column and row are used so that column index width, where the sine returns to
        // its starting value, is also painted.
        int waveIntegerWidth = width + 1;
        int waveIntegerHeight = height + 1;
        float[] wavePointsY = new float[waveIntegerWidth];
        int[] waterColorsA;
        int[] waterColorsB;
        int[] waterColorsC;
        // The circle style uses more opaque gradients and a third layer; the square style uses
        // faint first and second layers.
        if(shapeType == ShapeType.CIRCLE) {
            waterColorsA = new int[]{0xFF55BFFF, 0xFF8BFFE6};
            waterColorsB = new int[]{0xE65861D9, 0x1A5861D9};
            waterColorsC = new int[]{0xE635D4FC, 0x1A35D4FC};
        } else {
            waterColorsA = new int[]{0x2235D4FC, 0x0035D4FC};
            waterColorsB = new int[]{0x225861D9, 0x005861D9};
            waterColorsC = new int[]{0xE635D4FC, 0x1A35D4FC};
        }
        wavePaint.setShader(new LinearGradient(0, 0, 0, height,
                waterColorsA, null, Shader.TileMode.CLAMP));
        // Each column i gets a vertical line from the sine value down past the bottom edge, which
        // fills everything below the curve. The y values are stored so the later layers can reuse
        // them at an offset.
        for (int i = 0; i < waveIntegerWidth; i++) {
            // 得到水平x所对应的y值
            double y = centerY + (amplitude * Math.sin(angularFrequency * i));
            canvas.drawLine(i, (float) y, i, waveIntegerHeight, wavePaint);
            wavePointsY[i] = (float) y;
        }

        wavePaint.setShader(new LinearGradient(0, 0, 0, height,
                waterColorsB, null, Shader.TileMode.CLAMP));

        // The second layer reads the same curve shifted by a quarter period. For width 200 the
        // shift is 50, so i = 180 reads index 230 % 201 = 29.
        int quarterWaveWidth = (int) (waveWidth / 4);
        for (int i = 0; i < waveIntegerWidth; i++) {
            // 取错开四分之一波长后的y值
            int shiftedIndex = i + quarterWaveWidth;
            if (shiftedIndex >= waveIntegerWidth) {
                shiftedIndex %= waveIntegerWidth;
            }
            canvas.drawLine(i, wavePointsY[shiftedIndex], i, waveIntegerHeight, wavePaint);
        }
        // These CIRCLE-only paints, bounds and icon are created only here, so onDraw's circle
        // branch needs this method to have run while shapeType was CIRCLE.
        if(shapeType == ShapeType.CIRCLE) {
            wavePaint.setShader(new LinearGradient(0, 0, 0, height,
                    waterColorsC, null, Shader.TileMode.CLAMP));
            int halfWaveWidth = (int) (waveWidth / 2);
            for (int i = 0; i < waveIntegerWidth; i++) {
                // 取错开二分之一波长后的y值
                int shiftedIndex = i + halfWaveWidth;
                if (shiftedIndex >= waveIntegerWidth) {
                    shiftedIndex %= waveIntegerWidth;
                }
                canvas.drawLine(i, wavePointsY[shiftedIndex], i, waveIntegerHeight, wavePaint);
            }

            // 绘制圆形进度
            arcPaint = new Paint();
            LinearGradient gradient = new LinearGradient(0, 0, 0, height,
                    new int[]{0xFF55BFFF, 0xFF8BFFE6}, null, Shader.TileMode.CLAMP);
            arcPaint.setShader(gradient);
            arcPaint.setShader(gradient);
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(borderWidth);
            // A square with side equal to the height, inset by half the ring stroke so the whole
            // stroke stays inside the view.
            arcBounds = new RectF(borderWidth / 2, borderWidth / 2, height - borderWidth / 2, height - borderWidth / 2);
            icon = ((BitmapDrawable)getResources().getDrawable(DrawableRes.call_garrotor_anonymous)).getBitmap();
            iconSrcRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            int iconLeft = width / 2 - icon.getWidth() / 2;
            int iconTop = width / 2 - icon.getHeight() / 2;
            int iconRight = iconLeft + icon.getWidth();
            int iconBottom = iconTop + icon.getHeight();
            iconDestRect = new Rect(iconLeft, iconTop, iconRight, iconBottom);
            iconPaint = new Paint();
            iconPaint.setColor(0x8045B0E6);
            // SRC_IN draws this colour only where the pixels underneath already have alpha.
            iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            iconPaint.setAntiAlias(true);
        }

        // REPEAT lets the horizontal shift loop without a seam. CLAMP stretches the top and bottom
        // rows when the wave is moved up or down.
        waveShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        // The local paint above only draws into the bitmap; the shader goes on the field paint
        // that onDraw uses.
        this.wavePaint.setShader(waveShader);
    }

    /**
     * 开启水波纹 波及左右移动动画
     */
    public void startAnimation() {
        // animatorSet is shared with animateToPercent. If that method created it, this call
        // restarts its shift, water-level and percent animators instead.
        if(animatorSet != null && animatorSet.isRunning()) {
            return;
        }
        if(shiftAnimator == null) {
            // A linear move from 0 to 1 every 4 s, which scrolls the wave by one full width (one
            // period) and then repeats.
            shiftAnimator = ObjectAnimator.ofFloat(this, "waveShiftRatio", 0f, 1f);
            shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
            shiftAnimator.setDuration(4000);
            shiftAnimator.setInterpolator(new LinearInterpolator());
        }
        if(amplitudeAnimator == null) {
            // Goes back and forth between 0.05 and 0.12, which onDraw turns into a vertical scale
            // between 1 and 2.4.
            amplitudeAnimator = ObjectAnimator.ofFloat(this, "amplitudeRatio",
                    0.05f, 0.12f);
            amplitudeAnimator.setRepeatCount(ValueAnimator.INFINITE);
            amplitudeAnimator.setRepeatMode(ValueAnimator.REVERSE);
            amplitudeAnimator.setDuration(8000);
            amplitudeAnimator.setInterpolator(new LinearInterpolator());
        }
        // The set is built once and reused, so later calls restart the same child animators.
        if(animatorSet == null) {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(shiftAnimator, amplitudeAnimator);
        }
        animatorSet.start();
    }

    //if there's wave shift and wave width, calculate the matrix and set it to bitmap shader
    @Override
    public void onDraw(Canvas canvas) {
        if (waveShader != null) {
            // The shader is put back on the paint if the else branch below removed it during an
            // earlier draw made before the shader existed.
            if(wavePaint.getShader() == null) {
                wavePaint.setShader(waveShader);
            }
            // The vertical scale pivots on the centre line, so amplitude changes stretch the
            // crests and troughs around the midline. For example, an amplitudeRatio of 0.1 doubles
            // the painted 5% amplitude.
            shaderMatrix.setScale(
                    waveLengthRatio / 1.0F,
                    amplitudeRatio / 0.05f,
                    0,
                    centerY
            );
            // With waterLevelRatio = 1 the y shift is −0.5·height, which moves the midline from
            // half height to the top. With 0 it is +0.5·height, which puts the midline at the
            // bottom.
            shaderMatrix.postTranslate(
                    waveShiftRatio * getWidth(),
                    (0.5f - waterLevelRatio) * getHeight()
            );
            waveShader.setLocalMatrix(shaderMatrix);
            // The local value is the stroke set by setBorder, or 0 when setBorder has never been
            // called.
            float borderWidth = borderPaint == null ? 0 : borderPaint.getStrokeWidth();
            switch (shapeType) {
                case SQUARE:
                    if (borderWidth > 0) {
                        // The rectangle is inset by half the stroke so the stroke, which is
                        // centred on the path, is not clipped at the view edges.
                        float borderRadius = borderWidth / 2f;
                        canvas.drawRect(
                                borderRadius,
                                borderRadius,
                                getWidth() - borderRadius - 0.5f,
                                getHeight() - borderRadius - 0.5f,
                                borderPaint);
                    }
                    // The wave fill sits inside the border by the full border stroke.
                    canvas.drawRect(
                            borderWidth,
                            borderWidth,
                            getWidth() - borderWidth,
                            getHeight() - borderWidth,
                            wavePaint);

                    break;
                case CIRCLE:
                    // Radius of the wave circle: half the width minus both the setBorder stroke
                    // and the progress ring stroke, so the circle sits inside both.
                    float tempBorderWidth = getWidth() / 2f - borderWidth - this.borderWidth;
                    // The ring starts at the top (−90°) and sweeps clockwise; for example, percent
                    // 0.25 gives a 90° sweep.
                    canvas.drawArc(arcBounds, -90f, 360 * percent, false, arcPaint);
                    // The exact comparison with 1 only matches once the animation or a caller has
                    // set percent to exactly 1f.
                    if(percent == 1.f) {
                        // 画内切圆
                        canvas.drawCircle(getWidth() / 2, getHeight() / 2, tempBorderWidth, iconPaint);
                        canvas.drawBitmap(icon, iconSrcRect, iconDestRect, null);
                    }else {
                        if (borderWidth > 0) {
                            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (getWidth() - borderWidth) / 2f - 1f,
                                    borderPaint);
                        }
                        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, tempBorderWidth, wavePaint);
                    }
                    break;
            }
        } else {
            wavePaint.setShader(null);
        }
    }

    public void animateToPercent(float startWaterLevelRatio, long duration) {
        // This is a direct field write and does not go through the setter, so it causes no
        // invalidate; the next animated frame redraws with the flat amplitude.
        this.amplitudeRatio = 0.05f;
        // If startAnimation created the shift animator first, it keeps its 4 s period rather than
        // this 3 s one.
        if(shiftAnimator == null) {
            shiftAnimator = ObjectAnimator.ofFloat(this, "waveShiftRatio", 0f, 1f);
            shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
            shiftAnimator.setDuration(3000);
            shiftAnimator.setInterpolator(new LinearInterpolator());
        }
        if(waterLevelAnimator == null) {
            waterLevelAnimator = ObjectAnimator.ofFloat(this, "waterLevelRatio", startWaterLevelRatio, 1f);
            waterLevelAnimator.setInterpolator(new LinearInterpolator());
        }
        // The start value and duration are applied on every call, because the animator may already
        // exist from an earlier call.
        waterLevelAnimator.setFloatValues(startWaterLevelRatio, 1f);
        waterLevelAnimator.setDuration(duration);

        if(percentAnimator == null) {
            percentAnimator = ObjectAnimator.ofFloat(this, "percent", startWaterLevelRatio, 1f);
            percentAnimator.setInterpolator(new LinearInterpolator());
        }
        percentAnimator .setFloatValues(startWaterLevelRatio, 1f);
        percentAnimator.setDuration(duration);

        // A set built by startAnimation does not hold percentAnimator, so it is cancelled and
        // replaced with one that runs shift, water level and percent together.
        if (animatorSet == null || !animatorSet.getChildAnimations().contains(percentAnimator)) {
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(shiftAnimator, waterLevelAnimator, percentAnimator);
        }
        animatorSet.start();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first non-zero size is the earliest point at which the measured width and height
        // exist for building the bitmap.
        initShader();
    }

    /**
     * 停止动画
     */
    public void cancelAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // View.clearAnimation stops a view Animation; it does not affect the animator set
        // cancelled above.
        clearAnimation();
    }

    //setters and getters

    public float getAmplitudeRatio() {
        return amplitudeRatio;
    }

    /**
     * set amplitude ratio
     */
    public void setAmplitudeRatio(float amplitudeRatio) {
        // Setting the same value again is ignored, which avoids redundant redraws on animation
        // frames that repeat a value.
        if(this.amplitudeRatio != amplitudeRatio) {
            this.amplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }

    public float getWaveLengthRatio() {
        return waveLengthRatio;
    }

    /**
     * set wave length ratio
     */
    public void setWaveLengthRatio(float waveLengthRatio) {
        // This setter does not call invalidate, so the new ratio appears at the next redraw caused
        // by something else.
        this.waveLengthRatio = waveLengthRatio;
    }

    public float getPercent() {
        return percent;
    }

    /**
     * set圆形的百分比
     */
    public void setPercent(float percent) {
        // Once percent has reached 1, the next call cancels the running animator set before the
        // new value is compared and stored.
        if (this.percent == 1f) {
            cancelAnimation();
        }
        if (this.percent != percent) {
            this.percent = percent;
            invalidate();
        }
    }

    public float getWaterLevelRatio() {
        return waterLevelRatio;
    }

    /**
     * set water level ratio
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        if(this.waterLevelRatio != waterLevelRatio) {
            this.waterLevelRatio = waterLevelRatio;
            invalidate();
        }
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    /**
     * set wave shift ratio
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        if(this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    public void setShapeType(ShapeType shapeType) {
        // Only a redraw follows; the wave bitmap and the circle-only paints made by initShader are
        // not rebuilt.
        this.shapeType = shapeType;
        invalidate();
    }

    public void setBorder(int width, int color) {
        // The paint is created once; later calls only update its colour and stroke width, and
        // onDraw reads that width as the border inset.
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        borderPaint.setColor(color);
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }
}
