/*
 * Lays out a list of image strings as a non-scrolling grid whose column count and width depend on
 * how many images there are. displayImages replaces any previous grid with a new RecyclerView,
 * spacing decoration and ImageGridAdapter. Item taps go to the listener set with
 * setOnItemClickListener.
 */
package me.zennerel.moments.widget

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import app.base.ImageOptionsProvider
import app.ui.GridSpacingDecoration
import app.moments.R
import app.moments.comment.ImageGridAdapter

class MomentsGridImageView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ImageOptionsProvider {

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Display width minus the horizontal margin on both sides, read once at construction.
     */
    private var gridWidth = context.resources.displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.moments_detail_recycler_margin_horizontal) * 2

    private var imagePadding = context.resources.getDimensionPixelSize(R.dimen.moments_detail_image_padding)
    /**
     * Cell side is the grid width less four paddings, split in three: 1080 px and 10 px padding
     * give (1080-40)/3 = 346 px, the same for one, two or three columns.
     */
    private var itemSize = (gridWidth - imagePadding * 4) / 3

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun displayImages(list: List<String>?) {
        if (list == null) return
        // Clears the old grid so repeated calls don't stack RecyclerViews; a null list returns
        // before this and keeps the old grid.
        removeAllViews()
        val viewWidth: Int
        // 单张图一列, 2 或 4 张图两列, 其余三列
        val layoutManager = if (list.size == 1) {
            // One image gets a single column a third of the grid wide, e.g. 1080 px gives 360 px.
            viewWidth = gridWidth / 3
            object : GridLayoutManager(context, 1) {
                override fun canScrollVertically() = false
                override fun canScrollHorizontally() = false
            }
        } else if (list.size == 2 || list.size == 4) {
            viewWidth = gridWidth * 2 / 3
            object : GridLayoutManager(context, 2) {
                override fun canScrollVertically() = false
                override fun canScrollHorizontally() = false
            }
        } else {
            viewWidth = gridWidth
            object : GridLayoutManager(context, 3) {
                override fun canScrollVertically() = false
                override fun canScrollHorizontally() = false
            }
        }
        val recyclerView = RecyclerView(context)
        recyclerView.addItemDecoration(GridSpacingDecoration().apply {
            setOffsets(imagePadding, imagePadding, imagePadding, imagePadding)
            disableEdge()
        })
        recyclerView.layoutManager = layoutManager
        addView(recyclerView, ViewGroup.LayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The adapter passes the tapped position on to the listener, if one is set.
        val adapter = ImageGridAdapter(context, itemSize, { onItemClickListener?.onItemClick(it) })
        recyclerView.adapter = adapter
        adapter.addImages(list)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false leaves every touch to the children, so the grid itself receives the
        // taps.
        return false
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
