/*
 * Shows its drawable as a center-cropped circle inset by a fixed padding. While animating, it also
 * pulses that circle and draws a border ring plus an outward ripple. Every image setter turns the
 * drawable into a bitmap in updateBitmap, and updateShader wraps that bitmap in a BitmapShader
 * once the view is ready and sized. onDraw then recomputes the shader matrix on each frame through
 * updateMatrix. One repeating ValueAnimator writes the shared scale, ripple and rippleProgress
 * fields that onDraw reads, and startAnimation, stopAnimation, attach and detach drive the
 * animator through the animating flag.
 */
package me.zennerel.common.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import me.obvenia.peiwo.R.styleable as StyleableIds
import kotlin.math.max
import kotlin.math.sin

class CircleDiffuseImageView : AppCompatImageView {

    /**
     * Given a single value, the animator runs from 0 to π over one second and repeats without end.
     * The first half, 0 to π/2, shrinks the image and drives the ripple with rippleProgress going
     * from 0 to 1, and the second half only grows the image back. For example, at π/4 scale is 1 −
     * 0.707 × 0.1 ≈ 0.93 and rippleProgress is 0.5.
     */
    private val valueAnimator by lazy(LazyThreadSafetyMode.NONE) {
        ValueAnimator.ofFloat(Math.PI.toFloat()).apply {
            duration = 1000
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                if (!animating) return@addUpdateListener
                val value = animation.animatedValue as Float
                // sin is 0 at both ends and 1 at π/2, so scale goes from 1 to minScale and back to
                // 1.
                scale = (1 - sin(value.toDouble()) * (1 - minScale)).toFloat()
                if (value >= (Math.PI / 2).toFloat()) {
                    ripple = false
                } else {
                    ripple = true
                    rippleProgress = value / (Math.PI / 2).toFloat()
                }

                invalidate()
            }
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
        }
    }

    private var disableCircularTransformation = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            updateBitmap()
        }

    private var ready: Boolean = false
    private var pendingUpdate: Boolean = false
    private var bitmap: Bitmap? = null
    private lateinit var bitmapShader: BitmapShader
    private lateinit var matrixM: Matrix

    private var spreadDistance = 0f
    private var ripple = false
    private var rippleProgress = 0f
    private var animating = false

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var scale = 1f
    private val minScale = 0.9f

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Pixel sizes come from dp, rounded by adding 0.5 before truncating. At density 3 this gives
     * padding 36, borderWidth 3 and rippleWidth 3, so totalPadding is 42.
     */
    private val padding = (resources.displayMetrics.density * 12 + 0.5f).toInt()
    private val borderWidth = (resources.displayMetrics.density * 1 + 0.5f).toInt()
    private val rippleWidth = (resources.displayMetrics.density * 1 + 0.5f).toInt()
    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Space kept between the view edge and the image, counting both sides together; the image
     * diameter before scaling is width − totalPadding.
     */
    private val totalPadding
        get() = padding + borderWidth * 2

    private var borderColor = 0

    constructor(context: Context) : super(context) {
        init()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        val array = context.obtainStyledAttributes(attrs, StyleableIds.CircleDiffuseImageView, defStyleAttr, 0)
        array.getBoolean(StyleableIds.CircleDiffuseImageView_civ_border_overlay, DEFAULT_BORDER_OVERLAY)
        borderColor = array.getColor(StyleableIds.CircleDiffuseImageView_civ_border_color, 0)
        array.recycle()

        init()
    }

    /**
     * Runs after the constructors. An updateShader call made before this point only sets
     * pendingUpdate and is replayed here, and super.setScaleType is called directly so the
     * override that rejects other types is bypassed.
     */
    fun init() {
        super.setScaleType(DEFAULT_SCALE_TYPE)
        ready = true

        if (pendingUpdate) {
            updateShader()
            pendingUpdate = false
        }
    }

    private fun updateBitmap() {
        bitmap = if (disableCircularTransformation) null else drawableToBitmap(drawable)
        updateShader()
    }

    /**
     * Does nothing until init has run, and returns when both width and height are zero. With no
     * bitmap it only invalidates, so onDraw draws nothing. Otherwise it sets up both stroke paints
     * and builds a fresh CLAMP shader whose matrix is filled later by updateMatrix during onDraw,
     * so this has to complete before onDraw uses matrixM and bitmapShader.
     */
    private fun updateShader() {
        if (!ready) {
            pendingUpdate = true
            return
        }

        if (width == 0 && height == 0) {
            return
        }

        val bitmap = this.bitmap ?: run {
            invalidate()
            return
        }

        ripplePaint.style = Paint.Style.STROKE
        ripplePaint.strokeWidth = rippleWidth.toFloat()
        ripplePaint.color = borderColor

        // Distance the ripple can travel past the ring. At density 3 it is 21 − 1.5 − 1.5 = 18 px,
        // which brings the ripple's outer stroke edge to the view edge.
        spreadDistance = totalPadding * 0.5f - borderWidth * 0.5f - rippleWidth * 0.5f

        ringPaint.strokeWidth = borderWidth.toFloat()
        ringPaint.style = Paint.Style.STROKE
        ringPaint.color = borderColor

        matrixM = Matrix()
        bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        bitmapPaint.shader = bitmapShader

        invalidate()
    }

    /**
     * animating is set at once, while the start is posted to the view's queue; the isRunning check
     * avoids restarting a cycle already in progress.
     */
    fun startAnimation() {
        animating = true
        post {
            if (!valueAnimator.isRunning) {
                valueAnimator.start()
            }
        }
    }

    override fun getScaleType() = CircleDiffuseImageView.DEFAULT_SCALE_TYPE

    /**
     * Scale and progress are reset immediately, while the cancel and the redraw are posted.
     */
    fun stopAnimation() {
        animating = false
        scale = 1f
        rippleProgress = 0f
        post {
            if (valueAnimator.isRunning || valueAnimator.isStarted) {
                valueAnimator.cancel()
            }
            invalidate()
        }
    }

    /**
     * After moving the origin to the view center, save and translate shift it to the top-left of
     * the scaled image square, so the matrix from updateMatrix lines up with the circle; restore
     * returns to the center for the ring and ripple. At width 300, density 3 and scale 1, the
     * image radius is (300 − 42)/2 − 3 = 126 and the ring radius is 150 − 21 + 1.5 = 130.5.
     */
    override fun onDraw(canvas: Canvas) {
        if (disableCircularTransformation) {
            super.onDraw(canvas)
            return
        }

        bitmap ?: return

        canvas.translate(width * 0.5f, height * 0.5f)
        canvas.save()
        canvas.translate(-(width - totalPadding) * scale * 0.5f, -(height - totalPadding) * scale * 0.5f)
        updateMatrix()
        canvas.drawCircle((width - totalPadding) * scale * 0.5f, (height - totalPadding) * scale * 0.5f, (width - totalPadding) * scale * 0.5f - borderWidth, bitmapPaint)
        canvas.restore()

        // The ring and the ripple appear only while animating.
        if (!animating) return

        //draw ring
        canvas.drawCircle(0f, 0f, width * 0.5f - totalPadding * 0.5f + borderWidth * 0.5f, ringPaint)


        if (ripple) {
            // Above 200, meaning rippleProgress under about 0.22, the ripple is fully opaque at
            // its base width; after that it fades and thins. With rippleWidth 3 at rippleProgress
            // 0.5, alpha is 127 + 50 = 177 and the stroke is 3 × 0.8 = 2.4.
            var alpha = (255 * (1 - rippleProgress)).toInt()
            if (alpha > 200) {
                ripplePaint.alpha = 255
                ripplePaint.strokeWidth = rippleWidth.toFloat()
            } else {
                ripplePaint.alpha = alpha + 50
                ripplePaint.strokeWidth = rippleWidth * (1 - rippleProgress + 0.3f)
            }

            // The radius grows from the ring radius by up to spreadDistance; with the numbers
            // above, it goes from 130.5 to 148.5.
            canvas.drawCircle(0f, 0f, width * 0.5f - totalPadding * 0.5f + borderWidth * 0.5f + spreadDistance * rippleProgress, ripplePaint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (animating && !valueAnimator.isRunning) {
            valueAnimator.start()
        }
    }

    /**
     * Cancels without clearing animating, so onAttachedToWindow resumes the animation when the
     * view is attached again.
     */
    override fun onDetachedFromWindow() {
        if (valueAnimator.isStarted) {
            valueAnimator.cancel()
        }
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader()
    }

    /**
     * Only true is rejected; false is accepted but not passed on to the superclass.
     */
    override fun setAdjustViewBounds(adjustViewBounds: Boolean) {
        if (adjustViewBounds) {
            throw IllegalArgumentException("adjustViewBounds not supported.")
        }
    }

    /**
     * Recolors both strokes without invalidating, so the new color shows on the next draw.
     */
    fun setBorderColor(borderColor: Int) {
        this.borderColor = borderColor
        ringPaint.color = borderColor
        ripplePaint.color = borderColor
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        updateBitmap()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateBitmap()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        updateBitmap()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        updateBitmap()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        updateShader()
    }

    override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
        super.setPaddingRelative(start, top, end, bottom)
        updateShader()
    }

    /**
     * Only CENTER_CROP is accepted, and it changes nothing because init already set it; any other
     * type throws.
     */
    override fun setScaleType(scaleType: ImageView.ScaleType) {
        if (scaleType == CircleDiffuseImageView.DEFAULT_SCALE_TYPE) {
            return
        }

        throw IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType))
    }

    /**
     * A BitmapDrawable yields its own bitmap, a ColorDrawable is painted into a 2×2 bitmap, and
     * any other drawable is rendered at its intrinsic size. A drawable without an intrinsic size
     * reports −1, which makes createBitmap throw, so it ends in the catch block and returns null.
     */
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        } else if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        try {
            val bitmap: Bitmap = if (drawable is ColorDrawable) {
                Bitmap.createBitmap(CircleDiffuseImageView.DEFAULT_COLOR_BITMAP_SIZE, CircleDiffuseImageView.DEFAULT_COLOR_BITMAP_SIZE, CircleDiffuseImageView.BITMAP_CONFIG)
            } else {
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, CircleDiffuseImageView.BITMAP_CONFIG)
            }

            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Maps the bitmap onto the scaled square like center-crop: the larger of the two scale factors
     * covers the square, and the overflowing axis is centered with a negative offset. For example,
     * a 100×200 bitmap in a 258×258 square gives scale 2.58 and height 516, so dy = (258 − 516)/2
     * = −129.
     */
    private fun updateMatrix() {
        matrixM.reset()

        val bitmap = this.bitmap ?: return

        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()

        val drawableWidth = (width - totalPadding) * scale
        val drawableHeight = (height - totalPadding) * scale

        val scaleX = drawableWidth / bitmapWidth
        val scaleY = drawableHeight / bitmapHeight

        val scale: Float
        var dx = 0f
        var dy = 0f

        scale = max(scaleX, scaleY)

        if (scaleX > scaleY) {
            dy = (drawableHeight - bitmapHeight * scale) * 0.5f
        } else if (scaleX < scaleY) {
            dx = (drawableWidth - bitmapWidth * scale) * 0.5f
        }

        matrixM.setScale(scale, scale)
        matrixM.postTranslate(dx, dy)

        bitmapShader.setLocalMatrix(matrixM)
    }

    companion object {
        private val DEFAULT_BORDER_OVERLAY = false
        private val DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP
        private val BITMAP_CONFIG = Bitmap.Config.ARGB_8888
        private var DEFAULT_COLOR_BITMAP_SIZE = 2
    }
}
