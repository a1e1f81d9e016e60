package me.zennerel.common.widget

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Lays the items out left to right like words, starting a new row when the next one does not fit
 * (label and tag chips); the rows scroll vertically. Item decorations' offsets count as part of
 * each item.
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {

    private var verticalOffset = 0
    private var contentHeight = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        if (itemCount == 0) {
            verticalOffset = 0
            contentHeight = 0
            return
        }
        val right = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until itemCount) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val w = getDecoratedMeasuredWidth(child)
            val h = getDecoratedMeasuredHeight(child)
            if (x + w > right && x > paddingLeft) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            layoutDecorated(child, x, y - verticalOffset, x + w, y - verticalOffset + h)
            x += w
            rowHeight = Math.max(rowHeight, h)
        }
        contentHeight = y + rowHeight + paddingBottom
        val maxOffset = Math.max(0, contentHeight - height)
        if (verticalOffset > maxOffset) {
            val shift = verticalOffset - maxOffset
            verticalOffset = maxOffset
            offsetChildrenVertical(shift)
        }
    }

    override fun canScrollVertically(): Boolean = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (childCount == 0 || dy == 0) return 0
        val maxOffset = Math.max(0, contentHeight - height)
        val target = Math.min(Math.max(verticalOffset + dy, 0), maxOffset)
        val consumed = target - verticalOffset
        verticalOffset = target
        offsetChildrenVertical(-consumed)
        return consumed
    }
}
