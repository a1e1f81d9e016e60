/*
 * Hosts the discovery tab's swipe card stack and passes its logic to a presenter created in
 * onCreate. The presenter calls back into the show methods to switch between the loading, empty,
 * network-error and all-unlike states, and to open the friend, limit and guide dialogs. Those
 * dialog methods share the global AppState.isLocked flag, so only one opens at a time; this class
 * only ever sets the flag. Views and listeners are wired before the presenter loads cards, the
 * presenter is released on every pause, and it is detached on destroy.
 */
package me.obvenia.peiwo.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.discovery.card.CardAdapter
import app.core.AppState
import app.discovery.tab.DiscoveryTabPresenter
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import keep.peiwo.peiwo.R
import kotlinx.android.synthetic.main.main_fragment_tab_discovery.*
import me.obvenia.peiwo.main.activity.MainActivity
import me.zennerel.common.base.BaseFragment
import me.zennerel.discovery.fragment.DiscoveryFeedGuideDialogFragment
import me.zennerel.discovery.fragment.DiscoveryFriendDialogFragment
import me.zennerel.discovery.fragment.DiscoveryGestureGuideDialogFragment
import me.zennerel.discovery.fragment.DiscoveryLimitDialogFragment
import me.zennerel.discovery.fragment.DiscoveryProfileGuideDialogFragment

class TabDiscoveryFragment : BaseFragment() {

