/*
 * Draws a stroked arc inside a square view, starting at the 3 o'clock position, with a sweep of
 * progress times 360 degrees. Colour and stroke width come from the RingProgressBar styleable
 * attributes, and the ring bounds are recomputed on each measure.
 */
package me.zennerel.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.base.common.R

class RingProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var progressColor: Int = 0
    private var ringWidth: Float = 0.toFloat()
    /**
     * A value of 1 draws a full ring; postInvalidate lets the setter be called off the main
     * thread.
     */
    var progress: Float = 1f
        //外部设置进度之后 立即通知更新View
        set(process) {
            field = process
            postInvalidate()
        }
    private lateinit var ringPaint: Paint
    private val ringBounds = RectF()

    fun resetProgress() {
        progress = 1f
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RingProgressBar)
        if (array != null) {
            progressColor = array.getColor(R.styleable.RingProgressBar_progress_color, Color.GREEN)
            ringWidth = array.getDimension(R.styleable.RingProgressBar_ring_width, 5f)
            array.recycle()
        }
        ringPaint = Paint()
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = ringWidth
        ringPaint.isAntiAlias = true
        ringPaint.strokeCap = Paint.Cap.ROUND
        ringPaint.strokeWidth = ringWidth
        ringPaint.color = progressColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //在自定义View中，可使用canvas绘制我们想要的图形
        //这个包含保存，裁剪，矩阵等...
        //通常width = height，ring不会超出View
        canvas.drawArc(ringBounds, 0f, 360 * progress, false, ringPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec is used for both dimensions, so the view is always square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        //调用父类,设置width
        //根据ring的宽度计算 ring的外框的bound(矩形)
        val middle = measuredWidth / 2
        // Insets the bounds by half the stroke so the stroke stays inside the view: width 100 and
        // ringWidth 10 give middle 50, padding 45 and bounds 5 to 95.
        val padding = (middle - ringWidth / 2).toInt()

        ringBounds.set(
                (middle - padding).toFloat(),
                (middle - padding).toFloat(),
                (middle + padding).toFloat(),
                (middle + padding).toFloat())
    }
}
