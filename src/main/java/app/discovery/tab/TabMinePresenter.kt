/*
 * Drives the "mine" tab fragment. start builds an empty side-bar adapter, loads the stored user
 * profile with its badge state, fetches the side-bar entries and the main labels, and subscribes
 * to event-bus events that reload or patch parts of the view. Every network load, event
 * subscription and main-thread hop is added to the inherited disposables, and results reach the
 * fragment through view calls that are skipped when view is null. showBadge and hasUnreadFeedback
 * feed updateDrawerState, which derives drawerOpen and mirrors it onto the fragment and
 * MainActivity. start must run before refresh or loadSideBars, because sideBarAdapter is lateinit.
 */
package app.discovery.tab

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback
import adapter2.SideBarAdapter
import app.api.ApiClient
import app.api.UrlConstants
import app.base.BasePresenter
import app.cache.user.UserDao
import app.core.SettingsStore
import app.device.monitor.NetworkManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.util.PrefsUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import keep.peiwo.peiwo.R
import me.obvenia.peiwo.main.activity.MainActivity
import me.obvenia.peiwo.main.fragment.TabMineFragment
import me.obvenia.peiwo.setting.activity.SettingActivity
import me.zennerel.call.activity.CallHistoryActivity
import me.zennerel.common.activity.WalletActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.FeedbackEvent
import me.zennerel.core.event.FeedbackReadEvent
import me.zennerel.core.model.setting.SideBar
import me.zennerel.core.model.setting.SideBarList
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.MainLabel
import me.zennerel.core.model.userInfo.RelationCountModel
import me.zennerel.user.event.RefreshUserLabels
import me.zennerel.user.event.UserProfileUpdateEvent
import me.zennerel.user.userinfo.activity.EditLabelsActivity
import me.zennerel.user.userinfo.activity.RelationshipListActivity
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import me.zennerel.user.userinfo.activity.UserInfoActivity
import timber.log.Timber
import java.util.Locale

internal class TabMinePresenter(view: TabMineFragment) : BasePresenter<TabMineFragment>(view) {
    /**
     * Cached result of updateDrawerState (showBadge or hasUnreadFeedback). createSettingsIntent
     * reads it to decide whether to clear both tip flags.
     */
    private var drawerOpen: Boolean = false
    private var showBadge: Boolean = false
    private var hasUnreadFeedback: Boolean = false
    /**
     * Stays null until withUserModel delivers a user. Until then userId is 0 and the
     * user-dependent intent builders return null.
     */
    private var userModel: PWUserModel? = null
    /**
     * Assigned only in start. loadSideBars writes into it on success, so a load before start
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sideBarAdapter: SideBarAdapter

    val userId: Int
        get() = userModel?.userId ?: 0

    fun start() {
        // Throws a NullPointerException if the view is null or the fragment has no context yet.
        val context = view?.context!!
        val mList = ArrayList<SideBar>()
        // Starts with an empty list that loadSideBars later replaces. Each entry's click hands its
        // url to openWebUrl.
        sideBarAdapter = SideBarAdapter(context, mList) { mobUrl -> openWebUrl(mobUrl) }
        loadBadgeVersion()
        loadSideBars()
        loadMainLabels()
        // Subscriptions are made only here. refresh reloads data but does not subscribe again.
        subscribeEvents()
    }

    /**
     * Unlike start, refresh also fetches relation counts, and it relies on start having set up the
     * adapter.
     */
    fun refresh() {
        loadRelationCount()
        loadBadgeVersion()
        loadSideBars()
        loadMainLabels()
    }

    private fun subscribeEvents() {
        // Every error consumer below ignores the throwable. Under RxJava an error still ends that
        // subscription, so the event stops being handled afterwards.
        disposables.add(EventBus.getDefault().observe(UserProfileUpdateEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<UserProfileUpdateEvent> {
                    loadUserInfo()
                }, io.reactivex.functions.Consumer<Throwable> {
                    return@Consumer
                }))

        disposables.add(EventBus.getDefault().observe(FeedbackReadEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<FeedbackReadEvent> {
                    // Clears only the feedback flag. The tip stays if showBadge is still true.
                    hasUnreadFeedback = false
                    updateDrawerState()
                }, io.reactivex.functions.Consumer<Throwable> {
                    return@Consumer
                }))
        disposables.add(EventBus.getDefault().observe(FeedbackEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<FeedbackEvent> {
                    loadFeedbackUnreadCount()
                }, io.reactivex.functions.Consumer<Throwable> {
                    return@Consumer
                }))
        // A RelationCountModel posted on the bus updates the counts directly, without a network
        // request.
        disposables.add(EventBus.getDefault().observe(RelationCountModel::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RelationCountModel> { model -> showRelationCount(model) }, io.reactivex.functions.Consumer<Throwable> {
                    return@Consumer
                }))

        disposables.add(EventBus.getDefault().observe(RefreshUserLabels::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RefreshUserLabels> { it ->
                    if (!TextUtils.isEmpty(it.labels)) {
                        view?.selfLabels = it.labels
                    } else {
                        view?.resetSelfLabels()
                    }
                }, io.reactivex.functions.Consumer<Throwable> {
                    return@Consumer
                }))
    }

