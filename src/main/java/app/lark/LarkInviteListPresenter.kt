/*
 * Presenter that fills an invite list and sends team invites from it. setup stores the page token,
 * builds the adapter whose item callback invites a user id, and picks a source. Type 1 loads up to
 * 20 recent players and fetches their profiles. Any other type shows cached contacts, then starts
 * a friend sync: loadSyncedPage fetches pages from the latest stored sync id, saves them and
 * repeats while more remain, then hands over to loadFriendPage, which fetches a start-offset page,
 * updates the store and reloads contacts. Every subscription goes into compositeDisposable, and
 * the sync chain is also kept in `disposable` so cancelRequest can stop only that chain.
 */
package app.lark

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import app.base.BasePresenter
import app.api.ApiClient
import app.cache.user.ContactStore
import app.cache.user.RecentPlayerDao
import app.db.BriteDBHelperHolder
import app.event.JsonRxTransformers
import app.lark.list.InviteListAdapter
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import com.squareup.sqlbrite3.BriteDatabase
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkRecentUserModel
import me.zennerel.core.model.user.Brief
import me.zennerel.core.model.userInfo.FriendList
import me.zennerel.larkmodule.fragment.LarkInviteListFragment
import org.json.JSONObject

class LarkInviteListPresenter(fragment: LarkInviteListFragment) : BasePresenter<LarkInviteListFragment>(fragment) {

    private var disposable: Disposable? = null
    private var adapter: InviteListAdapter? = null
    /**
     * Start offset sent by requestFriendPage, advanced to each response's `end` inside
     * loadFriendPage.
     */
    private var cursor = 0
    /**
     * Passed as the first argument to inviteLarkTeamMembers; while it is null, invites are
     * silently skipped.
     */
    private var pageToken: String? = null

    override fun onDestroy() {
        super.onDestroy()
        // The adapter holds its own subscriptions, which presenter teardown would not otherwise
        // reach.
        adapter?.clearDisposables()
    }

    fun cancelRequest() {
        // Stops only the sync chain; other loads in compositeDisposable keep running.
        disposable?.dispose()
    }

