/*
 * Searches the user's friends by keyword with offset paging and lets the user invite a result into
 * a team. setUp must run first: it stores the team id and builds the list adapter, whose item
 * callback calls inviteUser. searchFriends fetches a page, then either replaces or appends the
 * adapter's data, shows or hides the empty view and reports an analytics event. pageOffset is the
 * state shared between calls, carrying where the next page starts.
 */
package app.lark

import app.base.BasePresenter
import app.device.monitor.NetworkManager
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.lark.list.SearchUserAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.search.SearchModel
import me.zennerel.larkmodule.activity.LarkSearchBuddyActivity
import org.json.JSONObject

class LarkSearchBuddyPresenter(activity: LarkSearchBuddyActivity) : BasePresenter<LarkSearchBuddyActivity>(activity) {

    /**
     * Stays null until setUp runs, so searches before that update nothing.
     */
    private var adapter: SearchUserAdapter? = null
    /**
     * Start index for the next page; a refresh resets it to 0, and each response sets it to the
     * result's end.
     */
    private var pageOffset = 0
    private var teamId:String? = null
    var keyWord:String = ""
    /**
     * Also clears the adapter's own subscriptions, which the base presenter does not track.
     */
    override fun onDestroy() {
        super.onDestroy()
        adapter?.clearDisposables()
    }

    /**
     * Returns without a request if setUp has not stored a team id. Errors show "邀请失败" unless the
     * observer provides another message.
     */
    fun inviteUser(id: Int) {
        val params = RequestParams.create()
        params.put("userId",id)
        ApiClient.apiService
            .inviteLarkTeamMembers(teamId ?: return, params.toRequestBody())
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : ToastErrorObserver<JSONObject>(){
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: JSONObject) {
                    view?.showToastText("已发出邀请")
                }

                override fun getDefaultMessage(): String = "邀请失败"
            })
    }
    fun setUp(teamId: String) {
        this.teamId = teamId
        view?.let {
            adapter = SearchUserAdapter(it) {
                inviteUser(it)
            }
            view?.setUpRecycler(adapter!!)
        }
    }
    /**
     * 搜索联系人
     */
    fun searchFriends(input: String, refresh: Boolean) {
        // When offline on a refresh, an empty list shows the empty view and stops. If the list
        // already has items, the request still goes out.
        if (!NetworkManager.isNetworkConnected(view) && refresh) {
            if ((adapter?.itemCount ?: 0) == 0) {
                view?.showEmptyView()
                return
            }
        }

        if (refresh) {
            pageOffset = 0
        }
        val params = hashMapOf<String, Any>()
        params["start"] = pageOffset
        params["key"] = input
        params["q"] = 1
        // keyWord changes as soon as a request is made, before any response arrives.
        keyWord =input
        ApiClient.apiService.searchAll(params)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : PwErrorObserver<SearchModel>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(values: SearchModel) {
                    val result = values.friend
                    result?.run {
                        // Storing end here means the next non-refresh call continues from the end
                        // of this page.
                        pageOffset = result.end
                        adapter?.isLoading = result.hasMore
                        adapter?.setSearchContent(input)
                        if (refresh) {
                            adapter?.setData(result.friends)
                        } else {
                            adapter?.appendData(result.friends)
                        }
                        val friends = result.friends
                        // The empty view appears only when a refresh returns no friends; an empty
                        // appended page hides it instead.
                        if (refresh && (friends?.size ?: 0) == 0) {
                            view?.showEmptyView()
                        } else {
                            view?.hideEmptyView()
                        }

                        val obj = JSONObject()
                        obj.put("key_word", params["key"])
                        // has_result is true when this page held at least one friend.
                        obj.put("has_result", (friends?.size ?: 0) > 0)
                        obj.put("limitation", "friend")
                        obj.put("source", "friend")
                        SensorsDataAPI.sharedInstance(view).track("search", obj)
                    }
                }

                // Only a failed refresh shows the empty view; a failed next page leaves the
                // current list as it is.
                override fun onPwError(error: PwError) {
                    if (refresh) {
                        view?.showEmptyView()
                    }
                }
            })
    }

}
