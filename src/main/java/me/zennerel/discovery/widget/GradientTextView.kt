/*
 * Draws its text with a two-color linear gradient set as the paint's shader, running either left
 * to right or top to bottom. Colors and direction come from styled attributes in init. setColor
 * rebuilds the shader from the view's current width or height. onLayout calls setColor whenever
 * the bounds change, so the gradient keeps spanning the view's present size.
 */
package me.zennerel.discovery.widget

import keep.peiwo.peiwo.R
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.TextView

class GradientTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {

    private var startColor: Int = 0
    private var endColor: Int = 0
    private var orientation: Int = 0 // 渐变方向 0=水平，1=垂直

    init {
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.GradientTextView)
            // Without attrs the direction stays 0 (horizontal) and both colors stay 0.
            orientation = ta.getInt(R.styleable.GradientTextView_orientation, 0)
            startColor = ta.getColor(R.styleable.GradientTextView_start_color, 0xFFFFFF)
            endColor = ta.getColor(R.styleable.GradientTextView_end_color, Color.TRANSPARENT)
            ta.recycle()
        }
        // Width and height are still 0 during construction, so this gradient has no length until
        // onLayout rebuilds it. Any orientation other than 0 is treated as vertical.
        if (orientation == 0) {
            paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, startColor, endColor, Shader.TileMode.CLAMP)
        }
        else {
            paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Passing the stored colors rebuilds the shader for the new width or height without
        // changing the colors.
        if (changed) setColor(startColor, endColor)

    }

    /**
     * The colors are kept in fields so later layout passes reuse them. Example: in a 200px-wide
     * horizontal view the gradient runs from x 0 to x 200, and CLAMP fills anything past either
     * end with that end's color.
     */
    fun setColor(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        if (orientation == 0) {
            paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, this.startColor, this.endColor, Shader.TileMode.CLAMP)
        }
        else {
            paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), this.startColor, this.endColor, Shader.TileMode.CLAMP)
        }
    }
}
