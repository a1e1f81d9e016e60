/*
 * Shows the paged list of users the signed-in user likes, paging the same way as the fan list: a
 * refresh resets cursor to 0, the first page asks for 100 rows and is cached through FolloweeDao,
 * and later pages start from the server's end value. Unliking goes through a confirm dialog and
 * unfollowUser; success removes the row, lowers total, updates the badge and empty view and posts
 * a RelationshipEvent with the server's new relationship. total is -1 until a non-empty refresh
 * loads and can be set from outside.
 */
package app.buddy.list

import android.support.v7.app.AlertDialog
import app.api.ApiClient
import app.base.BasePresenter
import app.cache.user.FolloweeDao
import app.device.monitor.NetworkManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.user.profile.adapter.FavoriteListAdapter
import io.reactivex.disposables.Disposable
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.userInfo.FolloweesModel
import me.zennerel.core.model.userInfo.LikeItemModel
import me.zennerel.core.model.userInfo.RelationshipModel
import me.zennerel.user.userinfo.fragment.FavoriteListFragment
import user.profile.UserProfileLauncher
import app.core.SettingsStore
import java.util.HashMap

class FavoriteListPresenter(fragment: FavoriteListFragment) : BasePresenter<FavoriteListFragment>(fragment) {

    private val adapter: FavoriteListAdapter
    private var cursor: Int = 0
    var total = -1

    init {
        // Needs a non-null fragment context at construction, or the `!!` throws.
        adapter = FavoriteListAdapter(fragment.context!!, this)
    }

    fun initView() {
        view?.setUpView(adapter)
        view?.showListLoading()
        loadFollowees(true)
    }

    /**
     * Shows the dialog only when the view and its activity exist; confirming unlikes the item
     * passed here.
     */
    fun confirmUnlike(likeItem: LikeItemModel) {
        view?.run {
            activity?.let {
                AlertDialog.Builder(it)
                        .setTitle("取消喜欢")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定") { d, _ ->
                            unlike(likeItem)
                        }.create().show()
            }
        }
    }

    /**
     * Opens the user's profile with requestCodeProfile and the row position.
     */
    fun trackItemShow(userId: Int, position: Int) {
        view?.let {
            UserProfileLauncher.fromFragment(it).apply {
                withOrigin("FavoriteListActivity")
                withPosition(position)
                withTuid(userId)
                withFrom("like_list")
                withRequestCode(UserProfileLauncher.requestCodeProfile)
                navigateFromFragment()
            }
        }
    }

    /**
     * Offline, a toast replaces the request. On success the row is removed by item rather than
     * index, so list changes since the dialog opened don't shift which row goes.
     */
    private fun unlike(item: LikeItemModel) {
        if (view != null &&
                !NetworkManager.isNetworkConnected(view!!.context)) {
            view?.showToast("取消喜欢失败，请检查网络")
            return
        }

        ApiClient.apiService.unfollowUser(item.userId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<RelationshipModel>() {
                    override fun getDefaultMessage(): String {
                        return "取消喜欢失败，请检查网络"
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(value: RelationshipModel) {
                        adapter.removeItem(item)
                        total -= 1
                        view?.updateTabBadge()
                        if (adapter.count() == 0) {
                            view?.showEmptyView()
                        }
                        val relationship = value.relationship
                        val event = RelationshipEvent()
                        // The event's own id comes from SettingsStore, not from a cached brief.
                        event.userId = SettingsStore.userId
                        event.friendId = item.userId
                        event.relationship = relationship
                        EventBus.getDefault().post(event)
                    }
                })
    }

    /**
     * A refresh clears the old rows; an empty refresh shows the empty view and returns, leaving
     * cursor and total unchanged.
     */
    private fun onFolloweesLoaded(model: FolloweesModel, refresh: Boolean) {
        if (refresh) {
            adapter.clear()
        }
        if (refresh && (model.followees?.size ?: 0) == 0) {
            view?.showEmptyView()
            return
        }
        view?.hideEmptyView()
        this.cursor = model.end
        adapter.setData(model.followees)
        adapter.hasMore = model.hasMore
        // 没有更多数据时移除列表最后一项
        if (!model.hasMore) {
            adapter.removeAt(adapter.count() - 1)
        }
        total = model.total
        view?.updateTabBadge()
    }

    /**
     * With no network, the error view appears only for a refresh of an empty list; with no view
     * attached the request still goes out.
     */
    fun loadFollowees(refresh: Boolean) {
        if (view != null &&
                !NetworkManager.isNetworkConnected(view!!.context)) {
            view?.hideListLoading()
            if (refresh && adapter.count() == 0) {
                view?.showNetworkError()
            }
            return
        }
        if (refresh) {
            cursor = 0
        }

        val args = HashMap<String, Int>()
        args["start"] = cursor
        if (cursor == 0) {
            args["limit"] = 100
        }

        ApiClient.apiService.fetchFollowees(args)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<FolloweesModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(value: FolloweesModel) {
                        view?.hideListLoading()
                        // cursor still holds this request's start, so only the first page is
                        // cached.
                        if (cursor == 0) {
                            disposables.add(FolloweeDao.saveFollowees(value).subscribe())
                        }
                        onFolloweesLoaded(value, refresh)
                    }

                    override fun onPwError(error: PwError) {
                        view?.hideListLoading()
                        if (refresh && adapter.count() == 0) {
                            view?.showNetworkError()
                        }
                    }
                })
    }

}
