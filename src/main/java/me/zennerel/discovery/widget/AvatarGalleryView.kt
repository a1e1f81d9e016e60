/*
 * Displays a user's avatars as a looping, swipeable pager, with a "current/total" label that lives
 * on the given SwipeCardView. setData builds a padded list of URLs, inflates one ImageView per
 * entry and loads it with Glide, then installs AvatarAdapter, which serves those prebuilt views by
 * position. The view listens to its own pager. When a page lands on either padding copy,
 * onPageSelected jumps silently to the matching real page, so swiping loops endlessly both ways.
 * avatarUrls and avatarImageViews are filled in the same order and must stay the same length,
 * because the adapter counts one list and indexes the other.
 */
package me.zennerel.discovery.widget

import keep.peiwo.peiwo.R
import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.call.ViewIds
import app.core.FeatureSwitch
import app.base.ImageOptionsProvider
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.ImageModel

class AvatarGalleryView : FrameLayout, ViewPager.OnPageChangeListener, ImageOptionsProvider {
    private val inflater = LayoutInflater.from(context)
    private lateinit var avatarAdapter: AvatarAdapter
    private val avatarUrls = ArrayList<String>()
    private val avatarImageViews = ArrayList<ImageView>()
    private lateinit var currentAvatar: TextView

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setData(avatar: List<ImageModel>, swipeCardView: SwipeCardView, block: () -> Unit) {
        // setData must run before any page is selected, because onPageSelected writes to this
        // lateinit label.
        currentAvatar = swipeCardView.tv_album
        if (avatar.size > 1) {
            // With more than one avatar the list becomes last, all avatars, first. For example, A,
            // B, C gives C, A, B, C, A, which is five pages.
            avatarUrls.add(0, avatar[avatar.size - 1].imageUrl) // Start with the last one
            for (i in avatar.indices) {
                avatarUrls.add(avatar[i].imageUrl)
            }
            avatarUrls.add(avatar[0].imageUrl) // Add the first one
        }
        else if (avatar.size > 0) {
            avatarUrls.add(avatar[0].imageUrl)
            currentAvatar.text = "1/1"
        }

        findViewById<AvatarViewPager>(ViewIds.viewpager).setOnPageChangeListener(this)

        for (i in avatarUrls.indices) {
            val v = inflater.inflate(R.layout.discovery_item_avatar, findViewById<AvatarViewPager>(ViewIds.viewpager), false) as ImageView
            // Every page, padding copies included, runs the same click action supplied by the
            // caller.
            v.setOnClickListener { block() }
            if (avatarUrls.isNotEmpty()) {
                Glide.with(context)
                        .load(getAvatarUrl(avatarUrls[i], 160, context))
                        .apply(getRequestOptions())
                        .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(if (FeatureSwitch.isEnabled()) 6 else 10, 0)))
                        .into(v)
                avatarImageViews.add(v)
            }
        }

        avatarAdapter = AvatarAdapter()
        findViewById<AvatarViewPager>(ViewIds.viewpager).adapter = avatarAdapter
        // Setting the limit to the page count keeps every ImageView attached, so pages are not
        // torn down and rebuilt while swiping.
        findViewById<AvatarViewPager>(ViewIds.viewpager).offscreenPageLimit = avatarAdapter.count
        // Index 1 is the first real avatar when padding exists.
        findViewById<AvatarViewPager>(ViewIds.viewpager).currentItem = 1
    }

    override fun onPageScrollStateChanged(state: Int) {
        // ignored
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // ignored
    }

    override fun onPageSelected(position: Int) {
        var temp = position
        // max is both the index of the last real page and the number of real avatars. With five
        // pages it is 3, so position 0 jumps to 3, position 4 jumps to 1, and the label reads 1/3
        // through 3/3.
        val max = avatarUrls.size - 2
        if (avatarUrls.size > 1) {
            if (temp < 1) { // Jump to the last real item when the leading copy is selected
                // Passing false skips the scroll animation, so the jump from the copy to the real
                // page is not visible.
                findViewById<AvatarViewPager>(ViewIds.viewpager).setCurrentItem(max, false)
                temp = max
            }
            else if (temp > max) { // Jump to the first real item when the trailing copy is selected
                findViewById<AvatarViewPager>(ViewIds.viewpager).setCurrentItem(1, false)
                temp = 1
            }
            currentAvatar.text = "$temp/$max"
        }
    }

    inner class AvatarAdapter : PagerAdapter() {

        override fun getItemPosition(`object`: Any): Int {
            return (`object` as View).tag as Int
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return avatarUrls.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // No views are created here; the ImageView built in setData for this position is
            // reused.
            val imageView = avatarImageViews[position]
            // A reused view may still be attached from an earlier call, and addView rejects a
            // child that already has a parent, so it is removed first.
            if (imageView.parent != null) {
                container.removeView(imageView)
            }
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }
}
