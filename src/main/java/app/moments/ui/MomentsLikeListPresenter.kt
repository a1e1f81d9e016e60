/*
 * Lists the users who liked one moment. Initialization reads "moments_id", finishes the activity
 * if it is absent, binds the adapter and shows the spinner. loadLikers then pages through
 * fetchMomentLikers, using each response's end value as the next offset. Pull-to-refresh resets
 * the offset to 0, and the adapter is cleared only once the new page arrives.
 */
package app.moments.ui

import app.api.ApiClient
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.moments.comment.LikersAdapter
import app.net.observer.impl.PwErrorObserver
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.moments.MomentsLikersModel
import me.zennerel.moments.activity.MomentsLikeListActivity

class MomentsLikeListPresenter(activity: MomentsLikeListActivity) :
    BasePresenter<MomentsLikeListActivity>(activity) {
    private var momentsId: String? = null
    private var offset: Int = 0

    private val adapter: LikersAdapter
    /**
     * Kotlin runs init blocks in order, so the adapter exists before the next block passes it to
     * setupView.
     */
    init {
        adapter = LikersAdapter(activity)
    }

    init {
        momentsId = activity.intent.getStringExtra("moments_id")
        if (momentsId == null) {
            // finish is only requested and the rest of init still runs; loadLikers does nothing
            // while momentsId is null.
            view?.finish()
        }
        activity.setupView(adapter)
        activity.showRefreshing()
    }

    fun loadLikers(pullToRefresh: Boolean) {
        if (pullToRefresh) {
            offset = 0
        }
        if (momentsId != null) {
            // The offset before this request is kept because onNext overwrites offset. A load-more
            // from offset 20 that returns nobody leaves the list without the empty view.
            val requestOffset = offset
            val observer = object : PwErrorObserver<MomentsLikersModel>() {

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(likers: MomentsLikersModel) {
                    val activity = view
                    activity?.hideRefreshing()
                    if (pullToRefresh) {
                        adapter.clear()
                    }
                    offset = likers.end
                    // An empty page ends load-more. It shows the empty view only when no earlier
                    // pages have filled the list.
                    if (likers.users != null && likers.users.size > 0) {
                        view?.hideEmptyView()
                        showLikers(likers.users, likers.hasMore)
                    } else {
                        adapter.setLoadMoreEnabled(false)
                        adapter.notifyItemChanged(adapter.getItemCount() - 1)
                        if (pullToRefresh || requestOffset == 0) {
                            view?.showEmptyView()
                        }
                    }
                }

                override fun onPwError(error: PwError) {
                    view?.hideRefreshing()
                    // A failed load-more keeps the current list and shows nothing.
                    if (pullToRefresh) {
                        view?.showEmptyView()
                    }
                }
            }
            ApiClient.apiService.fetchMomentLikers(momentsId!!, offset)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(observer)
        }
    }

    private fun showLikers(likers: List<MomentsLikersModel.User>, pullToRefresh: Boolean) {
        adapter.addAll(likers)
        // The second argument is the response's hasMore flag, used as the load-more switch.
        adapter.setLoadMoreEnabled(pullToRefresh)
        if (!pullToRefresh) {
            adapter.notifyItemChanged(adapter.getItemCount() - 1)
        }
    }

}
