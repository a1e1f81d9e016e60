/*
 * Hosts the live section's tabbed pager under a collapsing app bar, with a fading search bar and a
 * banner for followed users who are live. `LivePresenter` is built in `onCreate`, and
 * `onViewCreated` sizes the bars before asking it to set up the pager. The adapter comes back
 * through `setUpView`, which wires the tabs, clicks and listeners. Live polling runs between
 * `onResume` and `onPause`. Follow polling is switched by the selected tab and by hide/show,
 * through `currentTabIndex`. App-bar offsets drive both the search-bar alpha and the child lists'
 * refresh enabling.
 */
package me.obvenia.peiwo.main.fragment

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.api.UrlConstants
import app.base.ImageOptionsProvider
import app.discovery.tab.LivePresenter
import app.home.adapter.LiveTabAdapter
import app.util.PrefsUtils
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import keep.peiwo.peiwo.R
import me.zennerel.common.base.BaseFragment
import me.zennerel.common.widget.SafeViewPager
import me.zennerel.common.widget.SlidingScaleTabLayout
import me.zennerel.core.model.main.MainBundle
import me.zennerel.live.activity.LiveFocusActivity
import me.zennerel.live.fragment.LiveFreshFragment
import me.zennerel.live.fragment.LiveNearbyFragment
import me.zennerel.live.fragment.LiveRecommendFragment
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.user.search.activity.SearchFriendActivity
import java.util.concurrent.TimeUnit

class TabLiveIndexFragment : BaseFragment(), AppBarLayout.OnOffsetChangedListener, ImageOptionsProvider, ViewPager.OnPageChangeListener {

