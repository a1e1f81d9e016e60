/*
 * Runs a paged server search inside one relation list of the user and feeds the hits to a
 * SearchUserAdapter that the activity shows. start reads the category and keyword from the
 * launching intent, builds the adapter and asks for the first page. loadResults sends the request
 * and, on success, takes the section of the reply that matches the category, keeps its end for the
 * next page and toggles the empty view. The requesting flag holds back new requests while one is
 * pending.
 */
package user.search.presenter

import app.api.ApiClient
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.net.observer.impl.PwErrorObserver
import app.search.relation.SearchUserAdapter
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.search.SearchModel
import me.zennerel.core.model.search.SearchUserModel
import me.zennerel.user.search.activity.SearchBuddyResultActivity
import user.profile.UserProfileLauncher

/**
 * Server results of one relation category for the keyword of SearchBuddyActivity: extras
 * "search_type" (0 friends, 1 favorites, 2 fans) and "search_content". Pages continue from the
 * "end" the server returns.
 */
class SearchBuddyResultPresenter(activity: SearchBuddyResultActivity) : BasePresenter<SearchBuddyResultActivity>(activity) {

    private var searchType = 0
    private var searchContent = ""
    /**
     * Offset for the next page: 0 at first, then replaced by the end of each reply.
     */
    private var nextStart = 0
    private var requesting = false
    private var adapter: SearchUserAdapter? = null

    fun start() {
        val activity = view ?: return
        searchType = activity.intent.getIntExtra("search_type", 0)
        searchContent = activity.intent.getStringExtra("search_content") ?: ""
        adapter = SearchUserAdapter(activity, searchType) { uid, position -> openProfile(uid, position) }
        adapter?.keyword = searchContent
        activity.setUpView(adapter)
        loadResults(pagingKey(), true)
    }

    fun pagingKey(): Int = nextStart

    fun loadResults(start: Int, refresh: Boolean) {
        // Calls made while requesting is set are dropped, not queued; the flag is raised in
        // onSubscribe and lowered in onNext or onPwError.
        if (requesting) return
        val params = hashMapOf<String, Any>()
        params["key"] = searchContent
        // A refresh restarts at 0 whatever start was passed.
        params["start"] = if (refresh) 0 else start
        // The server's scope of the search: 1 friends, 2 likes, 3 fans.
        params["q"] = searchType + 1
        ApiClient.apiService.searchAll(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<SearchModel>() {
                    override fun onSubscribe(d: Disposable) {
                        requesting = true
                        disposables.add(d)
                    }

                    override fun onNext(model: SearchModel) {
                        requesting = false
                        var users: List<SearchUserModel>? = null
                        var hasMore = false
                        // The defaults keep the old offset and report no further page when the
                        // reply lacks the section for this category, e.g. searchType 2 with a null
                        // follower.
                        var end = nextStart
                        // Type 1 reads followee, type 2 reads follower, and 0 or any other value
                        // reads friend; so type 2 sends q = 3 and reads follower.
                        when (searchType) {
                            1 -> model.followee?.let { users = it.followees; hasMore = it.hasMore; end = it.end }
                            2 -> model.follower?.let { users = it.followers; hasMore = it.hasMore; end = it.end }
                            else -> model.friend?.let { users = it.friends; hasMore = it.hasMore; end = it.end }
                        }
                        nextStart = end
                        adapter?.loadingMore = hasMore
                        adapter?.setUsers(users, refresh)
                        // The empty view shows when the adapter or its list is null or the list is
                        // empty; after a page is appended to rows already shown, it stays hidden.
                        if (adapter?.userList?.isEmpty() != false) {
                            view?.showEmptyView()
                        } else {
                            view?.hideEmptyView()
                        }
                    }

                    override fun onPwError(error: PwError) {
                        requesting = false
                        view?.showToastText(error.msg)
                        // A failed later page keeps the rows already shown and only toasts.
                        if (refresh) view?.showEmptyView()
                    }
                })
    }

    private fun openProfile(uid: Int, position: Int) {
        val activity = view ?: return
        // Each known category maps to a fixed source label for the profile screen; any other value
        // sends an empty one.
        val source = when (searchType) {
            0 -> "contact_request"
            1 -> "like_list"
            2 -> "liked_list"
            else -> ""
        }
        UserProfileLauncher.fromActivity(activity)
                .withTuid(uid)
                .withGreetingSource("搜索")
                .withFrom(source)
                .withPosition(position)
                .navigateFromActivity()
    }
}
