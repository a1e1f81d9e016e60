/*
 * Shows full-screen previews of the image paths passed in the preview_images extra and lets the
 * user mark images as selected, up to max_select_num. The pager adapter builds one page per path
 * and loads it through Glide from a file URL. onPageSelected keeps currentPosition and the select
 * icon in step with the visible page. The selectedImages list starts from the selected_images
 * extra and is shared by the select toggle, the count display and both exits. The confirm button
 * returns it with tag_send true, while finishPage returns it with tag_send false.
 */
package me.zennerel.common.activity

import app.base.ImageOptionsProvider
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.common_activity_album_preview.*
import app.base.BaseWebActivity
import app.core.FeatureSwitch
import me.zennerel.core.R
import app.util.FileManager
import app.util.UiUtils

/**
 * 相册预览界面
 */
class AlbumPreviewActivity : BaseWebActivity(), ViewPager.OnPageChangeListener {

    private var toolbarVisible: Boolean = true
    private var previewImages: ArrayList<String>? = null
    private var currentPosition: Int = 0
    private var maxSelectNum: Int = 0
    private val selectedImages = ArrayList<String>()

    /**
     * Each page is a freshly inflated view that instantiateItem returns as the page object. So
     * isViewFromObject compares by identity, and destroyItem removes that same view.
     */
    private inner class PreviewPagerAdapter : PagerAdapter() {

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        // POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
        // change.
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        override fun getCount(): Int {
            return previewImages?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = layoutInflater.inflate(R.layout.common_item_album_view_pager, container, false)
            val view1 = view.findViewById<View>(R.id.album_full_screen_img) as ImageView
            view1.setOnClickListener { toggleBars() }

            // The view is added to the container only when a path exists at this position;
            // otherwise the detached view is still returned.
            previewImages?.get(position)?.let {
                val url = FileManager.toFileUrl(it)
                Glide.with(this@AlbumPreviewActivity)
                        .load(url)
                        .apply(ImageOptionsProvider.defaultOptions(this@AlbumPreviewActivity))
                        .into(view1)

                container.addView(view, 0)
            }

            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_album_preview)
        initData()
    }

    private fun initData() {
        previewImages = intent.getStringArrayListExtra("preview_images")
        // A missing or empty list closes the activity before any listener or adapter is set.
        if (previewImages == null || previewImages!!.size == 0) {
            finish()
            return
        }

        UiUtils.getStatusBarHeight(this)
        UiUtils.getNavigationBarHeight(this)

        val userSelected = intent.getStringArrayListExtra("selected_images")

        currentPosition = intent.getIntExtra("position", 0)
        maxSelectNum = intent.getIntExtra("max_select_num", 0)

        if (userSelected != null) {
            selectedImages.addAll(userSelected)
        }

        val adapter = PreviewPagerAdapter()
        viewpager_preview.adapter = adapter
        viewpager_preview.currentItem = currentPosition
        viewpager_preview.addOnPageChangeListener(this)
        // Called by hand because currentItem is set before this listener is added. Without this
        // call the select icon would not match the starting page.
        onPageSelected(currentPosition)

        iv_select_state.setOnClickListener {
            val path = previewImages?.get(currentPosition)
            if (iv_select_state.isSelected) {
                selectedImages.remove(path)
                iv_select_state.isSelected = false
                updateSelectedCount(selectedImages.size)
            } else if (selectedImages.size >= maxSelectNum) {
                showToastText("最多选择" + maxSelectNum + "张照片")
            } else {
                iv_select_state.isSelected = true
                if (path != null) {
                    selectedImages.add(path)
                    updateSelectedCount(selectedImages.size)
                }
            }
        }

        tv_confirm.setOnClickListener {
            // Nothing selected: send the image currently shown
            if (selectedImages.size == 0) {
                // If currentPosition has no path, the click returns without setting a result or
                // finishing.
                val path = previewImages?.get(currentPosition) ?: return@setOnClickListener
                selectedImages.add(path)
            }

            val intent = Intent()
            intent.putStringArrayListExtra("selected_images", selectedImages)
            intent.putExtra("tag_send", true)
            setResult(RESULT_OK, intent)
            finish()
        }
        updateSelectedCount(selectedImages.size)
        // toolbarVisible starts true, so this first call shows the toolbar and action bar and
        // leaves the field false. Each later tap on an image flips them again.
        toggleBars()
    }

    private fun toggleBars() {
        if (toolbarVisible) {
            toolbarVisible = false
            toolbar.visibility = View.VISIBLE
            fl_actionbar.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        } else {
            toolbarVisible = true
            toolbar.visibility = View.GONE
            fl_actionbar.visibility = View.GONE
        }
        // The fullscreen flag is applied on every toggle, in both branches.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onPageScrolled(i: Int, v: Float, i1: Int) {

    }

    override fun onPageSelected(i: Int) {
        if ((previewImages?.size ?: 0) < i) {
            return
        }
        currentPosition = i
        previewImages?.get(i)?.let { iv_select_state.isSelected = selectedImages.contains(it) }
    }

    override fun onPageScrollStateChanged(i: Int) {

    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Returns the current selection with tag_send false, so the caller can tell this exit apart
     * from the confirm button, which sends true.
     */
    override fun finishPage() {
        val intent = Intent()
        intent.putStringArrayListExtra("selected_images", selectedImages)
        intent.putExtra("tag_send", false)
        setResult(RESULT_OK, intent)
        super.finishPage()
    }

    fun updateSelectedCount(selectCount: Int) {
        if (selectCount > 0) {
            if (FeatureSwitch.isDisabled()) {
                // For a count of 3 and a max of 9, the text is 3/9 and the span covers all but the
                // last two characters, so only the 3 is coloured.
                val sb = SpannableString(selectCount.toString() + "/" + maxSelectNum)
                val fgs = ForegroundColorSpan(ContextCompat.getColor(this,
                        R.color.zennerel_color_c4))
                sb.setSpan(fgs, 0, sb.length - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tv_selected_count.text = sb
            } else {
                tv_selected_count.text = selectCount.toString()
            }
            // Confirm is enabled only while at least one image is selected. At zero the button is
            // disabled and the count is hidden.
            tv_confirm.isEnabled = true
            tv_selected_count.visibility = View.VISIBLE
        } else {
            tv_confirm.isEnabled = false
            tv_selected_count.visibility = View.GONE
        }
    }

    companion object

}
