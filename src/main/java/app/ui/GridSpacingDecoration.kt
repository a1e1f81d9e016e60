package app.ui

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

class GridSpacingDecoration(): RecyclerView.ItemDecoration() {
    /**
     * 设置具体间距的数值
     */
    var left: Int = 0
    var top: Int = 0
    var right: Int = 0
    var bottom: Int = 0

    /**
     * 是否让边缘item不留边距
     */
    var includeEdge: Boolean

    init {
        includeEdge = true
    }

    fun setOffsets(left: Int, top: Int, right: Int, bottom: Int) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    /**
     * 是否是第一列
     * @param itemCount 总个数
     * @param spanCount 一行/列的个数
     * @param pos       当前position
     * @return true:是第一列 false:不是第一列
     */
    fun isFirstColumn(itemCount: Int, spanCount: Int, pos: Int): Boolean {
        // This assumes items fill spans in order, one span each. With spanCount 3, positions 0, 3
        // and 6 are in the first column.
        return pos % spanCount == 0
    }

    /**
     * 是否是最后一列
     *
     * @param itemCount 总个数
     * @param spanCount 一行/列的个数
     * @param pos       当前position
     * @return true:是最后一列 false:不是最后一列
     */
    fun isLastColumn(itemCount: Int, spanCount: Int, pos: Int): Boolean {
        return (pos + 1) % spanCount == 0
    }


    /**
     * 是否是第一行
     *
     * @param itemCount 总个数
     * @param spanCount 一行/列的个数
     * @param pos       当前position
     * @return true:是第一行 false:不是第一行
     */
    fun isFirstRow(itemCount: Int, spanCount: Int, pos: Int): Boolean {
        return pos / spanCount == 0
    }


    /**
     * 是否是最后一行
     *
     * @param itemCount 总个数
     * @param spanCount 一行/列的个数
     * @param pos       当前position
     * @return true:是最后一行 false:不是最后一行
     */
    fun isLastRow(itemCount: Int, spanCount: Int, pos: Int): Boolean {
        // itemCount % spanCount is the size of a partial last row, and 0 means the last row is
        // full. With 10 items and 3 spans only pos 9 is in the last row. With 9 items, pos 6 to 8
        // are.
        val totalRow = itemCount % spanCount
        var lastRowItemCount = spanCount
        if (totalRow != 0)
            lastRowItemCount = totalRow
        return if (totalRow == 0) pos >= itemCount - lastRowItemCount else pos >= itemCount - lastRowItemCount
    }


    /**
     * 设置边缘item也保留边距
     */
    fun disableEdge() {
        this.includeEdge = false
    }

    /**
     * 设置rect的各个方向值
     *
     * @param outRect rect
     * @param left    左
     * @param top     上
     * @param right   右
     * @param bottom  下
     * @param vertical   方向
     */
    private fun applyOffsets(outRect: Rect, left: Int, top: Int, right: Int, bottom: Int, vertical: Boolean) {
        // In horizontal layouts left swaps with top and right with bottom, so the offsets follow
        // the scroll axis.
        if (vertical) {
            outRect.set(left, top, right, bottom)
        } else {
            outRect.set(top, left, bottom, right)
        }
    }

    /**
     * 获取一行/列的item个数
     *
     * @param view 当前view
     * @return 一行/列的个数： >0：网格 ；<=0:非网格
     */
    private fun getSpanCount(view: RecyclerView): Int {
        // 列数
        var spanCount = -1
        // Any other layout manager leaves spanCount at -1, and getItemOffsets then leaves outRect
        // unchanged.
        var layoutManager = view.getLayoutManager()
        if (layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
        } else if (layoutManager is StaggeredGridLayoutManager) {
            spanCount = layoutManager.spanCount
        }
        return spanCount
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.adapter
        // Without an adapter, outRect keeps whatever values it already has.
        if (layoutManager == null) return
        val itemCount = layoutManager.itemCount
        //当前position
        val pos = parent.getChildLayoutPosition(view)

        val spanCount = getSpanCount(parent)

        // When includeEdge is true, sides facing the grid's outer edge get 0. After disableEdge,
        // every item gets all four offsets.
        val offsetTop = if (includeEdge && isFirstRow(itemCount, spanCount, pos)) 0 else top
        val offsetRight = if (includeEdge && isLastColumn(itemCount, spanCount, pos)) 0 else right
        val offsetLeft = if (includeEdge && isFirstColumn(itemCount, spanCount, pos)) 0 else left
        val offsetBottom = if (includeEdge && isLastRow(itemCount, spanCount, pos)) 0 else bottom

        val mLayoutManager = parent.layoutManager
        if (mLayoutManager is GridLayoutManager) {
            applyOffsets(outRect, offsetLeft, offsetTop, offsetRight, offsetBottom, mLayoutManager.orientation == GridLayoutManager.VERTICAL)
        } else if (mLayoutManager is StaggeredGridLayoutManager) {
            applyOffsets(outRect, offsetLeft, offsetTop, offsetRight, offsetBottom, mLayoutManager.orientation == StaggeredGridLayoutManager.VERTICAL)
        }
    }
}
