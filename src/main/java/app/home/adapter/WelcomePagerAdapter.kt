/*
 * Shows four full-screen welcome images in a pager, building each page as a FrameLayout with a
 * single ImageView child. Built layouts are cached in a SparseArray by position, so returning to a
 * page reuses its layout. destroyItem only detaches the view and leaves it cached, while
 * clearCache empties the cache so that pages are rebuilt.
 */
package app.home.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import keep.peiwo.peiwo.R

class WelcomePagerAdapter(private val context: Context) : PagerAdapter() {

    /**
     * The page count and order follow this array.
     */
    private val pageImages: IntArray = intArrayOf(R.drawable.welcome_page_1, R.drawable.welcome_page_2, R.drawable.welcome_page_3, R.drawable.welcome_page_4)
    private var layoutCache = SparseArray<FrameLayout>()

    override fun getCount(): Int = pageImages.size

    fun clearCache() {
        layoutCache.clear()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // When the cache is empty, it is replaced by a new SparseArray and the lookup is skipped,
        // so the page is built from scratch.
        var layout: FrameLayout? = if (layoutCache.size() > 0) layoutCache.get(position) else {
            layoutCache = SparseArray()
            null
        }

        if (layout == null) {
            layout = FrameLayout(context)
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layout.layoutParams = params

            val imageView = ImageView(context)
            val imageParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            imageParams.gravity = Gravity.CENTER_HORIZONTAL
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = imageParams
            layout.addView(imageView)
            layoutCache.put(position, layout)
        } else {
            layout = layoutCache.get(position)
        }

        val v = layout?.getChildAt(0)
        if (v is ImageView) {
            // The image is set as a background, so the CENTER_CROP scale type, which applies only
            // to the image drawable, has no effect on it.
            v.setBackgroundResource(pageImages[position])
        }

        container.addView(layout)
        return layout!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val layout: FrameLayout? = if (layoutCache.size() > 0) layoutCache.get(position) else null
        if (layout != null)
            container.removeView(layout)
    }

    /**
     * Identity comparison works because instantiateItem returns the layout itself as the page's
     * key object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
