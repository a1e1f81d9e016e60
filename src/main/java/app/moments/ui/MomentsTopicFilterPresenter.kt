/*
 * Shows the feed for one topic, whose id and text come from the launching intent and never change.
 * showContent binds the adapter and starts refreshing. loadMoments asks fetchMoments for that
 * topic, paging by a next cursor and start offset that a refresh resets. handleLoaded fills the
 * adapter and ends in updateEmptyState. startPost opens MomentsPostActivity preset to this topic.
 * The MomentsPresenter callbacks remove items, or insert at the top a new moment that belongs to
 * this topic.
 */
package app.moments.ui

import android.content.Intent
import app.api.ApiClient
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.moments.detail.MomentsDetailAdapter
import app.net.observer.impl.PwErrorObserver
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.moments.Moment
import me.zennerel.core.model.moments.MomentsModel
import me.zennerel.moments.activity.MomentsPostActivity
import me.zennerel.moments.activity.MomentsTopicFilterActivity

class MomentsTopicFilterPresenter(private val activity: MomentsTopicFilterActivity) :
    MomentsPresenter(activity) {
    private var adapter: MomentsDetailAdapter
    private val topicContent: String
    private val topicId: Int
    private var nextCursor: Long = 0
    private var end: Int = 0

    init {
        // Assigned in the first init so it exists before the second init and any later call.
        adapter = MomentsDetailAdapter(activity, this, true)
    }

    init {
        val intent = activity.intent
        // A missing id becomes 0 and missing text becomes "".
        topicId = intent.getIntExtra("topic_id", 0)
        val text = intent.getStringExtra("topic_content")
        topicContent = if (text != null) text else ""
        updateTitle()
    }

    fun startPost() {
        startPostWithTopic(topicId, topicContent)
    }

    private fun startPostWithTopic(topicId: Int, topicContent: String) {
        val intent = Intent(activity, MomentsPostActivity::class.java)
        // Here "from" is a string, unlike the int "from" the topic editor reads.
        intent.putExtra("from", "topic_feed")
        intent.putExtra("topic_id", topicId)
        intent.putExtra("topic_content", topicContent)
        activity.startActivity(intent)
    }

    fun selectPage(position: Int) {
        applyPageToAdapter(position)
    }

    fun updateEmptyState() {
        if (adapter.getDataCount() == 0) {
            activity.showEmptyView()
        } else {
            activity.hideEmptyView()
        }
    }

    private fun updateTitle() {
        if (topicContent.length > 0) {
            // "cats" becomes the title "#cats#"; empty text gives a blank title.
            activity.setTitle("#$topicContent#")
        } else {
            activity.setTitle("")
        }
    }

    fun showContent() {
        activity.setupViews(adapter)
        activity.startRefreshing()
    }

    fun reload(pullToRefresh: Boolean) {
        loadMoments(pullToRefresh)
    }

    fun loadMoments(pullToRefresh: Boolean) {
        if (pullToRefresh) {
            resetAll()
            nextCursor = 0
            end = 0
        }
        // When offline, the spinner stops and the error view appears only on a refresh with an
        // empty list.
        if (!NetworkManager.isNetworkConnected(view)) {
            activity.stopRefreshing()
            if (pullToRefresh && adapter.getDataCount() == 0) {
                activity.showNetworkError()
            }
            return
        }
        val params = HashMap<String, Any>()
        if (!pullToRefresh) {
            params["next"] = nextCursor
        }
        params["start"] = end
        // Unlike the main feed, "featured" is the constant 3 and topicId is added to the request.
        params["featured"] = 3
        params["topicId"] = topicId
        val observer = object : PwErrorObserver<MomentsModel>() {

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onNext(moment: MomentsModel) {
                handleLoaded(pullToRefresh, moment)
            }

            override fun onPwError(error: PwError) {
                activity.stopRefreshing()
                if (pullToRefresh && adapter.getDataCount() == 0) {
                    activity.showNetworkError()
                }
            }
        }
        ApiClient.apiService.fetchMoments(params)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(observer)
    }

    private fun handleLoaded(pullToRefresh: Boolean, moments: MomentsModel) {
        activity.stopRefreshing()
        if (pullToRefresh) {
            adapter.clear()
        }
        // Kept for the next load-more request.
        nextCursor = moments.next
        end = moments.end
        if (moments.moments != null && moments.moments.size > 0) {
            // The second argument is hasMore, which becomes the load-more switch.
            appendMoments(moments, moments.hasMore)
        } else {
            adapter.setLoadMoreEnabled(false)
            adapter.notifyDataSetChanged()
        }
        updateEmptyState()
    }

    private fun appendMoments(moments: MomentsModel, pullToRefresh: Boolean) {
        adapter.addAll(moments.moments)
        adapter.setLoadMoreEnabled(pullToRefresh)
        if (!pullToRefresh) {
            adapter.notifyItemChanged(adapter.getItemCount() - 1)
        }
    }

    override fun onMomentRemoved(position: Int) {
        applyPageToAdapter(position)
    }

    override fun onMomentBound(moment: Moment) {
        // Only moments posted under this topic belong in the list
        if (moment.topic?.topicId ?: -1 != topicId) {
            return
        }
        activity.scrollToTop()
        adapter.insert(moment, 0)
        updateEmptyState()
    }

    /**
     * Both selectPage and onMomentRemoved end here, removing one row and rechecking the empty
     * view.
     */
    private fun applyPageToAdapter(position: Int) {
        adapter.removeItem(position)
        updateEmptyState()
    }
}
