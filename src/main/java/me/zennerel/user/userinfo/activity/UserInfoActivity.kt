/*
 * Renders a user profile screen: a collapsing header with an avatar pager and indicator strip,
 * level badges, a moments tab pager, a relation (like/chat) button, a live-stream card and a
 * context-dependent toolbar menu. onCreate builds the presenter first, and the presenter then
 * calls the public show/set methods back with data. Clicks, activity results, finish and destroy
 * are forwarded to the presenter, which also receives every Rx click subscription through
 * addDisposable. Heights measured once after the first layout set the thresholds that
 * onOffsetChanged uses to switch the collapsed look. That switch also sets the flags that
 * onCreateOptionsMenu reads after each invalidateOptionsMenu.
 */
package me.zennerel.user.userinfo.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.jakewharton.rxbinding2.view.RxView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import io.reactivex.android.schedulers.AndroidSchedulers

import com.alibaba.android.arouter.facade.annotation.Route

import app.base.BaseWebActivity
import app.ui.LinearSpacingDecoration
import app.event.EventBus
import app.activitystack.navigate
import app.model.types.Gender
import app.util.UiUtils
import me.obvenia.peiwo.R.color as ColorRes
import app.res.drawable2.DrawableIds
import app.res.drawable2.LayoutResourceIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import app.user.profile.adapter.AvatarIndicatorAdapter
import app.user.profile.adapter.AvatarPagerAdapter
import app.buddy.list.AchievementPagerAdapter
import app.buddy.list.UserInfoPresenter2

import java.util.concurrent.TimeUnit

import me.zennerel.common.widget.LevelCardView
import me.zennerel.common.widget.SlidingScaleTabLayout
import me.zennerel.core.event.im.ImGreetCallLikeDialogEvent
import me.zennerel.core.model.ImageModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.user.UserLiveInfo
import me.zennerel.user.userinfo.fragment.DataInfoFragment

/**
 * The route path lets the ARouter-based navigation open this screen by string, the same way
 * openPostMoments opens another screen.
 */
