/*
 * Draws a stroked rectangle around every visible RecyclerView child and reserves one pixel on each
 * side of every item so neighbours sit apart.
 */
package game.menu

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class ItemBorderDecoration(strokeWidth: Float, color: Int) : RecyclerView.ItemDecoration() {

    /**
     * Public and nullable: assigning null makes onDraw skip all drawing while the offsets remain.
     */
    var paint: Paint? = Paint().also {
        it.color = color
        it.style = Paint.Style.STROKE
        it.strokeWidth = strokeWidth
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        val childCount = parent.childCount

        // Covers only children currently attached, so off-screen items cost nothing.
        for (i in 0..childCount - 1) {
            val itemView = parent.getChildAt(i)

            val bottom = itemView.bottom
            val top = itemView.top
            val left = itemView.left
            val right = itemView.right

            paint?.apply {
                // Traces the bottom, right, top and left edges in turn; an item spanning 0..100
                // horizontally gets lines at x=0 and x=100.
                c.drawLine(left.toFloat(), bottom.toFloat(), right.toFloat(), bottom.toFloat(), this)
                c.drawLine(right.toFloat(), bottom.toFloat(), right.toFloat(), top.toFloat(), this)
                c.drawLine(left.toFloat(), top.toFloat(), right.toFloat(), top.toFloat(), this)
                c.drawLine(left.toFloat(), bottom.toFloat(), left.toFloat(), top.toFloat(), this)
            }


        }

    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Two adjacent items end up two pixels apart, one pixel from each item's own inset.
        outRect.set(1, 1, 1, 1)//撑大一个像素的宽度
    }
}
