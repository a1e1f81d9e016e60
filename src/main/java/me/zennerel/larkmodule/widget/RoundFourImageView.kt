/*
 * An image view clipped to a rounded rectangle, with four corner radii and a border width read
 * from XML. onMeasure forces the view to be square from the width spec and sizes the content and
 * stroke rectangles. onDraw clips to the rounded shape on API 21 and above, lets the image view
 * draw, and then strokes the border twice with different blend modes, the second time in a color
 * chosen by gender. Below API 21 no clip is made, and a rank-colored rectangle is composited
 * behind the content instead. Setting gender or rankColor requests a redraw.
 */
package me.zennerel.larkmodule.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import app.prefs.R

class RoundFourImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * These defaults are in pixels. init replaces them only when the view is inflated with
     * attributes, and getDimension also returns pixels.
     */
    private var leftTopRadius = 43f
    private var leftBottomRadius = 28f
    private var rightTopRadius = 28f
    private var rightBottomRadius = 43f
    private var strokeWidth = 6f
    private var contentRect = RectF()
    private var strokeRect = RectF()
    private var clipPath = Path()
    private var strokePath = Path()
    private var radii: FloatArray
    private var imagePaint = Paint()
    private var borderPaint = Paint()
    private var strokePaint = Paint()
    private var rankPaint = Paint()
    private var drawFilter: PaintFlagsDrawFilter
    private val femaleColor = Color.parseColor("#FFBABA")
    private val maleColor = Color.parseColor("#5DD7DE")
    private val normalRankColor = Color.parseColor("#0B1A35")
    private val topRankColor = Color.parseColor("#28344E")
    var gender = false
        set(value) {
            field = value
            postInvalidate()
        }
    var rankColor = false
        set(value) {
            field = value
            postInvalidate()
        }

    init {
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.RoundFourImageView, defStyleAttr, 0)
            leftTopRadius = ta.getDimension(R.styleable.RoundFourImageView_left_top_radio, 43f)
            leftBottomRadius = ta.getDimension(R.styleable.RoundFourImageView_left_bottom_radio, 28f)
            rightTopRadius = ta.getDimension(R.styleable.RoundFourImageView_right_top_radio, 28f)
            rightBottomRadius = ta.getDimension(R.styleable.RoundFourImageView_right_bottom_radio, 43f)
            strokeWidth = ta.getDimension(R.styleable.RoundFourImageView_stroke_width, 6f)
            ta.recycle()
        }
        // Path.addRoundRect reads x/y pairs clockwise from the top-left corner, so each corner's
        // radius is repeated for both axes in the order top-left, top-right, bottom-right,
        // bottom-left.
        radii = floatArrayOf(
                leftTopRadius,
                leftTopRadius,
                rightTopRadius,
                rightTopRadius,
                rightBottomRadius,
                rightBottomRadius,
                leftBottomRadius,
                leftBottomRadius
        )
        // While this filter is set on the canvas it turns on anti-aliasing and bitmap filtering
        // for all drawing, but it is only applied on API 21 and above.
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        imagePaint.let {
            it.isAntiAlias = true
            it.isFilterBitmap = true
            it.style = Paint.Style.FILL_AND_STROKE
            // With DST_ATOP the pixels already drawn stay on top inside the stroked area, and the
            // paint color shows only where they are transparent.
            it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
        }
        borderPaint.let {
            it.isAntiAlias = true
            it.color = Color.parseColor("#b2404047")
        }
        strokePaint.let {
            it.isAntiAlias = true
            it.isFilterBitmap = true
            it.style = Paint.Style.STROKE
            // SRC_ATOP paints only over pixels that already exist. The first pass filled the ring,
            // so this pass tints the whole border.
            it.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        }
        rankPaint.let {
            it.isAntiAlias = true
            it.style = Paint.Style.FILL_AND_STROKE
            // DST_OVER puts the rank color behind the content, so it shows only through
            // transparent pixels.
            it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The clip is set before super.onDraw so that the image's corners are cut to the
            // radii.
            clipPath.addRoundRect(contentRect, radii, Path.Direction.CW)
            canvas.clipPath(clipPath)
            canvas.drawFilter = drawFilter
        }
        super.onDraw(canvas)
        // strokeRect is inset by half the stroke width so the whole stroke stays inside
        // contentRect. For example, a width of 6 on a 100px view gives a rectangle from 3 to 97.
        strokePath.addRoundRect(strokeRect, radii, Path.Direction.CW)
        imagePaint.strokeWidth = strokeWidth
        // The first pass always uses maleColor, and gender only affects the second pass.
        imagePaint.color = maleColor
        canvas.drawPath(strokePath, imagePaint)
        if (gender) {
            strokePaint.color = maleColor
        } else {
            strokePaint.color = femaleColor
        }
        strokePaint.strokeWidth = strokeWidth
        canvas.drawPath(strokePath, strokePaint)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (rankColor) {
                rankPaint.color = topRankColor
            } else {
                rankPaint.color = normalRankColor
            }
            canvas.drawRect(contentRect, rankPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec for both dimensions makes the view square. A 120px width spec
        // yields 120x120, and the height spec is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        val w = measuredWidth.toFloat()
        contentRect.set(0f, 0f, w, w)
        strokeRect.set(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, w - strokeWidth / 2f)
    }
}