    private fun sendInviteTo(userId: Int) {
        val params = RequestParams.create()
        params.put("userId", userId)
        val body = params.toRequestBody()
        val api = ApiClient.apiService
        // The request body is built even when the token is null, but the call is made only when it
        // is non-null.
        pageToken?.apply {
            api.inviteLarkTeamMembers(this, body)
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .subscribe(object : ToastErrorObserver<JSONObject>() {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable().add(d)
                        }

                        override fun onNext(t: JSONObject) {
                            view?.showToast("已发出邀请")
                        }

                        // Supplies the toast text used when the invite request fails.
                        override fun getDefaultMessage(): String {
                            return "邀请失败"
                        }
                    })
        }

    }

    fun setup(pageToken: String?, type: Int) {
        this.pageToken = pageToken
        // Nothing is loaded at all if the view or its context is already gone.
        view?.context?.let {
            // The inner `it` is the clicked user id, which shadows the outer context `it`.
            adapter = InviteListAdapter(it){ sendInviteTo(it) }
            adapter?.let { ada ->
                view?.setUpRecycler(ada)
            }
            if (type == 1) {
                loadRecentUsers()
            } else {
                // Cached contacts are shown first so the list is not blank while the sync below
                // runs.
                loadContactsList()
                loadSyncedPage()
            }
        }

    }

    /**
     * Sync-style page keyed by `next`, unlike requestFriendPage, which sends `start` and
     * `orderType`.
     */
    fun requestPage(next: Long): Observable<FriendList> {
        val map = HashMap<String, Any>()
        map["next"] = next
        return ApiClient.apiService.fetchFriends(map)
                .compose(JsonRxTransformers.ioToMain())
    }

    private fun requestFriendPage(): Observable<FriendList> {
        val map = HashMap<String, Any>()
        map["start"] = cursor
        map["orderType"] = 1
        return ApiClient.apiService.fetchFriends(map)
                .compose(JsonRxTransformers.ioToMain())
    }


    private fun loadRecentUsers() {
        // RecentUsersFunction throws on an empty id list, so having no recent players ends in
        // onError and the empty view.
        RecentPlayerDao.loadRecentPlayers(20).flatMap(RecentUsersFunction)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<LarkRecentUserModel> {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable().add(d)
                    }

                    override fun onNext(usermodel: LarkRecentUserModel) {
                        // A null users list counts as empty.
                        if ((usermodel.users?.size ?: 0) > 0) {
                            adapter?.setData(usermodel.users)
                            view?.hideEmptyView()
                        } else {
                            view?.showEmptyView()
                        }
                    }

                    override fun onError(e: Throwable) {
                        view?.showEmptyView()
                    }

                    override fun onComplete() {}

                })
    }

    fun loadContactsList() {
        ContactStore.loadBriefs(100)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ArrayList<Brief>> {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable().add(d)
                }

                override fun onNext(contacts: ArrayList<Brief>) {
                    if (contacts.size > 0) {
                        adapter?.setData(contacts)
                        view?.hideEmptyView()
                    } else {
                        view?.showEmptyView()
                    }

                }

                override fun onError(e: Throwable) {
                    view?.showEmptyView()
                }

                override fun onComplete() {}

            })
    }

    fun loadFriendPage() {
        // On success or API error the contacts list is reloaded, so the screen shows whatever the
        // store holds afterwards.
        requestFriendPage()
                .map(object : Function<FriendList, Int> {
                    override fun apply(friendModel: FriendList): Int {
                        cursor = friendModel.end
                        // A null friends list returns 0 without writing to the store; onNext
                        // reloads contacts either way.
                        return if (friendModel.friends == null)
                            0
                        else
                            ContactStore.updateFriendFields(friendModel, 1)
                    }

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ToastErrorObserver<Int>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable().add(d)
                    }

                    override fun onNext(t: Int) {
                        loadContactsList()
                    }

                    override fun onPwError(error: PwError) {
                        loadContactsList()
                    }

                })
    }


    private fun loadSyncedPage() {
        // Disposing any earlier chain first keeps only one sync in flight, including on the
        // recursive calls below.
        cancelRequest()
        if(view == null) return
        // Without a writable database the sync is abandoned with no fallback to loadFriendPage.
        val db = BriteDBHelperHolder.holder.writeDb?: return
        disposable = ContactStore.loadLatestSyncId(db)
            .flatMap(Function<Long, Observable<FriendList>> {
                requestPage(it)
            })
            .map(FriendSyncFunction(db))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<Boolean> {
                    // True means the saved page reported more, so the chain restarts from the
                    // latest stored sync id; false, including an empty page, moves on to the
                    // start-offset fetch.
                    cancelRequest()
                    if (it)
                        loadSyncedPage()
                    else
                        loadFriendPage()
                },
                Consumer<Throwable> {
                    // Any failure in reading the sync id, fetching or saving falls back to the
                    // start-offset fetch.
                    cancelRequest()
                    loadFriendPage()
                })
        // Also tracked in compositeDisposable, so presenter teardown cancels the chain too.
        disposable?.let { compositeDisposable().add(it) }

    }

    /**
     * Turns a list of recent player ids into one profile request sent under the key "users"; an
     * empty list throws instead of making a request.
     */
    object RecentUsersFunction : Function<ArrayList<Int>, Observable<LarkRecentUserModel>> {
        override fun apply(uids: ArrayList<Int>): Observable<LarkRecentUserModel> {
            if (uids.size == 0)
                throw IllegalArgumentException("empty list")
            val jsonParams = HashMap<String, ArrayList<Int>>()
            jsonParams["users"] = uids
            return ApiClient.apiService.fetchSpecifiedUsers(jsonParams)
        }
    }

    /**
     * Decides whether another sync page is needed: a null or empty page returns false without
     * saving; otherwise the page is saved and its hasMore flag is returned.
     */
    class FriendSyncFunction(private val database: BriteDatabase) : Function<FriendList, Boolean> {
        override fun apply(pwContacts: FriendList): Boolean {
            if (pwContacts.friends.isNullOrEmpty())
                return false
            ContactStore.saveFriends(pwContacts, database)
            return pwContacts.hasMore
        }

    }

}
