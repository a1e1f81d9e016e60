/*
 * Paints a rounded-corner card background from a bitmap that is rebuilt whenever the view's size
 * changes. createShader fills the bitmap with a diagonal two-color gradient. It then draws two
 * translucent wavy bands as vertical lines hanging from the top edge, and sets the result as a
 * BitmapShader on the view's paint. onDraw clips to the rounded rectangle and fills the view with
 * that shader, and it draws nothing until a non-zero size has arrived.
 */
package me.zennerel.larkmodule.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import app.prefs.R
import kotlin.math.sin

class LarkSongCardBgView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val paint: Paint = Paint()
    private var shader: BitmapShader? = null
    private val bounds = RectF()
    private val clipPath = Path()
    private var cornerRadius = 24f

    init {
        paint.isAntiAlias = true
        cornerRadius = context.resources.getDimension(R.dimen.lark_song_card_radius)
    }

    private fun createShader(width: Int, height: Int) {
        // Bitmap.createBitmap throws on a zero dimension, so in that case the shader and clip are
        // left unset.
        if (width == 0 || height == 0) {
            return
        }
        val PI2 = Math.PI * 2
        // One full sine period spans the width, which makes step 2π/width radians per pixel.
        val step = PI2 / width
        val topAmp = height * 0.08f
        val topBase = height * 0.625f
        val bottomAmp = height * 0.08f
        val bottomBase = height * 0.6f

        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.strokeWidth = 2f
        paint.isAntiAlias = true
        val xStep = 1
        val topColor = intArrayOf(0x19BDF8FF, 0x19C2EDFF)
        val bottomColor = intArrayOf(0x19C0EDFF, 0x19D7E7FF)
        val midColor = intArrayOf(0xFF63A4EC.toInt(), 0xFF9EA4F4.toInt())
        (0 until width + xStep step xStep).also {
            // The gradient runs from the bottom-left corner to the top-right corner and covers the
            // whole bitmap before the bands are drawn over it.
            paint.shader = LinearGradient(0f, (height + 1).toFloat(),
                    (width + 1).toFloat(), 0f, midColor, null, Shader.TileMode.CLAMP)
            canvas.drawRect(bounds, paint)
        }
        (0 until width + xStep step xStep).also {
            paint.shader = LinearGradient(0f, 0f, 0f, (height + 1).toFloat(),
                    topColor, null, Shader.TileMode.CLAMP)
            for (x in 0 until width + xStep) {
                // Each column gets a line from the top down to 0.625h + 0.08h·sin(step·x). For a
                // 400px-high view, the lower edge of this band swings between 218 and 282.
                val y = topBase + topAmp * sin(step * x)
                canvas.drawLine(x.toFloat(), 0f, x.toFloat(), y.toFloat(), paint)

            }
        }
        (0 until width + xStep step xStep).also {
            paint.shader = LinearGradient(0f, 0f, 0f, (height + 1).toFloat(),
                    bottomColor, null, Shader.TileMode.CLAMP)
            for (x in 0 until width + xStep) {
                // The argument width + 1 - x mirrors the sine, so this band's edge moves opposite
                // to the top band. Around its base of 0.6h it spans 208 to 272 at h = 400.
                val y = bottomBase + bottomAmp * sin(step * (width + 1 - x))
                canvas.drawLine(x.toFloat(), 0f, x.toFloat(), y.toFloat(), paint)
            }
        }
        // The bitmap matches the view size, so REPEAT horizontally and CLAMP vertically only
        // matter outside those bounds.
        shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
        this.paint.shader = shader
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        if (shader != null) {
            // Puts the shader back if it was cleared while the bitmap was still present.
            if (paint.shader == null) {
                paint.shader = shader
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        } else {
            paint.shader = null
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        createShader(w, h)
    }
}