@Route(path = "/user/UserInfoActivity")
class UserInfoActivity : BaseWebActivity(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Created in onCreate; every use goes through ?. so a call made while it is null does nothing.
     */
    private var presenter: UserInfoPresenter2? = null

    /**
     * Status bar height in pixels, read from the system dimen; it stays 0 when the resource is not
     * found and is only used on the API 19-and-below branch.
     */
    private var statusBarHeight: Int = 0
    /**
     * Measured height of fl_nick_all, 0 until the first layout pass; the header counts as
     * collapsed once the scroll reaches totalScrollRange minus this value.
     */
    private var scrollOffset: Int = 0
    /**
     * Measured height of tv_user_name: the extra scroll past the collapse threshold before the
     * toolbar title appears.
     */
    private var titleOffset: Int = 0
    /**
     * Last value given to showLive; the live card click passes its liveId, or null when showLive
     * has not run.
     */
    private var liveInfo: UserLiveInfo? = null
    /**
     * Remembers which side of the collapse threshold the header is on, so status bar restyling
     * only runs when that side changes.
     */
    private var collapsed: Boolean = false
    /**
     * These three flags are written only by setMomentsState and read only by onCreateOptionsMenu
     * to pick which menu to inflate.
     */
    private var showPostMoment: Boolean = false
    private var showSpamWhite: Boolean = false
    private var hideMenu: Boolean = false

    /**
     * Both adapters are created only by setupAvatarDrawer and stay null when it gets no images.
     */
    internal var avatarAdapter: AvatarIndicatorAdapter? = null
    internal var drawerAdapter: AvatarPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 21+ the status bar is made transparent; on 23+ the content is laid out behind it
        // and status bar icons are drawn dark.
        if (Build.VERSION.SDK_INT >= 21) {
            window?.statusBarColor = ContextCompat.getColor(this,
                    android.R.color.transparent)
            if (Build.VERSION.SDK_INT >= 23) {
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        setContentView(ResLayout.user_activity_user_info)
        // The presenter must exist before bindClickListeners, because that step hands each
        // subscription to presenter?.addDisposable, which would be skipped on null.
        presenter = UserInfoPresenter2(this)
        presenter?.start()
        bindClickListeners()
        setupLayoutListeners()
        // Registers this activity for scroll offsets; unregisterAppBarListener undoes it.
        findViewById<AppBarLayout>(ViewIds.appbar).addOnOffsetChangedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // When there is no profile yet or hideMenu is set, no items are inflated. Priority order:
        // post-moment, then spam-white, then edit for the own profile, else spam. Example: another
        // user scrolled past the title threshold gets showSpamWhite = true and hideMenu = false,
        // so user_spam_white is inflated.
        if (presenter?.hasProfile() == true && !hideMenu) {
            if (showPostMoment) {
                menuInflater.inflate(LayoutResourceIds.user_post_moment, menu)
            } else if (showSpamWhite) {
                menuInflater.inflate(LayoutResourceIds.user_spam_white, menu)
            } else if (presenter?.isSelf() == true) {
                menuInflater.inflate(LayoutResourceIds.user_edit, menu)
            } else {
                menuInflater.inflate(LayoutResourceIds.user_spam, menu)
            }

            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only these three ids are handled here; any other item goes to the superclass.
        return when {
            item.itemId == ViewIds.menu_spam -> {
                presenter?.openReport()
                true
            }
            item.itemId == ViewIds.menu_post -> {
                openPostMoments()
                true
            }
            item.itemId == ViewIds.menu_edit -> {
                presenter?.openEditProfile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The superclass sees the result first, then the presenter.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun finish() {
        // The presenter acts before super.finish, so anything it sets as the result is in place
        // when the activity closes.
        presenter?.setResultOnExit()
        super.finish()
    }

    override fun onBackPressed() {
        // Back goes through finish so the presenter's exit step also runs on back.
        finish()
    }

    override fun onDestroy() {
        // The presenter is torn down before the activity's own teardown.
        presenter?.destroy()
        super.onDestroy()
    }

    internal fun setupLayoutListeners() {
        //System bar height
        val resoureId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resoureId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resoureId)
        }
        findViewById<AppBarLayout>(ViewIds.appbar).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Each of these global-layout listeners removes itself first, so its body
                        // runs once, on the first layout pass with real sizes.
                        findViewById<AppBarLayout>(ViewIds.appbar).viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                        val params = findViewById<AppBarLayout>(ViewIds.appbar).layoutParams
                        // Above API 19 the app bar is shortened by 4dp (density 3 gives 12 px);
                        // otherwise it is lengthened by the status bar height. Only the layout
                        // params object is changed here.
                        if (Build.VERSION.SDK_INT > 19) {
                            params.height = findViewById<AppBarLayout>(ViewIds.appbar).height -
                                    (resources.displayMetrics.density * 4f).toInt()
                        } else {
                            params.height = findViewById<AppBarLayout>(ViewIds.appbar).height + statusBarHeight
                        }
                    }
                })

        findViewById<LinearLayout>(ViewIds.fl_nick_all).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        findViewById<LinearLayout>(ViewIds.fl_nick_all).viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                        // Fixes the collapse threshold used by onOffsetChanged; until this runs it
                        // is 0.
                        scrollOffset = findViewById<LinearLayout>(ViewIds.fl_nick_all).height
                    }
                })
        findViewById<TextView>(ViewIds.tv_user_name).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        findViewById<TextView>(ViewIds.tv_user_name).viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                        // Fixes the extra distance before the title shows; until this runs it is
                        // 0.
                        titleOffset = findViewById<TextView>(ViewIds.tv_user_name).height
                    }
                })
    }

    private fun bindClickListeners() {
        // The white icon matches the expanded, transparent header; setStatusBarTransparent swaps
        // it later.
        findViewById<Toolbar>(ViewIds.toolbar)?.setNavigationIcon(DrawableIds.toolbar_navigation_no_padding_white)


        // throttleFirst lets the first click through and drops any more within the next second;
        // observeOn keeps the handler on the main thread because it touches views.
        val disposableFav = RxView.clicks(findViewById<FrameLayout>(ViewIds.fl_profile_relation))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter?.onPrimaryAction()
                }
        presenter?.addDisposable(disposableFav)


        val disposableMoments = RxView.clicks(findViewById<ImageView>(ViewIds.iv_publish_moments))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    openPostMoments()
                }


        val disposableVigour = RxView.clicks(findViewById<LinearLayout>(ViewIds.ll_level))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter?.openWebPage()
                }

        val disposableLiving = RxView.clicks(findViewById<FrameLayout>(ViewIds.frameLayout_living))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Uses the liveId from the last showLive call.
                    presenter?.loadLiveInfo(liveInfo?.liveId)
                }

        // The subscriptions are given to the presenter to hold.
        presenter?.addDisposable(disposableVigour)
        presenter?.addDisposable(disposableFav)
        presenter?.addDisposable(disposableMoments)
        presenter?.addDisposable(disposableLiving)
    }

    /**
     * After this call, scrolling no longer changes the status bar, title, divider or menu.
     */
    fun unregisterAppBarListener() {
        findViewById<AppBarLayout>(ViewIds.appbar).removeOnOffsetChangedListener(this)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // verticalOffset is 0 when fully expanded and falls to -totalScrollRange when fully
        // collapsed. Example: range 600, scrollOffset 100, titleOffset 50. At |offset| 500 or more
        // the header counts as collapsed, at 550 or more the title shows, and at 600 the divider
        // view shows. Dropping below 500 resets everything once.
        if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange - scrollOffset) {
            // The status bar is restyled only on entering the collapsed state, not on every offset
            // callback.
            if (!collapsed) {
                collapsed = true
                setStatusBarTransparent(false)
            }
            if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange - scrollOffset + titleOffset) {
                // These branches run on every callback while collapsed, so setMomentsState also
                // invalidates the menu each time.
                setMomentsState(true, false)
                findViewById<TextView>(ViewIds.tv_title).visibility = View.VISIBLE
            } else {
                setMomentsState(false, true)
                findViewById<TextView>(ViewIds.tv_title).visibility = View.GONE
            }

            if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange) {
                findViewById<View>(ViewIds.view).visibility = View.VISIBLE
            } else {
                findViewById<View>(ViewIds.view).visibility = View.GONE
            }
        } else {
            if (collapsed) {
                // Returns to the expanded look: transparent bar, publish icon state restored,
                // title and divider hidden.
                collapsed = false
                setStatusBarTransparent(true)
                setMomentsState(false, false)
                findViewById<View>(ViewIds.view).visibility = View.GONE
                findViewById<TextView>(ViewIds.tv_title).visibility = View.GONE
            }
        }
    }

    private fun setMomentsState(showMoment: Boolean, hide: Boolean) {
        // On the own profile, showMoment moves "post moment" from the floating icon into the menu,
        // so the icon hides while the menu item shows. For other users the icon is always hidden
        // and showMoment selects the spam-white menu. hide suppresses the menu entirely, as
        // between the collapse and title thresholds.
        if (presenter?.isSelf() == true) {
            showPostMoment = showMoment
            this.hideMenu = hide
            if (showMoment) {
                findViewById<ImageView>(ViewIds.iv_publish_moments).visibility = View.GONE
            } else {
                findViewById<ImageView>(ViewIds.iv_publish_moments).visibility = View.VISIBLE
            }
        } else {
            findViewById<ImageView>(ViewIds.iv_publish_moments).visibility = View.GONE
            showSpamWhite = showMoment
            this.hideMenu = hide
        }

        // Makes onCreateOptionsMenu run again with the new flags.
        invalidateOptionsMenu()
    }

    private fun openPostMoments() {
        navigate(this, "/moments/MomentsPostActivity")
    }

    private fun setStatusBarTransparent(transparent: Boolean) {
        if (Build.VERSION.SDK_INT >= 21) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared
            // for statusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Transparent means the expanded look (white icon, see-through toolbar). Otherwise a solid
        // status bar and toolbar color with a black icon.
        if (transparent) {
            if (Build.VERSION.SDK_INT >= 21) {
                window.statusBarColor = Color.TRANSPARENT
            }
            findViewById<Toolbar>(ViewIds.toolbar)?.setNavigationIcon(DrawableIds.toolbar_navigation_no_padding_white)

            findViewById<Toolbar>(ViewIds.toolbar).setBackgroundColor(Color.TRANSPARENT)
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                window.statusBarColor = ContextCompat.getColor(this, ColorRes.user_info_status_bar_color)
            }
            findViewById<Toolbar>(ViewIds.toolbar)?.setNavigationIcon(DrawableIds.toolbar_navigation_no_padding_black)

            findViewById<Toolbar>(ViewIds.toolbar)?.setBackgroundColor(ContextCompat.getColor(this, ColorRes.user_info_status_bar_color))
        }
    }

    /**
     * 设置用户信息内容fragment
     */
    fun setProfile(profile: PWUserModel) {
        // Looks up the pager page at position 1 by its tag; if it is missing or not a
        // DataInfoFragment, as? yields null and nothing happens. The !! throws if
        // vp_moments_person is not in the layout.
        val f = supportFragmentManager.findFragmentByTag(getFragmentTag(findViewById<ViewPager>(ViewIds.vp_moments_person)?.id!!, 1)) as? DataInfoFragment
        f?.setProfile(profile)
    }

    /**
     * 设置用户大等级控件
     */
    fun showLevels(profileModel: PWUserModel) {
        // A null level leaves all badges as they are.
        val level = profileModel.level ?: return

        // With all three levels absent, the whole level row is hidden.
        if (level.active == null && level.voice == null && level.krypton == null) {
            findViewById<LinearLayout>(ViewIds.ll_level).visibility = View.GONE
            return
        }
        //如果没有大等级
        if (level.active == null) {
            findViewById<LevelCardView>(ViewIds.tv_vigour_level).visibility = View.GONE
        } else {
            // The active card shows whenever active is present, even at level 0, whereas voice and
            // krypton are hidden at level 0. Example: active 3, voice 0, krypton null shows only
            // the vigour card.
            findViewById<LevelCardView>(ViewIds.tv_vigour_level).visibility = View.VISIBLE
            findViewById<LevelCardView>(ViewIds.tv_vigour_level).level = level.active.level
        }

        if (level.voice == null) {
            findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.GONE
        } else if (level.voice.level == 0) {
            findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.GONE
        } else {
            findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.VISIBLE
            findViewById<LevelCardView>(ViewIds.tv_voice_level).level = level.voice.level
        }

        if (level.krypton == null) {
            findViewById<LevelCardView>(ViewIds.tv_krypton_level).visibility = View.GONE
        } else if (level.krypton.level == 0) {
            findViewById<LevelCardView>(ViewIds.tv_krypton_level).visibility = View.GONE
        } else {
            findViewById<LevelCardView>(ViewIds.tv_krypton_level).visibility = View.VISIBLE
            findViewById<LevelCardView>(ViewIds.tv_krypton_level).level = level.krypton.level
        }
    }

    /**
     * 设置动态Tab内容
     */
    fun setupMomentsPager(momentsAdapter: AchievementPagerAdapter, position: Int) {
        // Keeps up to two pages on each side of the current one alive.
        findViewById<ViewPager>(ViewIds.vp_moments_person).offscreenPageLimit = 2
        findViewById<ViewPager>(ViewIds.vp_moments_person).adapter = momentsAdapter
        findViewById<SlidingScaleTabLayout>(ViewIds.tl_moments_person).setupWithViewPager(findViewById<ViewPager>(ViewIds.vp_moments_person))
        // Position 1 selects tab 0; every other value selects tab 1.
        if (position == 1) {
            findViewById<ViewPager>(ViewIds.vp_moments_person).currentItem = 0
        } else {
            findViewById<ViewPager>(ViewIds.vp_moments_person).currentItem = 1
        }
    }

    /**
     * 设置头像Drawer
     */
    fun setupAvatarDrawer(images: ArrayList<ImageModel>?, gender: Int) {
        // Any gender code other than MALE, including unknown codes, gets the female icon.
        if (gender == Gender.MALE.code) {
            findViewById<ImageView>(ViewIds.iv_drawer_sex)?.setImageResource(DrawableIds.gender_male)
        } else {
            findViewById<ImageView>(ViewIds.iv_drawer_sex)?.setImageResource(DrawableIds.gender_female)
        }
        // Without a live activity, the pager view and at least one image, only the gender icon is
        // updated.
        if (isActivityAlive(this) && findViewById<ViewPager>(ViewIds.iv_drawer_avatar) != null && images != null && !images.isEmpty()) {
            val llm = LinearLayoutManager(this)
            // Tapping an indicator moves the avatar pager to that index.
            avatarAdapter = AvatarIndicatorAdapter(this) {
                setPagerItem(it)
            }
            val spacing = LinearSpacingDecoration()
            // A 5dp left offset spaces the horizontal indicator items.
            spacing.setOffsets(UiUtils.dpToPx(this, 5f), 0, 0, 0)
            llm.orientation = LinearLayoutManager.HORIZONTAL
            findViewById<RecyclerView>(ViewIds.recycler_avatar).addItemDecoration(spacing)
            findViewById<RecyclerView>(ViewIds.recycler_avatar).layoutManager = llm
            findViewById<RecyclerView>(ViewIds.recycler_avatar).adapter = avatarAdapter
            // A tap on a pager page sends the image list and tapped position to the presenter to
            // open the photos.
            drawerAdapter = AvatarPagerAdapter(this, images) { imgList, pos ->
                presenter?.openPhotos(imgList, pos)
            }
            findViewById<ViewPager>(ViewIds.iv_drawer_avatar).adapter = drawerAdapter
            findViewById<ViewPager>(ViewIds.iv_drawer_avatar).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    // The images list is shared by both adapters and this listener: exactly the
                    // selected index is marked, then the list is re-sent so the indicator
                    // highlights it.
                    for (i in 0 until images.size) {
                        images[i].isSeleced = position == i
                    }
                    avatarAdapter?.setData(images)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            // Marks the first image to match the pager's initial page 0; index 0 exists because
            // the list was checked non-empty.
            images[0].isSeleced = true
            avatarAdapter?.setData(images)
        }
    }

    /**
     * 显示Tab
     */
    fun showTabs() {
        // showTabs and showEmptyState are exact opposites: one of the tab area or the empty icon
        // is visible.
        findViewById<FrameLayout>(ViewIds.rl_tab).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.iv_empty_icon).visibility = View.GONE
    }

    fun showEmptyState() {
        findViewById<FrameLayout>(ViewIds.rl_tab).visibility = View.GONE
        findViewById<ImageView>(ViewIds.iv_empty_icon).visibility = View.VISIBLE
    }

    fun setPagerItem(position: Int) {
        // Called by the indicator adapter's click callback.
        findViewById<ViewPager>(ViewIds.iv_drawer_avatar).currentItem = position
    }

    fun setUserName(userName: String?) {
        findViewById<TextView>(ViewIds.tv_user_name).text = userName
    }

    fun setTitle3(userName: String?) {
        // The collapsing layout's own title is cleared so that only tv_title, which
        // onOffsetChanged shows and hides, displays the name.
        findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar)?.setTitle(null)
        findViewById<TextView>(ViewIds.tv_title)?.text = userName
    }

    /**
     * Leaves the same final state as switchRelationToLiked: liked background, icon cleared with
     * resource 0, text "已喜欢" in the liked color.
     */
    fun showLikedRelation() {
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.background = ContextCompat.getDrawable(this, DrawableIds.user_liked_selector)
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.iv_profile_relation)?.setImageResource(0)
        findViewById<TextView>(ViewIds.tv_profile_relation)?.text = "已喜欢"
        findViewById<TextView>(ViewIds.tv_profile_relation).setTextColor(ContextCompat.getColor(this, ColorRes.user_info_liked_color))
    }

    fun switchRelationToLiked() {
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.background = ContextCompat.getDrawable(this, DrawableIds.user_liked_selector)
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.tv_profile_relation)?.text = "已喜欢"
        findViewById<ImageView>(ViewIds.iv_profile_relation)?.setImageResource(0)
        findViewById<TextView>(ViewIds.tv_profile_relation).setTextColor(ContextCompat.getColor(this, ColorRes.user_info_liked_color))
    }

    fun showLikeButton() {
        // Produces the same state as resetRelationToLike: like background, unlike icon, text "喜欢".
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.background = ContextCompat.getDrawable(this, DrawableIds.user_like_selector)
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.iv_profile_relation)?.setImageResource(DrawableIds.user_unlike)
        findViewById<TextView>(ViewIds.tv_profile_relation).setTextColor(ContextCompat.getColor(this, ColorRes.zennerel_color_c6))
        findViewById<TextView>(ViewIds.tv_profile_relation)?.text = "喜欢"
    }

    /**
     * Turns the relation button into a chat button with the chat icon and text "发消息".
     */
    fun showChatButton() {
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.background = ContextCompat.getDrawable(this, DrawableIds.user_chat_selector)
        findViewById<ImageView>(ViewIds.iv_profile_relation)?.setImageResource(DrawableIds.im_start_chat)
        findViewById<TextView>(ViewIds.tv_profile_relation).setTextColor(ContextCompat.getColor(this, ColorRes.zennerel_color_c6))
        findViewById<TextView>(ViewIds.tv_profile_relation)?.text = "发消息"
    }

    fun hideRelationButton() {
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.visibility = View.GONE
    }

    fun resetRelationToLike() {
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.background = ContextCompat.getDrawable(this, DrawableIds.user_like_selector)
        findViewById<LinearLayout>(ViewIds.ll_profile_relation)?.visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.iv_profile_relation)?.setImageResource(DrawableIds.user_unlike)
        findViewById<TextView>(ViewIds.tv_profile_relation).setTextColor(ContextCompat.getColor(this, ColorRes.zennerel_color_c6))
        findViewById<TextView>(ViewIds.tv_profile_relation)?.text = "喜欢"
    }

    fun showLive(userLiveInfo: UserLiveInfo) {
        // Stored even when not live, so the card click always uses the latest info.
        this.liveInfo = userLiveInfo
        // State 0 shows the live card; every other state hides it.
        if (userLiveInfo.state == 0) {
            startLiveAnimation()
            // The background is center-cropped and then given 4dp rounded corners; the c9 color is
            // shown while loading and on error.
            Glide.with(this).load(userLiveInfo.background)
                    .placeholder(ColorRes.zennerel_color_c9)
                    .error(ColorRes.zennerel_color_c9)
                    .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation((4 * resources.displayMetrics.density).toInt(), 0)))
                    .into(findViewById<ImageView>(ViewIds.bg_live))

            findViewById<TextView>(ViewIds.live_topic).text = userLiveInfo.topic

            // The app bar grows by 66dp over its current measured height to fit the card; at
            // density 2 that adds 132 px.
            findViewById<AppBarLayout>(ViewIds.appbar).layoutParams.height = findViewById<AppBarLayout>(ViewIds.appbar).height + (66  * resources.displayMetrics.density).toInt()
            findViewById<FrameLayout>(ViewIds.frameLayout_living).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(ViewIds.frameLayout_living).visibility = View.GONE
        }
    }

    private fun startLiveAnimation() {
        // The animation-list drawable is started only if it really is an AnimationDrawable;
        // otherwise the image stays still.
        findViewById<ImageView>(ViewIds.iv_live_playing).clearAnimation()
        findViewById<ImageView>(ViewIds.iv_live_playing).setImageResource(DrawableIds.user_living_animation)
        (findViewById<ImageView>(ViewIds.iv_live_playing).drawable as? AnimationDrawable)?.start()
    }

    /**
     * 更新关注按钮的可见性
     */
    fun updateRelationVisibility() {
        // Hidden on the own profile, shown for everyone else.
        if (presenter?.isSelf() == true) {
            findViewById<FrameLayout>(ViewIds.fl_profile_relation).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(ViewIds.fl_profile_relation).visibility = View.VISIBLE
        }
    }

    /**
     * 更新发布动态按钮的可见性
     */
    fun updatePublishMomentsVisibility() {
        // Shown only on the own profile; setMomentsState may hide it again while the header is
        // collapsed.
        if (presenter?.isSelf() == true) {
            findViewById<ImageView>(ViewIds.iv_publish_moments).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ViewIds.iv_publish_moments).visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    fun setLikePrice(likePrice: String?, unitPrice: Int) {
        val likePriceBuilder = SpannableStringBuilder(likePrice)
        // A unit price of 0 shows likePrice alone; otherwise the per-minute rate is appended.
        // Example: "X" with 5 gives "X| 5 口粮每分钟".
        if (unitPrice == 0) {
            findViewById<TextView>(ViewIds.tv_profile_like_price)?.text = likePriceBuilder.toString()
        } else {
            findViewById<TextView>(ViewIds.tv_profile_like_price)?.text = "$likePriceBuilder| $unitPrice 口粮每分钟"
        }
    }

    private fun sendCallGreeting(userId: String, extra: String?, likeType: Int, giftId: String?) {
        // Passed as a function reference in showCallGreetingDialog, so the greeting is sent
        // through the presenter.
        presenter?.sendGreeting(userId, extra, likeType, giftId)
    }

    fun showCallGreetingDialog(userId: String?, extra: String?) {
        // The event carries this activity, the ids and the callback, so whichever handler shows
        // the dialog can send the greeting back through sendCallGreeting.
        EventBus.getDefault().post(ImGreetCallLikeDialogEvent(this, userId, extra, ::sendCallGreeting))
    }
}
