/*
 * Gives each RecyclerView item the same configured margins, except that the first item gets no top
 * margin and the last item no bottom margin.
 */
package app.ui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class SpaceItemDecoration() : RecyclerView.ItemDecoration() {
    private var left = 0
    private var top = 0
    private var right = 0
    private var bottom = 0

    constructor(left: Int, top: Int, right: Int, bottom: Int) : this() {
        setOffsets(left, top, right, bottom)
    }

    fun setOffsets(left: Int, top: Int, right: Int, bottom: Int) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    /**
     * With five items, position 0 loses its top offset and position 4 its bottom offset. With a
     * single item only the top is cleared, because position 0 matches the first branch.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = this.left
        outRect.right = this.right
        outRect.bottom = this.bottom
        outRect.top = this.top

        parent.adapter?.apply {
            val max = itemCount - 1
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                outRect.top = 0
            } else if (position == max) {
                outRect.bottom = 0
            }
        }
    }


}
