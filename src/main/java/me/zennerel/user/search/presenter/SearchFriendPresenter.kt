package me.zennerel.user.search.presenter

import app.api.ApiClient
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.net.observer.impl.PwErrorObserver
import app.search.relation.SearchFriendAdapter2
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.search.SearchModel
import me.zennerel.core.model.search.SearchUserModel
import me.zennerel.user.search.activity.SearchFriendActivity
import user.profile.UserProfileLauncher

/**
 * Finds any user by name or id on the server: the first page replaces the list, later pages
 * continue from the "end" the server returns.
 */
class SearchFriendPresenter(activity: SearchFriendActivity) : BasePresenter<SearchFriendActivity>(activity) {

    private var searchKeyword: String? = null
    private var nextStart = 0
    private var requesting = false
    private var adapter: SearchFriendAdapter2? = null

    fun start() {
        val activity = view ?: return
        adapter = SearchFriendAdapter2(activity, this) { user, position -> openProfile(user, position) }
        activity.setUpView(adapter!!)
    }

    fun getKeyword(): String? = searchKeyword

    fun search(refresh: Boolean, keyword: String) {
        if (requesting) return
        this.searchKeyword = keyword
        val params = hashMapOf<String, Any>()
        params["key"] = keyword
        params["start"] = if (refresh) 0 else nextStart
        // The server's scope of the search: 5 all users.
        params["q"] = 5
        ApiClient.apiService.searchAll(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<SearchModel>() {
                    override fun onSubscribe(d: Disposable) {
                        requesting = true
                        disposables.add(d)
                    }

                    override fun onNext(model: SearchModel) {
                        requesting = false
                        val result = model.user
                        val users: List<SearchUserModel> = result?.users ?: ArrayList()
                        nextStart = result?.end ?: nextStart
                        adapter?.hasMore = result?.hasMore ?: false
                        if (refresh) {
                            adapter?.setFirstList(users)
                        } else {
                            adapter?.addUsers(users)
                        }
                        if ((adapter?.itemCount ?: 0) == 0) {
                            view?.showEmptyView()
                        } else {
                            view?.hideEmptyView()
                        }
                    }

                    override fun onPwError(error: PwError) {
                        requesting = false
                        view?.showToastText(error.msg)
                    }
                })
    }

    fun loadMore() {
        val current = searchKeyword ?: return
        search(false, current)
    }

    /** From a preview of the first users to the whole paged list. */
    fun searchMoreUsers() {
        val current = searchKeyword ?: return
        search(true, current)
    }

    fun highlightName(keyword: String, text: String?): CharSequence = highlight(keyword, text)

    fun highlightInfo(keyword: String, text: String?): CharSequence = highlight(keyword, text)

    /** text with every occurrence of keyword (case ignored) coloured, as the search lists do. */
    private fun highlight(keyword: String, text: String?): CharSequence {
        val body = text ?: ""
        val spannable = SpannableString(body)
        if (keyword.isEmpty()) return spannable
        var index = body.indexOf(keyword, 0, ignoreCase = true)
        while (index >= 0) {
            spannable.setSpan(ForegroundColorSpan(Color.RED), index, index + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            index = body.indexOf(keyword, index + keyword.length, ignoreCase = true)
        }
        return spannable
    }

    private fun openProfile(user: SearchUserModel, position: Int) {
        val activity = view ?: return
        UserProfileLauncher.fromActivity(activity)
                .withTuid(user.userId)
                .withPosition(position)
                .withGreetingSource("搜索")
                .navigateFromActivity()
    }
}
