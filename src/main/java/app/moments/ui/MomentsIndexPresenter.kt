/*
 * Pages moments from fetchMoments into a MomentsDetailAdapter shown by a feed fragment.
 * setFeedType2 selects the feed and binds the adapter, and it starts a refresh only until the
 * first page has loaded. loadMoments carries a next cursor and a start offset between pages and
 * resets them on refresh. Responses go through showMoments and appendMoments, and each list change
 * ends in updateEmptyState. The MomentsPresenter callbacks onMomentRemoved and onMomentBound
 * remove or insert single items.
 */
package app.moments.ui

import android.Manifest
import android.os.Build
import app.activitystack.navigate
import app.api.ApiClient
import app.base.BaseWebActivity
import app.core.FeatureSwitch
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.moments.detail.MomentsDetailAdapter
import app.net.observer.impl.PwErrorObserver
import app.packet.CoreServiceConnector
import app.res.MomentsFlag
import app.res.StringIds
import app.util.PermissionUtils
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.moments.Moment
import me.zennerel.core.model.moments.MomentsModel
import me.zennerel.moments.fragment.MomentsIndexFragment

class MomentsIndexPresenter(fragment: MomentsIndexFragment) :
        MomentsPresenter(fragment.activity as BaseWebActivity) {
    private var fragment: MomentsIndexFragment? = fragment
    /**
     * Built on first access with no locking. When FeatureSwitch.isDisabled(), the adapter gets a
     * callback that tries the steps in order: first ask for RECORD_AUDIO if it is missing, then
     * connect the core service and show a toast if not in a call, and otherwise navigate to the
     * call route.
     */
    val adapter: MomentsDetailAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Uses the constructor's fragment, and throws if that fragment has no context on first
        // access.
        val context = fragment.context!!
        if (FeatureSwitch.isDisabled()) {
            MomentsDetailAdapter(context, this) {
                when {
                    !PermissionUtils.hasAllPermissions(fragment.context, Manifest.permission.RECORD_AUDIO) -> {
                        // Runtime permission requests exist only from API 23; on older devices
                        // this branch does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO),
                                    2307)
                        }
                    }
                    !CoreServiceConnector.isInCall -> {
                        CoreServiceConnector.connect()
                        view?.showToast(StringIds.network_disabled)
                    }
                    else -> {
                        view?.run {
                            navigate(this, "/call/GarrotorDispatchActivity")
                        }
                    }
                }
            }
        } else {
            MomentsDetailAdapter(context, this)
        }
    }
    /**
     * Cleared by the first successful load, so later setFeedType2 calls rebind the views without
     * starting a refresh.
     */
    private var autoRefresh = true
    /**
     * Cursor and offset from the last page, sent back on the next load-more.
     */
    private var nextCursor: Long = 0
    private var startOffset: Int = 0
    /**
     * Sent as "featured" and mirrored into the inherited feedType.
     */
    private var feedType2: Int = 1

    fun setFeedType2(feedType2: Int) {
        this.feedType2 = feedType2
        feedType = feedType2
        this.fragment?.setupViews(adapter)
        if (autoRefresh) {
            this.fragment?.startRefreshing()
        }
    }

    fun selectFeedItem(position: Int) {
        adapter.removeItem(position)
        updateEmptyState()
    }

    fun loadMoments(refresh: Boolean) {
        if (refresh) {
            // Refresh restarts paging from zero after the inherited resetAll.
            resetAll()
            nextCursor = 0
            startOffset = 0
        }
        // When offline, the spinner stops and the error view shows only on a refresh with an empty
        // list, so existing items stay visible.
        if (!NetworkManager.isNetworkConnected(this.fragment?.activity)) {
            this.fragment?.stopRefreshing()
            if (refresh && adapter.getDataCount() == 0) {
                this.fragment?.showNetworkError()
            }
            return
        }
        val params = HashMap<String, Any>()
        // "next" goes only with load-more, while "start" is always sent.
        if (!refresh) {
            params["next"] = nextCursor
        }
        params["start"] = startOffset
        params["featured"] = feedType2
        val observer = object : PwErrorObserver<MomentsModel>() {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onNext(moments: MomentsModel) {
                autoRefresh = false
                fragment?.stopRefreshing()
                if (refresh) {
                    adapter.clear()
                    // This is the same mode in which onMomentBound inserts new moments at position
                    // 1 instead of 0.
                    if (FeatureSwitch.isDisabled() && feedType2 == 1) {
                        adapter.release()
                    }
                }
                nextCursor = moments.next
                startOffset = moments.end
                // The second argument is the response's hasMore flag, which becomes the load-more
                // switch.
                showMoments(moments.moments, moments.hasMore)
            }

            override fun onPwError(error: PwError) {
                fragment?.stopRefreshing()
                if (refresh && adapter.getDataCount() == 0) {
                    fragment?.showNetworkError()
                }
            }
        }
        ApiClient.apiService.fetchMoments(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(observer)
    }

    fun maybeRefresh(refresh: Boolean) {
        // A refresh request resets the feed only while MomentsFlag.enabled is false; stopAndReset
        // is inherited.
        if (refresh && !MomentsFlag.enabled) {
            stopAndReset()
        }
    }

    private fun showMoments(moments: List<Moment>?, pullToRefresh: Boolean) {
        // A null or empty page switches load-more off and redraws the whole list.
        if (moments == null || moments.isEmpty()) {
            adapter.setLoadMoreEnabled(false)
            adapter.notifyDataSetChanged()
        } else {
            appendMoments(moments, pullToRefresh)
        }
        updateEmptyState()
    }

    private fun appendMoments(moments: List<Moment>, pullToRefresh: Boolean) {
        adapter.addAll(moments)
        adapter.setLoadMoreEnabled(pullToRefresh)
        // When there are no more pages, the last position is redrawn after load-more is switched
        // off.
        if (!pullToRefresh) {
            adapter.notifyItemChanged(adapter.getItemCount() - 1)
        }
    }

    fun updateEmptyState() {
        if (adapter.getDataCount() == 0) {
            fragment?.showEmptyView()
        } else {
            fragment?.hideEmptyView()
        }
    }

    override fun onMomentRemoved(position: Int) {
        selectFeedItem(position)
    }

    override fun onMomentBound(moment: Moment) {
        fragment?.scrollToTop()
        // Index 1 under the same switch and feed as the release in onNext, otherwise the top.
        val pos = if (FeatureSwitch.isDisabled() && feedType2 == 1) {
            1
        } else {
            0
        }
        adapter.insert(moment, pos)
        updateEmptyState()
    }
}
