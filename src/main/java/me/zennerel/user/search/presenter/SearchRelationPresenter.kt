package me.zennerel.user.search.presenter

import android.content.Intent
import app.api.ApiClient
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.net.observer.impl.PwErrorObserver
import app.search.relation.SearchRelationAdapter
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.search.SearchModel
import me.zennerel.user.search.activity.SearchBuddyResultActivity
import me.zennerel.user.search.activity.SearchClusterResultActivity
import me.zennerel.user.search.activity.SearchRelationActivity
import user.profile.UserProfileLauncher

/**
 * Server results for the keyword of the extra "searchContent", in sections friends, favorites,
 * fans and chat rooms; "more" of a section opens that section's full result list.
 */
class SearchRelationPresenter(activity: SearchRelationActivity) : BasePresenter<SearchRelationActivity>(activity) {

    private var searchKeyword: String = ""
    private var adapter: SearchRelationAdapter? = null

    fun start() {
        val activity = view ?: return
        searchKeyword = activity.intent.getStringExtra("searchContent") ?: ""
        adapter = SearchRelationAdapter(activity, this)
        adapter?.keyword = searchKeyword
        activity.setUpView(adapter!!)
        val params = hashMapOf<String, Any>()
        params["key"] = searchKeyword
        params["start"] = 0
        ApiClient.apiService.searchAll(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<SearchModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(model: SearchModel) {
                        adapter?.setData(model)
                        if ((adapter?.itemCount ?: 0) == 0) {
                            view?.showEmptyView()
                        } else {
                            view?.hideEmptyView()
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.showToastText(error.msg)
                        view?.showEmptyView()
                    }
                })
    }

    fun getKeyword(): String = searchKeyword

    /** type 0 friends, 1 favorites, 2 fans. */
    fun doSearchMore(type: Int, keyword: String?) {
        val intent = Intent(view, SearchBuddyResultActivity::class.java)
        intent.putExtra("search_type", type)
        intent.putExtra("search_content", keyword ?: "")
        view?.startActivity(intent)
    }

    fun doSearchMoreChatRoom(keyword: String?) {
        val intent = Intent(view, SearchClusterResultActivity::class.java)
        intent.putExtra("search_content", keyword ?: "")
        view?.startActivity(intent)
    }

    fun goToProfile(uid: Int, position: Int) {
        val activity = view ?: return
        UserProfileLauncher.fromActivity(activity)
                .withTuid(uid)
                .withPosition(position)
                .withGreetingSource("搜索")
                .navigateFromActivity()
    }

    fun goToChatRoom(room: ChatRoomInfo) {
        val activity = view ?: return
        ARouter.getInstance().build("/im/ChatRoomActivity").withParcelable("roomModel", room).navigation(activity)
    }
}
