/*
 * Sets the view's line count from its measured height once, so text that does not fit ends with an
 * ellipsis.
 */
package me.zennerel.moments.widget

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.util.AttributeSet

class AutoEllipseTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    private var linesSet = false

    init {
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun limitLinesToHeight() {
        // Integer division drops a partial line: a 100 px height with 24 px lines gives 4 lines.
        setLines((measuredHeight) / (lineHeight))
    }

    override fun onDraw(canvas: Canvas) {
        if (!linesSet) {
            limitLinesToHeight()
            linesSet = true
        }
        super.onDraw(canvas)
    }
}