    /**
     * Stays null until onCreate, and every call goes through a safe call, so any call that comes
     * before then does nothing.
     */
    private var presenter: DiscoveryTabPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = DiscoveryTabPresenter(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Cards load after initViews so that views and listeners exist before the presenter can
        // call back into the show methods.
        presenter?.initCards()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment_tab_discovery, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // This runs only when a show or hide transaction makes the tab visible again, not when
            // the fragment is first added.
            presenter?.checkLocationPermission()
        }
    }

    override fun onPause() {
        super.onPause()
        presenter?.release()
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResultRelation(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The results go to the presenter with the host activity and a fixed key; super is not
        // called.
        presenter?.handlePermissionResult(activity, "wildcall", requestCode, permissions, grantResults)
    }

    fun showEmpty() {
        ll_empty.visibility = View.VISIBLE
        tv_loading.visibility = View.GONE
        ll_network_error.visibility = View.GONE
        tv_all_unlike.visibility = View.GONE
        tv_fill_profile.visibility = View.VISIBLE
        bg_view.visibility = View.GONE
    }

    /**
     * Only three views change here, so ll_empty, ll_network_error and bg_view keep whatever state
     * they had.
     */
    fun showAllUnlike() {
        tv_loading.visibility = View.GONE
        tv_all_unlike.visibility = View.VISIBLE
        tv_fill_profile.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        ll_empty.visibility = View.GONE
    }

    fun showNetworkError() {
        ll_empty.visibility = View.GONE
        tv_loading.visibility = View.GONE
        ll_network_error.visibility = View.VISIBLE
        tv_all_unlike.visibility = View.GONE
        tv_fill_profile.visibility = View.GONE
        bg_view.visibility = View.GONE
    }

    /**
     * Of the state methods, only this one shows bg_view.
     */
    fun showLoading2() {
        ll_empty.visibility = View.GONE
        tv_loading.visibility = View.VISIBLE
        ll_network_error.visibility = View.GONE
        tv_all_unlike.visibility = View.GONE
        tv_fill_profile.visibility = View.GONE
        bg_view.visibility = View.VISIBLE
    }

    fun initViews() {

        // On tall screens the card stack gets 48dp of top padding
        val ratio = 1.85
        // For example, on a 1080x2160 screen, 1080 * 1.85 = 1998 < 2160, so padding is added; at
        // density 3 that is 144px. With no activity the density falls back to 0, giving 0 padding.
        if(resources.displayMetrics.heightPixels > resources.displayMetrics.widthPixels * ratio){
            swipe_card_layout.setPadding(0, (48 * (activity?.resources?.displayMetrics?.density ?: 0f)).toInt(), 0, 0)
        }

        // The cast requires fl_bottom_action to sit in a FrameLayout; any other parent throws
        // ClassCastException.
        val params = fl_bottom_action.layoutParams as FrameLayout.LayoutParams
        // The bottom action area takes half the screen width, for example 540px on a 1080px-wide
        // screen.
        params.width = resources.displayMetrics.widthPixels/2
        fl_bottom_action.layoutParams = params

        iv_question.setOnClickListener { presenter?.openWebView() }
        tv_fill_profile.setOnClickListener { presenter?.openProfileUpdate() }
        iv_bottom.setOnClickListener { presenter?.openAnonymousCall() }

        tv_empty_label.setText(R.string.empty_discovery)
        tv_empty_action.setText(R.string.empty_action_discovery)

        // Switches the host to tab 0; nothing happens if the host is not MainActivity.
        tv_empty_action.setOnClickListener {
            (activity as? MainActivity)?.selectTab(0)
        }
        tv_network_action.setOnClickListener {
            // The error layout is hidden before the retry, so a further failure must show it again
            // through showNetworkError.
            ll_network_error.visibility = View.GONE
            presenter?.loadCards(false)
        }

        // throttleFirst drops taps that come within 500ms of the last accepted one, and the
        // subscription is handed to the presenter to hold.
        presenter?.addDisposable(RxView.clicks(tv_all_unlike)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { presenter?.refreshFeedGuide() })
    }

    fun setUpSwipeLayout(adapter: CardAdapter) {
        swipe_card_layout.adapter = adapter
        // The presenter receives swipe events directly from the card layout.
        swipe_card_layout.onSwipedCardListener = presenter
    }

    fun showFriendDialog(uid: String, nickName: String, sex: Int, medal: String) {
        // Once the lock is set, every later dialog request returns early without showing anything.
        if (AppState.isLocked) return
        AppState.isLocked = true
        showDialog(DiscoveryFriendDialogFragment.newInstance(uid, nickName, sex, medal), "explore_friend")
    }

    fun showFeedGuide(guideIds: ArrayList<String>?) {
        if (AppState.isLocked) return
        AppState.isLocked = true
        // Both vertical swipes stay off while the feed guide is up; enableSwipe turns them back
        // on.
        swipe_card_layout.swipeUpEnable = false
        swipe_card_layout.swipeDownEnable = false
        val dialog = DiscoveryFeedGuideDialogFragment.newInstance(guideIds)
        // The presenter is told when the feed guide completes.
        dialog.onFeedCompleteListener = presenter
        showDialog(dialog, "feed_guide")
    }

    fun showLimitDialog(errorResult: String?) {
        if (AppState.isLocked) return
        AppState.isLocked = true
        // Unlike the feed guide, only upward swipes are turned off here.
        swipe_card_layout.swipeUpEnable = false
        showDialog(DiscoveryLimitDialogFragment.newInstance(errorResult), "explore_limit")
    }

    fun showGestureGuide() {
        if (AppState.isLocked) return
        AppState.isLocked = true
        showDialog(DiscoveryGestureGuideDialogFragment(), "explore_gesture")
    }

    fun showProfileGuide() {
        if (AppState.isLocked) return
        AppState.isLocked = true
        // The guide draws its own button over the tab's fill-profile button.
        val location = IntArray(2)
        tv_fill_profile.getLocationOnScreen(location)
        // location[1] is the button's y position on screen, so the dialog can line its own button
        // up with it.
        showDialog(DiscoveryProfileGuideDialogFragment.newInstance(location[1]), "explore_profile")
    }

    fun enableSwipe() {
        swipe_card_layout.swipeUpEnable = true
        swipe_card_layout.swipeDownEnable = true
    }

    fun swipeBack() {
        swipe_card_layout.swipeDown()
    }

    fun setSwipeEnabled(enabled: Boolean, isTop: Boolean) {
        swipe_card_layout.swipeTop(enabled, isTop)
    }

    companion object {
        /**
         * Takes no arguments, so new instances carry no arguments Bundle.
         */
        fun create(): TabDiscoveryFragment {
            return TabDiscoveryFragment()
        }
    }
}
