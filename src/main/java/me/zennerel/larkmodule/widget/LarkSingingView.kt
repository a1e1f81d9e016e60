/*
 * Draws a moving sine wave as several stacked strokes across the view. The first stroke is thick
 * and fully opaque, and later ones are thinner and fainter. start() sets the running flag and
 * requests a redraw. Each onDraw shifts the phase and, while running, posts another invalidate, so
 * frames keep coming until stop() clears the flag. The number of stacked strokes depends on the
 * API level.
 */
package me.zennerel.larkmodule.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class LarkSingingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var running = false
    private val mainStrokeWidth = 6f
    private val subStrokeWidth = 2f
    private val amplitude = 1f
    private val color = Color.parseColor("#8BFFE6")
    private val step = 2
    private var layerCount = 2
    private val frequency = 0.2f
    private val phaseStep = -0.2f
    private var phase = phaseStep
    private val mainPaint = Paint()
    private val subPaint = Paint()
    private val wavePath = Path()

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        mainPaint.let {
            it.strokeWidth = mainStrokeWidth
            it.isAntiAlias = true
            it.style = Paint.Style.STROKE
            it.color = color
        }
        subPaint.let {
            it.strokeWidth = subStrokeWidth
            it.isAntiAlias = true
            it.style = Paint.Style.STROKE
            it.color = color
        }
    }

    fun stop() {
        running = false
    }

    fun start() {
        running = true
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        // This is recomputed on every frame: 6 layers from API 26, 4 from API 23, otherwise 2. The
        // field's initial value is always overwritten before it is used.
        layerCount = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> 6
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> 4
            else -> 2
        }
        for (i in 0 until layerCount) {
            val halfH = height / 2f
            val halfW = width / 2f
            val amp = halfH / 2f - 4
            // Later layers get smaller amplitude and alpha. With 4 layers, i = 1 gives progress
            // 0.75, normedAmplitude 0.625 and alpha 0.833, so subPaint alpha is 106. With 6 layers
            // the last layer's amplitude is -0.25, which flips that wave.
            val progress = 1 - (i * 1.0f / layerCount)
            val normedAmplitude = (1.5f * progress - 0.5f) * amplitude
            val alpha = min(1.0, (progress / 3f * 2f + 0.33333334f).toDouble()).toFloat()
            if (i != 0) subPaint.alpha = (255.0 * alpha * 0.5).toInt()
            wavePath.reset()
            // x goes 0, 2, 4 and so on while it stays below width + 2, so the path reaches the
            // right edge.
            for (x in 0 until width + step step step) {
                // Envelope that flattens the wave towards both horizontal edges
                val multiplier = 1 - (1 / halfW * (x - halfW)).toDouble().pow(2.0).toFloat()
                // The sine argument grows by 36 / (width * pi) per pixel, which is about 11.46
                // radians across the full width, or roughly 1.8 cycles.
                val y = multiplier * amp * normedAmplitude *
                        sin((180f * x * frequency).toDouble() / (width * Math.PI) + phase).toFloat() + halfH
                if (x == 0) {
                    wavePath.moveTo(x.toFloat(), y)
                } else {
                    wavePath.lineTo(x.toFloat(), y)
                }
            }
            if (i == 0) {
                canvas.drawPath(wavePath, mainPaint)
            } else {
                canvas.drawPath(wavePath, subPaint)
            }
        }
        // The phase moves by -0.2 per frame, which slides the wave along the view.
        phase += phaseStep
        if (running) {
            // Invalidating from inside onDraw schedules the next frame, and that is what keeps the
            // animation looping.
            postInvalidate()
        }
    }
}
