/*
 * A bottom action panel with two alternative areas, a sticker panel and a multi-content panel,
 * which showStickerPanel and showMultiContentPanel show one at a time. The sticker area is a
 * three-page ViewPager of StickerGridFragment grids kept in step with three indicator buttons.
 * Clicking an indicator sets the page, and onPageSelected, called back by the pager, marks the
 * matching indicator as selected. Delete and send clicks go to the StickerSelectListener, and
 * image and red-envelope clicks to the PanelListener; if the listener is null, the click does
 * nothing.
 */
package me.zennerel.im.widget

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.res.drawable.PanelListener
import com.app.im.R
import app.res.drawable.StickerSelectListener
import me.zennerel.im.fragment.StickerGridFragment

class ChatBottomView : FrameLayout, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Handed to each sticker fragment when the adapter creates it, so it must be set before the
     * pager builds its pages. A later change does not reach fragments that already exist.
     */
    private var stickerListener: StickerSelectListener? = null

    private var multiContentListener: PanelListener? = null

    fun setStickerActionListener(stickerListener: StickerSelectListener?) {
        this.stickerListener = stickerListener
    }

    fun setMultiContentActionListener(listener: PanelListener?) {
        this.multiContentListener = listener
    }


    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    /**
     * Exactly one indicator is selected for pages 0 to 2; any other position leaves the indicators
     * as they were.
     */
    override fun onPageSelected(position: Int) {
        when(position) {
            0 -> {
                findViewById<ImageButton>(R.id.ibn_indicator_emoji).isSelected = true
                findViewById<ImageButton>(R.id.ibn_indicator_gif).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).isSelected = false
            }
            1 -> {
                findViewById<ImageButton>(R.id.ibn_indicator_emoji).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_gif).isSelected = true
                findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).isSelected = false
            }
            2 -> {
                findViewById<ImageButton>(R.id.ibn_indicator_emoji).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_gif).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).isSelected = true
            }
        }

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.im_layout_bottom_action_panel, this, true)

        // With three pages, a limit of 3 keeps every grid alive once built, so switching tabs does
        // not recreate fragments.
        findViewById<ViewPager>(R.id.vp_sticker).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.vp_sticker).addOnPageChangeListener(this)
        // The adapter needs the activity's support FragmentManager. With any other context the
        // pager gets no adapter and shows no stickers, though the buttons below are still wired.
        if (context is AppCompatActivity) {
            val adapter = StickerPagerAdapter(context.supportFragmentManager, 3)
            findViewById<ViewPager>(R.id.vp_sticker).adapter = adapter
            findViewById<ViewPager>(R.id.vp_sticker).currentItem = 0
        }
        // Every clickable child routes to onClick, which dispatches on the view id.
        findViewById<ImageButton>(R.id.ibn_indicator_emoji).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibn_indicator_gif).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_delete_emoji).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_send_emoji).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_mode_image).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_mode_red_envelope).setOnClickListener(this)
    }

    fun showStickerPanel() {
        findViewById<FrameLayout>(R.id.fl_sticker_panel)?.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_multi_content_panel)?.visibility = View.GONE
    }

    fun showMultiContentPanel() {
        findViewById<FrameLayout>(R.id.fl_sticker_panel)?.visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_multi_content_panel)?.visibility = View.VISIBLE
    }

    /**
     * Only toggles the enabled flag; while it is off, clicks on the send button do not reach
     * onClick.
     */
    fun enableSendButton() {
        findViewById<TextView>(R.id.tv_send_emoji).isEnabled = true
    }

    fun disableSendButton() {
        findViewById<TextView>(R.id.tv_send_emoji).isEnabled = false
    }

    /**
     * Indicator ids only move the pager, and onPageSelected then updates their selection. A null
     * view or an unknown id does nothing.
     */
    override fun onClick(view: View?) {
        val id = view?.id ?: return
        if (id == R.id.ibn_indicator_emoji) {
            findViewById<ViewPager>(R.id.vp_sticker).currentItem = 0
        } else if (id == R.id.ibn_indicator_gif) {
            findViewById<ViewPager>(R.id.vp_sticker).currentItem = 1
        } else if (id == R.id.ibn_indicator_zhizhang) {
            findViewById<ViewPager>(R.id.vp_sticker).currentItem = 2
        } else if (id == R.id.iv_delete_emoji) {
            stickerListener?.onDeleteClicked()
        } else if (id == R.id.tv_send_emoji) {
            stickerListener?.onSendClicked()
        } else if (id == R.id.iv_mode_image) {
            multiContentListener?.onImageClicked()
        } else if (id == R.id.iv_mode_red_envelope) {
            multiContentListener?.onRedEnvelopeClicked()
        }
    }

    /**
     * Maps pager position to sticker kind: 0 to 1 (emoji), 1 to 2 (gif) and 2 to 3 (big sticker),
     * and any other position falls back to 1. The page count comes from the constructor, 3 here,
     * which matches the three mapped positions.
     */
    private inner class StickerPagerAdapter(fm: FragmentManager, private val tabCount: Int) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val stickerType: Int
            val fragment: StickerGridFragment
            // 1: emoji, 2: gif, 3: big sticker
            when (position) {
                0 -> {
                    stickerType = 1
                    fragment = StickerGridFragment.createInstance(stickerType)
                }
                1 -> {
                    stickerType = 2
                    fragment = StickerGridFragment.createInstance(stickerType)
                }
                2 -> {
                    stickerType = 3
                    fragment = StickerGridFragment.createInstance(stickerType)
                }
                else -> {
                    stickerType = 1
                    fragment = StickerGridFragment.createInstance(stickerType)
                }
            }
            // Reads the field at creation time, so the fragment keeps whatever listener was set
            // then, possibly null.
            fragment.setStickerActionListener(stickerListener)
            return fragment
        }

        override fun getCount(): Int {
            return tabCount
        }
    }

}