    fun loadUserInfo() {
        // Updates only the profile fields. Unlike loadBadgeVersion, it does not recompute the
        // badge.
        withUserModel { model ->
            userModel = model
            view?.setAvatar(model.avatar, model.gender)
            view?.drawerName = model.name
            view?.let {
                // The app name is prefixed to the id. With userId 42 the text is the app name
                // followed by "号：42". If the view is gone, the name part is empty.
                val pwid = String.format(Locale.getDefault(), (view?.getString(R.string.app_name) ?: "") + "号：%d", model.userId)
                it.drawerPwid = pwid
            }
        }
    }

    /** Hands the logged-in user stored by UserDao to block, on the main thread. */
    private fun withUserModel(block: (PWUserModel) -> Unit) {
        disposables.add(UserDao.getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { block(it) }, Consumer { Timber.e(it) }))
    }

    fun createUserUrlIntent(): Intent? {
        val userModel = userModel
        if (userModel != null) {
            return Intent(view?.context, WebViewActivity::class.java).apply {
                // The user id is appended directly to the base url. For userId 42 the extra is
                // statisticUrl + "42".
                putExtra("url", UrlConstants.statisticUrl + userModel.userId)
            }
        }
        return null
    }

    fun createDefaultWebIntent(): Intent? {
        val userModel = userModel
        // Returns null until a user model is loaded, even though the url itself does not depend on
        // the user.
        if (userModel != null) {
            return Intent(view?.context, WebViewActivity::class.java).apply {
                putExtra("url", UrlConstants.creditUrl)
            }
        }
        return null
    }

    fun createSettingsIntent(): Intent {
        // When a tip is showing, opening settings clears both flags so the tip and badge update.
        // When no tip shows, the flags are left as they are.
        if (drawerOpen) {
            drawerOpen = false
            showBadge = false
            hasUnreadFeedback = false
            updateDrawerState()
        }
        return Intent(view?.context, SettingActivity::class.java)
    }

    fun createUserInfoIntent(): Intent? {
        val userModel = userModel
        // Needs both a loaded user and an attached activity. Otherwise the result is null.
        if (userModel != null) {
            val activity = view?.activity
            if (activity != null) {
                return Intent(activity, UserInfoActivity::class.java).apply {
                    putExtra("tuid", userModel.userId)
                }
            }
        }
        return null
    }

    fun createEditLabelsIntent(): Intent {
        return Intent(view?.context, EditLabelsActivity::class.java).apply {
            putExtra("editLabelType", 1)
        }
    }

    fun createWalletIntent(): Intent {
        return Intent(view?.context, WalletActivity::class.java)
    }

    fun createHelpIntent(): Intent {
        return Intent(view?.context, WebViewActivity::class.java).apply {
            putExtra("url", UrlConstants.helpUrl)
            putExtra("menu", 16)
        }
    }

    fun loadBadgeVersion() {
        // Repeats loadUserInfo's profile update and then decides the badge in the same callback.
        withUserModel { model ->
            userModel = model
            view?.setAvatar(model.avatar, model.gender)
            view?.drawerName = model.name
            view?.let {
                val pwid = String.format(Locale.getDefault(), (view?.getString(R.string.app_name) ?: "") + "号：%d", model.userId)
                it.drawerPwid = pwid
            }
            // The badge shows while the last acknowledged version is older than the target version
            val targetVersion = PrefsUtils.getInt2(view?.context, "targetVersion", 0)
            val badgeVersion = PrefsUtils.getInt2(view?.context, "showBadgeVersion", 0)
            // With targetVersion 5 and showBadgeVersion 3 the badge shows. With both keys missing,
            // both default to 0 and it does not.
            showBadge = badgeVersion < targetVersion
            updateDrawerState()
        }
    }

    fun openRelationshipList(tabIndex: Int) {
        val intent = Intent(view?.activity, RelationshipListActivity::class.java)
        intent.putExtra("tabIndex", tabIndex)
        // Because the activity starts this, the result for request code 4097 goes to the
        // activity's onActivityResult, not the fragment's.
        view?.activity?.startActivityForResult(intent, 4097)
    }

    fun openCallHistory() {
        view?.let {
            it.startActivity(Intent(it.context, CallHistoryActivity::class.java))
        }
    }

    fun openUpdateProfile() {
        view?.let {
            it.startActivity(Intent(it.context, UpdateProfileActivity::class.java))
        }
    }

    private fun openWebUrl(mobUrl: String?) {
        // A null or empty url from the side bar is ignored, and no screen opens.
        if (mobUrl.isNullOrEmpty()) {
            return
        }
        val uri = Uri.parse(mobUrl)
        var url = mobUrl
        // Urls without a query string get a placeholder parameter
        if (uri.queryParameterNames.size == 0) {
            url += "?a=b"
        }
        val intent = Intent(view?.context, WebViewActivity::class.java)
        intent.putExtra("url", url)
        view?.startActivity(intent)
    }

    fun loadSideBars() {
        // Only entries with isOpened set are shown. For example, three bars with one opened put
        // one entry into the adapter. A missing or empty list, or no opened entry, hides the side
        // bar.
        ApiClient.apiService.fetchBetaSideBar()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<SideBarList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(model: SideBarList) {
                        val list = model.bars
                        if (list == null || list.isEmpty()) {
                            view?.hideSidebar()
                        } else {
                            val bars: MutableList<SideBar> = ArrayList()
                            for (bar in list) {
                                if (bar.isOpened) {
                                    bars.add(bar)
                                }
                            }
                            if (bars.isEmpty()) {
                                view?.hideSidebar()
                            } else {
                                // The same adapter instance is refilled and handed to the view on
                                // every successful load.
                                sideBarAdapter.replaceData(bars)
                                view?.setUpSideBar(sideBarAdapter)
                            }
                        }
                    }
                })
    }

    fun loadMainLabels() {
        // The request always asks for kind 1, using SettingsStore.userId rather than the loaded
        // userModel.
        val params = HashMap<String, Int>()
        params["kind"] = 1
        ApiClient.apiService.fetchUserLabels(SettingsStore.userId, params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MainLabel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(model: MainLabel) {
                        if (model.labels.isNotEmpty()) {
                            // Names are joined with a trailing comma and the last character is cut
                            // off. Labels A and B give "A,B," and then "A,B".
                            val sb = StringBuffer()
                            for (label in model.labels) {
                                sb.append(label.name).append(",")
                            }
                            if (sb.isNotEmpty()) {
                                view?.selfLabels = sb.substring(0, sb.lastIndex)
                            } else {
                                view?.resetSelfLabels()
                            }
                        } else {
                            view?.resetSelfLabels()
                        }
                    }
                })
    }

    fun loadRelationCount() {
        // Without a connection a toast is shown and no request is made, so the counts keep their
        // previous values.
        if (!NetworkManager.isNetworkConnected(view?.context)) {
            view?.showToastRes(R.string.err_http_req)
            return
        }
        ApiClient.apiService.fetchRelationshipStatistics()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<RelationCountModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(model: RelationCountModel) {
                        view?.setRelationCounts(model)
                    }
                })
    }

    fun showRelationCount(model: RelationCountModel) {
        view?.setRelationCounts(model)
    }

    fun loadFeedbackUnreadCount() {
        // Only a positive count sets the flag. Zero never clears it here, since clearing happens
        // through FeedbackReadEvent or createSettingsIntent. Errors are only logged.
        FeedbackAPI.getFeedbackUnreadCount(object : IUnreadCountCallback {
            override fun onError(i: Int, s: String) {
                Timber.e("get feedback unread error : %d", i)
            }

            override fun onSuccess(i: Int) {
                if (i > 0) {
                    // The flag is set even when the view is gone, so the next updateDrawerState
                    // reflects it.
                    hasUnreadFeedback = true
                    view ?: return
                    // The callback may arrive off the main thread
                    disposables.add(Single.just(true)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { updateDrawerState() }, io.reactivex.functions.Consumer {
                            }))
                }
            }
        })
    }

    private fun updateDrawerState() {
        // The tip shows if either source is pending. Both flags must be false for it to hide.
        drawerOpen = (showBadge || hasUnreadFeedback)
        view?.setSettingTipsVisible(drawerOpen)

        (view?.activity as? MainActivity)?.let {
            // Only runs when the host activity is a MainActivity, and calls clearMineBadge while
            // the tip shows and hideMineBadge otherwise.
            if (drawerOpen) {
                it.clearMineBadge()
            } else {
                it.hideMineBadge()
            }
        }
    }
}
