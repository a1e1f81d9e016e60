/*
 * Presents nearby live rooms in a fragment. setupView hands the adapter to the fragment and loads
 * the first page, loadNearbyLives pages through fetchNearbyLives with a cursor, and applyLives
 * either replaces the list or appends only lives with new ids. Tapping a room fetches its details
 * and opens it through LiveSession. checkLocationPermission asks for fine location only after the
 * stored interval has passed, keeping the last check time in preferences.
 */
package app.live.presenter

import app.api.ApiClient
import app.base.BasePresenter
import app.core.AppState
import app.device.monitor.NetworkManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.live.session.LiveSession
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.util.PermissionUtils
import app.util.PrefsUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import live.adapter.LiveBriefAdapter4
import me.zennerel.core.event.FeedbackEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveInfoBrief
import me.zennerel.core.model.live.LiveList
import me.zennerel.live.fragment.LiveNearbyFragment

class LiveNearbyPresenter(fragment: LiveNearbyFragment) : BasePresenter<LiveNearbyFragment>(fragment) {

    /**
     * Cursor sent to fetchNearbyLives: 0 on reload, then the end value of each response.
     */
    private var page: Int = 0
    private var endCursor: Int = 0
    /**
     * Ids of lives already shown, in arrival order, so a later page never adds a duplicate.
     */
    private var liveBriefs: MutableMap<String, LiveInfoBrief> = LinkedHashMap()
    private var lastCheckTime: Long = 0

    /**
     * The fragment must be attached to an activity when the presenter is built, or the `!!`
     * throws.
     */
    private val nearbyAdapter: LiveBriefAdapter4 = LiveBriefAdapter4(fragment.activity!!) { t, p ->
        enterRoom(t, p)
    }


    fun getAdapter(): LiveBriefAdapter4 {
        return nearbyAdapter
    }

    fun checkLocationPermission() {
        // The stored time is rewritten whenever the interval has passed, even if permission is
        // already granted. Integer division by a day in milliseconds means 4.9 days counts as 4
        // and triggers no check, while 5 days triggers one. A stored 0 always triggers a check.
        lastCheckTime = PrefsUtils.getLong2(AppState.application, "current_time", 0L)
        if (lastCheckTime == 0L || (System.currentTimeMillis() - lastCheckTime) / (1000 * 60 * 60 * 24) > 4) {
            PrefsUtils.putLong2(AppState.application, "current_time", System.currentTimeMillis())
            if (!PermissionUtils.hasAllPermissions(getView()?.context, *arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION))) {
                getView()?.requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 2308)
            }
        }
    }

    fun setupView() {
        getView()?.setUpView(nearbyAdapter)
        getView()?.startRefreshing()
        loadNearbyLives(true)
    }

    fun loadNearbyLives(reload: Boolean) {
        // When offline, the network error appears only on a reload with an empty adapter; a failed
        // next-page load keeps the current list.
        if (!NetworkManager.isNetworkConnected(getView()?.context)) {
            getView()?.stopRefreshing()
            if (reload && nearbyAdapter.itemCount == 0) {
                getView()?.showNetworkError()
            }
            return
        }

        if (reload) {
            page = 0
        }

        val call = ApiClient.apiService.fetchNearbyLives(page)
        call.compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LiveList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: LiveList) {
                        getView()?.stopRefreshing()

                        // The cursor and the adapter's hasMore are updated before the lives are
                        // applied.
                        page = t.end
                        getAdapter().hasMore = t.hasMore

                        applyLives(reload, t.lives)
                    }

                    override fun onPwError(error: PwError) {
                        getView()?.stopRefreshing()
                        if (reload && getAdapter().itemCount == 0) {
                            getView()?.showNetworkError()
                        }
                    }
                })
    }

    /**
     * On a reload that returns nothing, the list and map are cleared and the empty view shown. A
     * later page keeps only unseen ids, so a page made only of duplicates appends an empty list.
     */
    private fun applyLives(reload: Boolean, lives: MutableList<LiveInfoBrief>?) {
        if (reload) {
            nearbyAdapter.clear()
            liveBriefs.clear()
            if (lives == null || lives.isEmpty()) {
                getView()?.showEmptyView()
                return
            } else {
                getView()?.hideEmptyView()
                lives.iterator().forEach { liveBriefs[it.liveId] = it }
                nearbyAdapter.addLiveBriefs(lives)
            }
        } else if (lives != null && lives.isNotEmpty()) {
            val lives2 = ArrayList<LiveInfoBrief>()
            lives.iterator().forEach {
                if (!liveBriefs.containsKey(it.liveId)) {
                    liveBriefs[it.liveId] = it
                    lives2.add(it)
                }
            }
            nearbyAdapter.addLiveBriefs(lives2)
        }
    }

    /**
     * A failure toasts the fixed default message. On success the session is tagged "nearby" with
     * the order number, and the room opens only if the fragment still has an activity.
     */
    fun enterRoom(liveId: String, positionOrderNum: Int) {
        val call: Observable<LiveInfo> = ApiClient.apiService.fetchLiveInfo(liveId)
        call.compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun getDefaultMessage(): String {
                        return "进入房间失败"
                    }

                    override fun onNext(t: LiveInfo) {
                        getView()?.activity?.let {
                            with(LiveSession) {
                                withLiveInfo(t)
                                withLivePosition("nearby")
                                withLivePositionOrderNum(positionOrderNum)
                                openAfterLiveEnded(it)
                            }
                        }
                    }
                })
    }

    /**
     * Posts a new FeedbackEvent on the default EventBus and keeps no reference to it.
     */
    fun sendFeedbackEvent() {
        EventBus.getDefault().post(FeedbackEvent())
    }
}
