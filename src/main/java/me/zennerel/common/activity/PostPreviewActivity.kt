/*
 * Previews the images chosen for a post in a full-screen pager, lets the user delete the current
 * one, and returns the remaining list to the caller. setupViewPager copies the "selected_images"
 * extra into selectedImages, which the adapter, the index label and the delete button all share.
 * currentIndex follows the visible page through onPageSelected, and tapping an image toggles the
 * top bar. Leaving by back, the back arrow or deleting the last image all goes through
 * onBackPressed, which returns the current list.
 */
package me.zennerel.common.activity

import app.base.ImageOptionsProvider
import android.support.v4.view.PagerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import app.util.FileManager
import app.base.BaseWebActivity
import com.bumptech.glide.Glide

class PostPreviewActivity : BaseWebActivity(), ViewPager.OnPageChangeListener {

    companion object {
    }

    var selectedImages = ArrayList<String>()
    private var topBarHidden = true
    var currentIndex = 0

    /**
     * Always reports RESULT_OK, so the caller receives the list even when nothing was deleted.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putStringArrayListExtra("selected_images", selectedImages)
        setResult(Activity.RESULT_OK, data)
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.common_activity_post_preview)
        toggleTopBar()
        setupViewPager()
    }

    @SuppressLint("SetTextI18n")
    fun updateIndexText() {
        // Clamped so the label never exceeds the count; for example, index 4 in a 3-image list
        // reads "3 / 3".
        var index = currentIndex+1
        if (index > selectedImages.size) {
            index = selectedImages.size
        }
        findViewById<TextView>(IdRes.tv_index).text =
                "$index / ${selectedImages.size}"
    }

    inner class PreviewPagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return selectedImages.size
        }

        /**
         * Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a
         * deleted image does not stay on screen.
         */
        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE
            return -2
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = layoutInflater.inflate(LayoutRes.common_item_album_view_pager, container, false)
            val imageView = view.findViewById<View>(
                    IdRes.album_full_screen_img) as ImageView
            imageView.setBackgroundColor(Color.BLACK)
            imageView.setOnClickListener {
                toggleTopBar()
            }
            var url = selectedImages[position]
            // Converted only for loading, so the stored entries are returned to the caller exactly
            // as they were passed in.
            url = FileManager.toFileUrl(url)
            Glide.with(this@PostPreviewActivity)
                    .load(url)
                    .apply(ImageOptionsProvider.defaultOptions(this@PostPreviewActivity))
                    .into(imageView)
            container.addView(view, 0)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, fragment: Any) {
            container.removeView(fragment as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Identity check, since instantiateItem returns the inflated view itself.
            return view === `object`
        }
    }

    private fun setupViewPager() {
        val extras = intent.getStringArrayListExtra("selected_images")
        // With nothing to preview, the activity closes without putting a list in its result.
        if (extras == null || extras.size == 0) {
            finish()
            return
        }
        selectedImages.addAll(extras)
        currentIndex = intent.getIntExtra("position", 0)
        val adapter = PreviewPagerAdapter()
        findViewById<ViewPager>(IdRes.viewpager_preview).adapter = adapter
        // Keeps up to three pages on each side of the current one alive.
        findViewById<ViewPager>(IdRes.viewpager_preview).offscreenPageLimit = 3
        findViewById<ViewPager>(IdRes.viewpager_preview).currentItem = currentIndex
        findViewById<ViewPager>(IdRes.viewpager_preview).addOnPageChangeListener(this)

        findViewById<ImageView>(IdRes.iv_back).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(IdRes.iv_delete).setOnClickListener {
            // After removal, the following image moves into the same index.
            if (currentIndex < selectedImages.size) {
                selectedImages.removeAt(currentIndex)
                adapter.notifyDataSetChanged()
            }
            // Deleting the final image leaves the screen and returns the empty list.
            if (selectedImages.size == 0) {
                onBackPressed()
                return@setOnClickListener
            }
            findViewById<ViewPager>(IdRes.viewpager_preview).currentItem = currentIndex
            findViewById<TextView>(IdRes.tv_index).text =
                    "${currentIndex+1} / ${selectedImages.size}"
        }
        updateIndexText()
    }

    private fun toggleTopBar() {
        // onCreate calls this once while topBarHidden is true, so the bar starts visible; later
        // taps alternate it.
        if (topBarHidden) {
            topBarHidden = false
            findViewById<FrameLayout>(IdRes.fl_topbar).visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= 19) {
                // 透明状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        } else {
            topBarHidden = true
            findViewById<FrameLayout>(IdRes.fl_topbar).visibility = View.GONE
        }
        // Fullscreen is set on every toggle, whichever way the bar went.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }


    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
    }

    @SuppressLint("SetTextI18n")
    override fun onPageSelected(position: Int) {
        // Keeps currentIndex in step with swipes so the delete button removes the visible image.
        currentIndex = position
        updateIndexText()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

}