    /**
     * Created in `onCreate`, so it exists before any view callback. Every use is null-safe.
     */
    var presenter: LivePresenter? = null
    /**
     * Stays null until `showLikersOnline` first runs `startLivingAnimation`. `onHiddenChanged`
     * pauses and resumes it.
     */
    private var livingAnimation: AnimationDrawable? = null
    /**
     * 20dp in pixels, set by `initLayoutSizes`; at density 3 it is 60f. Offsets between 0 and
     * minus this value fade the search bar.
     */
    private var appBarCollapseThreshold: Float = 0f    //标题栏收起阈值
    /**
     * Stays 0 if the platform has no `status_bar_height` dimen, and then no height is subtracted.
     */
    private var statusBarHeight: Int = 0    //状态栏高
    /**
     * Set directly in `setUpView` because the page listener is attached after the first page is
     * chosen. `onHiddenChanged` reuses it.
     */
    private var currentTabIndex: Int = 0    //当前选中tab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LivePresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment_tab_live_index, container, false)
    }

    /**
     * `initLayoutSizes` needs the inflated view, so it runs here, before the presenter builds the
     * pager.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayoutSizes()
        presenter?.setupPager()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter?.startLivePolling()
        presenter?.handlePushMessage()
    }

    override fun onPause() {
        super.onPause()
        presenter?.stopPolling()
    }

    /**
     * page变化时
     */
    override fun onPageScrolled(index: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Remembers the tab so that showing the fragment again can reapply the same polling state.
     */
    override fun onPageSelected(index: Int) {
        currentTabIndex = index
        applyTabState(index)
    }

    override fun onPageScrollStateChanged(index: Int) {

    }

    // 歌单tab不启动在线哟用户轮询
    private fun applyTabState(index: Int) {
        // Index 3 is the page that the `"song"` preference selects in `launchTabIndex`. Other tabs
        // refresh the followed lives rather than start polling again.
        if (index == 3) {
            presenter?.stopFollowPolling()
            requireView().findViewById<LinearLayout>(R.id.ll_likers_online).visibility = View.GONE
        } else {
            presenter?.refreshFollowedLives()
        }
    }

    /**
     * The order matters here: `currentItem` is set before `this` is added as page listener, so
     * `onPageSelected` does not fire for the launch page. That is why `currentTabIndex` is copied
     * by hand and the tab state is applied at the end.
     */
    fun setUpView(tabIndexAdapter: LiveTabAdapter) {
        bindLikersClick()
        val vpIndex = requireView().findViewById<SafeViewPager>(R.id.vp_index)
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        vpIndex.offscreenPageLimit = 4
        vpIndex.adapter = tabIndexAdapter
        vpIndex.currentItem = launchTabIndex
        currentTabIndex = vpIndex.currentItem
        requireView().findViewById<SlidingScaleTabLayout>(R.id.tl_index).setupWithViewPager(requireView().findViewById<SafeViewPager>(R.id.vp_index))
        requireView().findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(this)
        requireView().findViewById<SafeViewPager>(R.id.vp_index).addOnPageChangeListener(this)
        requireView().findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            startActivity(Intent(context, SearchFriendActivity::class.java))
        }
        // `iv_house` and `iv_house_search` both create a live, and so do the two search views.
        // `updateSearchAlpha` cross-fades each pair, so only one of each shows at a time.
        requireView().findViewById<ImageView>(R.id.iv_house).setOnClickListener {
            presenter?.createLive()
        }
        requireView().findViewById<ImageView>(R.id.iv_house_search).setOnClickListener {
            presenter?.createLive()
        }
        requireView().findViewById<TextView>(R.id.tv_search).setOnClickListener {
            startActivity(Intent(context, SearchFriendActivity::class.java))
        }
        // The song tab starts with its banner hidden and follow polling stopped. Every other
        // launch tab starts follow polling.
        if (currentTabIndex == 3) {
            applyTabState(currentTabIndex)
        } else {
            presenter?.startFollowPolling()
        }
    }

    private val launchTabIndex: Int
        get() {
            // Reads the stored launch tab, with `"recommend"` as the default. For example `"song"`
            // gives 3, and an unknown value gives 0.
            val tab = PrefsUtils.getString2(
                    context, "liveLaunchTab",
                    "recommend"
            )
            return when (tab) {
                "near" -> 2
                "noob" -> 1
                "song" -> 3
                "recommend" -> 0
                else -> 0
            }
        }

    /**
     * 隐藏直播间横条
     */
    fun hideLikersOnline() {
        requireView().findViewById<LinearLayout>(R.id.ll_likers_online).visibility = View.GONE
    }

    /**
     * Each call shows the banner and restarts its animation. The count is shown as text, e.g. 5
     * gives "5位友逹". `skipMemoryCache(true)` makes Glide bypass its memory cache for the portrait.
     */
    fun showLikersOnline(count: Int, portrait: String?) {
        val likersOnline = requireView().findViewById<LinearLayout>(R.id.ll_likers_online)
        likersOnline.visibility = View.VISIBLE
        startLivingAnimation()
        requireView().findViewById<TextView>(R.id.tv_likers_num).text = "${count}位友逹"
        val portraitView = requireView().findViewById<CircleImageView>(R.id.iv_portrait)
        Glide.with(this).load(portrait).apply(getRequestOptions().skipMemoryCache(
                true)).into(portraitView)
    }

    private fun bindLikersClick() {
        // If the presenter is null, the banner gets no click handler. Otherwise the subscription
        // is handed to the presenter.
        presenter?.let {
            // `throttleFirst` lets the first tap in each one-second window through and drops the
            // rest, so a double tap opens `LiveFocusActivity` once.
            val subscribe = RxView.clicks(requireView().findViewById<LinearLayout>(R.id.ll_likers_online)).throttleFirst(1,
                    TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                startActivity(Intent(context, LiveFocusActivity::class.java))
            }
            it.addDisposable(subscribe)
        }
    }

    private fun startLivingAnimation() {
        // Swapping in the frame-animation drawable resets it. The `as?` leaves `livingAnimation`
        // null if the drawable is not an `AnimationDrawable`.
        requireView().findViewById<ImageView>(R.id.iv_live_play).clearAnimation()
        requireView().findViewById<ImageView>(R.id.iv_live_play).setImageResource(R.drawable.live_index_living_animation)
        livingAnimation = requireView().findViewById<ImageView>(R.id.iv_live_play).drawable as? AnimationDrawable
        livingAnimation?.start()
    }

    companion object {
        fun newInstance(): TabLiveIndexFragment {
            return TabLiveIndexFragment()
        }
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // While hidden, follow polling stops and the animation rests on its first frame. Showing
        // reapplies the remembered tab's state and restarts the animation.
        if (hidden) {
            presenter?.stopFollowPolling()
            livingAnimation?.selectDrawable(0)
            livingAnimation?.stop()
        } else {
            applyTabState(currentTabIndex)
            livingAnimation?.start()
        }
    }

    fun setMainBundle(mainBundle: MainBundle?) {
        // Creates arguments on first use so that the bundle can be stored under `"mb"`.
        if (arguments == null) {
            arguments = Bundle()
        }
        arguments?.putParcelable("mb", mainBundle)
    }

    fun showCertificationDialog() {
        // Does nothing when detached. The negative button opens the certification page in a web
        // view, and the positive button only closes the dialog.
        context?.let {
            AlertDialog.Builder(it)
                    .setCancelable(true)
                    .setTitle(R.string.live_certification_title)
                    .setMessage(R.string.live_certification_message)
                    .setNegativeButton(R.string.live_certification_negative) { dialog, which ->
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("title", "实名认证")
                        intent.putExtra("url", UrlConstants.certificationUrl)
                        startActivity(intent)
                    }
                    .setPositiveButton(R.string.live_certification_positive) { dialog, which ->

                    }
                    .show()
        }
    }

    fun showWebLiveDialog(liveId: String) {
        // Uses `requireContext`, so it throws when the fragment is detached, unlike the other
        // dialogs. It is not cancelable, so the user must pick; confirming joins room `liveId`.
        val dialog = AlertDialog.Builder(requireContext())
                .setMessage("正在网页端电台互动中，点击\"确认\"直接进入电台")
                .setNegativeButton("取消") { dialog, which -> }
                .setPositiveButton("确认") { dialog, which ->
                    presenter?.joinLiveRoom(liveId, null)
                }
                .create()
        dialog.setCancelable(false)
        dialog.show()
    }

    fun showRestoreLiveDialog(liveId: String) {
        // Not cancelable. "取消" ends the previous live through the presenter, and "恢复" rejoins it.
        context?.let {
            AlertDialog.Builder(it)
                    .setMessage("是否恢复上次直播")
                    .setNegativeButton("取消") { dialog, which -> presenter?.endLive(liveId) }
                    .setPositiveButton("恢复") { dialog, which -> presenter?.joinLiveRoom(liveId, null) }
                    .setCancelable(false)
                    .create().show()
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // The offset is 0 when the app bar is fully expanded and negative while collapsing. Child
        // lists may pull to refresh only at 0.
        if (verticalOffset >= 0) {
            setChildFragmentsVisible(true)
        } else {
            setChildFragmentsVisible(false)
        }
        // 在收起阈值范围内按偏移渐变搜索栏透明度
        if (verticalOffset >= -appBarCollapseThreshold && verticalOffset <= 0)
            // Alpha falls linearly from 1 to 0 across the threshold. With a threshold of 60, an
            // offset of -30 gives 1 - (-30 / -60) = 0.5.
            updateSearchAlpha(1f - verticalOffset.toFloat() / -appBarCollapseThreshold)
        else if (verticalOffset < appBarCollapseThreshold) {
            updateSearchAlpha(0f)
        }
    }

    private fun updateSearchAlpha(alpha: Float) {
        // At zero alpha the text bar is made GONE, so it neither takes space nor catches taps.
        if (alpha == 0f) {
            requireView().findViewById<TextView>(R.id.tv_search).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_search).visibility = View.VISIBLE
        }
        // The expanded pair (`tv_search`, `iv_house_search`) takes alpha, and the collapsed icons
        // take 1 - alpha. At 0.5 both pairs are half visible.
        requireView().findViewById<TextView>(R.id.tv_search).alpha = alpha
        requireView().findViewById<ImageView>(R.id.iv_house_search).alpha = alpha
        requireView().findViewById<ImageView>(R.id.iv_search).alpha = 1 - alpha
        requireView().findViewById<ImageView>(R.id.iv_house).alpha = 1 - alpha
    }

    private fun setChildFragmentsVisible(enable: Boolean) {
        // `childFragmentManager` may only be used while the fragment is attached.
        if (!isAdded) {
            return
        }
        // Only the recommend, fresh and nearby pages toggle refresh. Other child fragments are
        // left as they are.
        for (fragment in childFragmentManager.fragments as List<Fragment>) {
            (fragment as? LiveRecommendFragment)?.setRefreshEnabled(enable)
            (fragment as? LiveFreshFragment)?.setRefreshEnabled(enable)
            (fragment as? LiveNearbyFragment)?.setRefreshEnabled(enable)
        }
    }

    private fun initLayoutSizes() {
        // `identifier` is 0 when the dimen does not exist, so the height stays 0.
        val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (identifier > 0) {
            statusBarHeight = resources.getDimensionPixelSize(identifier)
        }
        requireView().findViewById<AppBarLayout>(R.id.appbar).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Each listener removes itself first, so the resize happens once, on the
                        // first layout pass.
                        requireView().findViewById<AppBarLayout>(R.id.appbar).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val layoutParams = requireView().findViewById<AppBarLayout>(R.id.appbar).layoutParams
                        // The app bar gives up the status-bar height and gains 20dp. With status
                        // bar 72, density 3 and height 500, the result is 500 - 72 + 60 = 488. A
                        // null density adds nothing.
                        layoutParams.height = requireView().findViewById<AppBarLayout>(R.id.appbar).height - statusBarHeight + (20 * (context?.resources?.displayMetrics?.density
                                ?: 0f)).toInt()
                    }
                })
        requireView().findViewById<Toolbar>(R.id.toolbar).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        requireView().findViewById<Toolbar>(R.id.toolbar).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val layoutParams = requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams
                        // The toolbar loses the status-bar height and 0.5dp, truncated. At density
                        // 3 that is 1.5 → 1, so 200 becomes 200 - 72 - 1 = 127.
                        layoutParams.height = requireView().findViewById<Toolbar>(R.id.toolbar).height - statusBarHeight - (0.5f * (context?.resources?.displayMetrics?.density
                                ?: 0f)).toInt()
                    }
                })
        // The same 20dp that the app bar gains, rounded down to whole pixels before conversion
        // back to a float.
        appBarCollapseThreshold = (20 * (context?.resources?.displayMetrics?.density
                ?: 0f)).toInt().toFloat()
    }
}
