/*
 * Shows a gift ranking as web pages in LiveBillboardActivity, in one of two modes: gifts received
 * or gifts given. The current rank type and the activity's current tab index pick a numeric page
 * code, which is appended to a URL prefix and loaded into the matching fragment. setupTabs must
 * run first, because refreshTabFragments loads nothing until it has. The two select methods switch
 * the rank type, reload the current tab and track an analytics event. loadLiveInfo is a separate
 * path that fetches a live room, stores it in LiveSession and opens it from the activity.
 */
package app.live.presenter

import android.annotation.SuppressLint
import app.base.BasePresenter
import app.live.session.LiveSession
import app.api.ApiClient
import app.api.UrlConstants
import app.net.observer.impl.ToastErrorObserver
import app.event.JsonRxTransformers
import app.log.Logger
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.live.activity.LiveBillboardActivity
import me.zennerel.live.fragment.LiveBillboardFragment
import org.json.JSONObject

class BillboardPresenter(activity: LiveBillboardActivity) : BasePresenter<LiveBillboardActivity>(activity) {

    // 1: received-gift ranking, 2: given-gift ranking
    private var rankType = 1
    /**
     * 0 means the rank type has not been loaded yet. refreshTabFragments does nothing until
     * setupTabs sets this.
     */
    private var loadedRankType = 0

    /**
     * Fetches the room on IO and receives it on the main thread. The subscription goes into the
     * presenter's disposables. Success fills LiveSession with the info, the entry position and its
     * order number, in that order, before opening.
     */
    public fun loadLiveInfo(liveId: String, livePosition: String?, livePositionOrderNum:Int) {
        ApiClient.apiService.fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onNext(liveInfo: LiveInfo) {

                        with(LiveSession) {
                            withLiveInfo(liveInfo)
                            withLivePosition(livePosition)
                            withLivePositionOrderNum(livePositionOrderNum)
                            // Opening is skipped when the activity is already gone (view is null).
                            view?.let { openAfterLiveEnded(it) }
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    /**
     * Records the current rank type as loaded, which unblocks refreshTabFragments, then hands the
     * activity a new pager adapter built on its fragment manager. The received-gift event is
     * tracked here whatever rankType is.
     */
    fun setupTabs() {
        rankType.let { type ->
            loadedRankType = type
            view?.apply {
                setupViewPager(LiveBillboardPagerAdapter(supportFragmentManager))
            }
        }
        SensorsDataAPI.sharedInstance(view).track("getGiftRankTab", JSONObject())
    }

    @SuppressLint("RestrictedApi")
    fun refreshTabFragments() {
        // Before setupTabs runs, a tab switch only changes rankType and nothing is loaded.
        if (loadedRankType == 0) {
            return
        }

        // Any rankType other than 1 is treated as the given-gift ranking.
        val currentType = when (rankType) {
            1 -> {
                1
            }
            else -> 2
        }

        view?.supportFragmentManager?.run {
            // The index is the fragment's position in the manager's list, and it is compared with
            // the tab index. For example, given-gift at index 2 yields code 5 and the URL is
            // prefix plus "5". Received-gift at index 0 yields 9, and any index above 3 falls back
            // to 1.
            for ((index, fragment) in fragments.withIndex()) {
                if (fragment is LiveBillboardFragment) {
                    // Page code appended to the billboard url, by rank type and tab index
                    val tabType = when (currentType) {
                        1 -> {
                            when (index) {
                                0 -> {
                                    9
                                }
                                1 -> {
                                    1
                                }
                                2 -> {
                                    2
                                }
                                3 -> {
                                    3
                                }
                                else -> {
                                    1
                                }
                            }
                        }
                        2 -> {
                            when (index) {
                                0 -> {
                                    10
                                }
                                1 -> {
                                    4
                                }
                                2 -> {
                                    5
                                }
                                3 -> {
                                    6
                                }
                                else -> {
                                    1
                                }
                            }
                        }
                        else -> {
                            1
                        }
                    }
                    val url = UrlConstants.rankUrlPrefix + tabType
                    // Only the fragment on the activity's current tab reloads. With no view, the
                    // comparison fails and nothing loads.
                    if (index == view?.getCurrentTabIndex()) {
                        Logger.d(url)
                        fragment.loadUrl(url)
                    }
                }
            }
        }
    }

    /**
     * Returns early when already on received-gift, so there is no reload and no duplicate event.
     * rankType is set before refreshing so the new codes are used.
     */
    fun selectGetGiftTab() {
        if (rankType == 1) {
            return
        }

        rankType = 1
        refreshTabFragments()
        SensorsDataAPI.sharedInstance(view).track("getGiftRankTab", JSONObject())
    }

    /**
     * Mirrors selectGetGiftTab for the given-gift ranking, with its own analytics event name.
     */
    fun selectGiveGiftTab() {
        if (rankType == 2) {
            return
        }

        rankType = 2
        refreshTabFragments()
        SensorsDataAPI.sharedInstance(view).track("giveGiftRankTab", JSONObject())
    }
}
