package me.zennerel.common.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Lays the items out left to right and starts a new row when the next one does not fit, like
 * words in a paragraph. The list scrolls vertically. Item decorations add to each item's size.
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {

    /** Where each item sits in the unscrolled content, by adapter position. */
    private val itemFrames = ArrayList<Rect>()
    private var contentHeight = 0
    private var scrollOffset = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun canScrollVertically(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        itemFrames.clear()
        if (itemCount == 0) {
            contentHeight = 0
            scrollOffset = 0
            return
        }
        val left = paddingLeft
        val right = width - paddingRight
        var x = left
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until itemCount) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val w = getDecoratedMeasuredWidth(child)
            val h = getDecoratedMeasuredHeight(child)
            if (x + w > right && x > left) {
                x = left
                y += rowHeight
                rowHeight = 0
            }
            itemFrames.add(Rect(x, y, x + w, y + h))
            x += w
            rowHeight = Math.max(rowHeight, h)
        }
        contentHeight = y + rowHeight + paddingBottom
        scrollOffset = Math.min(scrollOffset, Math.max(0, contentHeight - height))
        detachAndScrapAttachedViews(recycler)
        layoutVisible(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val maxOffset = Math.max(0, contentHeight - height)
        val target = Math.min(Math.max(scrollOffset + dy, 0), maxOffset)
        val consumed = target - scrollOffset
        if (consumed == 0) {
            return 0
        }
        scrollOffset = target
        detachAndScrapAttachedViews(recycler)
        layoutVisible(recycler)
        return consumed
    }

    /** Adds and places only the items that show in the current scroll window. */
    private fun layoutVisible(recycler: RecyclerView.Recycler) {
        val top = scrollOffset
        val bottom = scrollOffset + height
        for (i in itemFrames.indices) {
            val frame = itemFrames[i]
            if (frame.bottom < top || frame.top > bottom) {
                continue
            }
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            layoutDecorated(child, frame.left, frame.top - scrollOffset, frame.right, frame.bottom - scrollOffset)
        }
    }
}
