/*
 * Shows a list of image URLs as a non-scrolling grid whose shape depends on the count. One image
 * gets one column at a third of the grid width, two or four get two columns at two thirds, and any
 * other count gets three columns at full width. Each displayImages call replaces the child with a
 * new RecyclerView, spacing decoration and ImageAdapter, and the adapter reports taps to the item
 * click listener. Cell size is fixed at construction from the screen width minus the horizontal
 * margins.
 */
package me.zennerel.user.widget

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import app.base.ImageOptionsProvider
import me.obvenia.peiwo.R.dimen as DimenIds
import app.ui.GridSpacingDecoration
import app.user.profile.adapter.ImageAdapter

class UserMomentsGridImageView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ImageOptionsProvider {

    private var itemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * These three values are computed once from screen width and resources, so they do not follow
     * later size changes.
     */
    private var imagePadding = context.resources.getDimensionPixelSize(DimenIds.user_moments_item_image_padding)
    private var gridWidth = context.resources.displayMetrics.widthPixels - context.resources.getDimensionPixelSize(DimenIds.user_moments_item_recycler_margin_horizontal) * 2
    /**
     * Three cells plus four gaps fill the grid width. With gridWidth 1000 and padding 10, the
     * result is (1000 - 40) / 3 = 320, truncated by integer division.
     */
    private var itemSize = (gridWidth - 4 * imagePadding) / 3

    fun displayImages(images: List<String>?) {
        // Null leaves the current grid as it is. An empty list falls through to the three-column
        // branch.
        if (images == null) {
            return
        }

        // Dropping the previous RecyclerView stops repeated calls from stacking grids.
        this.removeAllViews()

        // Column count and grid width depend on the number of images
        val width: Int
        val layoutManager: GridLayoutManager
        if (images.size == 1) {
            // For example, 1000 / 3 = 333 px for a single image.
            width = gridWidth / 3
            // Scrolling is disabled in both directions so the grid never scrolls by itself.
            layoutManager = object : GridLayoutManager(context, 1) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }

                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        } else if (images.size == 2 || images.size == 4) {
            // Multiplication comes first, so 2 * 1000 / 3 = 666 rather than 2 * 333.
            width = 2 * gridWidth / 3
            layoutManager = object : GridLayoutManager(context, 2) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }

                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        } else {
            // Covers three images, five or more, and an empty list.
            width = gridWidth
            layoutManager = object : GridLayoutManager(context, 3) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }

                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        }
        val recyclerView = RecyclerView(context)
        recyclerView.addItemDecoration(GridSpacingDecoration().apply {
            setOffsets(imagePadding, imagePadding, imagePadding, imagePadding)
            disableEdge()
        })
        recyclerView.setLayoutManager(layoutManager)
        addView(recyclerView, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The listener is read at tap time, and the adapter's callback value is passed on as the
        // position.
        val mediaAdapter = ImageAdapter(context, itemSize) {
            itemClickListener?.onItemClick(it)
        }
        recyclerView.setAdapter(mediaAdapter)
        // Images are added after the adapter is attached to the RecyclerView.
        mediaAdapter.addImages(images)
    }

    /**
     * Never intercepting leaves every touch to the RecyclerView and its item views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

}
