/*
 * Shows the paged list of users who follow the signed-in user: it fetches pages from the API,
 * caches the first page through FollowerDao, fills FanListAdapter and drives the fragment's
 * loading, empty, error and tab-badge states. Paging state lives in cursor, which a refresh resets
 * to 0 and each successful page sets to the server's end value. total holds the server's count for
 * the badge. The same adapter also triggers row actions: removing a fan after a confirm dialog,
 * following back with a RelationshipEvent, opening a chat, and dropping a row when the profile
 * screen reports a like. The signed-in user's brief is observed from UserDao at construction and
 * read later when building events.
 */
package app.buddy.list

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import app.api.ApiClient
import app.base.BasePresenter
import app.cache.user.FollowerDao
import app.core.AppState
import app.device.monitor.NetworkManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.tim.TimManager
import app.model.types.RelationType
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.SilentObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.user.profile.adapter.FanListAdapter
import com.alibaba.android.arouter.launcher.ARouter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.Brief
import app.cache.user.UserDao
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.FollowersModel
import me.zennerel.core.model.userInfo.LikeItemModel
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.user.userinfo.fragment.FanListFragment
import org.json.JSONObject
import user.profile.UserProfileLauncher

class FanListPresenter(fragment: FanListFragment) : BasePresenter<FanListFragment>(fragment) {

    /**
     * Built in init from the fragment's context, so the fragment must already have a context when
     * the presenter is constructed, or the `!!` throws.
     */
    private val adapter: FanListAdapter
    /**
     * Start offset for the next request; 0 marks a first page, which also asks for up to 100 rows
     * and is the only page written to the cache.
     */
    private var cursor: Int = 0
    /**
     * Stays -1 until a non-empty refresh loads, then takes the server total; handleActivityResult
     * lowers it by one per removed row.
     */
    var total = -1
        private set
    /**
     * Null until UserDao emits; until then sayHello uses 0 as the signed-in user's id.
     */
    private var brief: Brief? = null
    /**
     * Row index of the latest sayHello, read back in its response to fill the analytics order; a
     * second sayHello before the first answer overwrites it.
     */
    private var position = 0

    init {
        adapter = FanListAdapter(fragment.context!!, this)
        observeBrief { brief = it }
    }

    /**
     * The signed-in user's brief from the local user table, delivered on the main thread.
     */
    private fun observeBrief(block: (Brief) -> Unit) {
        // The subscription joins the same disposables set as the network requests.
        disposables.add(UserDao.getBrief()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Brief> { block(it) }, Consumer<Throwable> { it.printStackTrace() }))
    }

    /**
     * The adapter is attached before the first load so the results have somewhere to go.
     */
    fun initView() {
        view?.setUpView(adapter)
        view?.showListLoading()
        loadFans(true)
    }

    /**
     * Sends type 3 to markGreetingsRead and ignores the reply; SilentObserver handles errors
     * without showing anything.
     */
    fun loadRequestCount() {
        val params = RequestParams.create()
        params.put("type", 3)
        val requestBody = params.toRequestBody()
        ApiClient.apiService.markGreetingsRead(requestBody)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : SilentObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    fun loadFans(refresh: Boolean) {
        // With no network, the spinner stops and the error view appears only for a refresh of an
        // empty list, so a failed load-more keeps the rows already shown. With no view attached
        // the check is skipped and the request still goes out.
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

        // Example: a refresh sends start=0 and limit=100; a later page with cursor 100 sends only
        // start=100, leaving the page size to the server.
        val args = HashMap<String, Int>()
        args["start"] = cursor
        if (cursor == 0) {
            args["limit"] = 100
        }

        ApiClient.apiService.fetchFollowers(args)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<FollowersModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(value: FollowersModel) {
                        view?.hideListLoading()
                        // cursor still holds this request's start here, because onFansLoaded
                        // updates it afterwards, so only the first page is cached.
                        if (cursor == 0) {
                            disposables.add(FollowerDao.saveFollowers(value).subscribe())
                        }
                        onFansLoaded(value, refresh)
                    }

                    // Same rule as the offline case: the error view replaces an empty list only on
                    // refresh.
                    override fun onPwError(error: PwError) {
                        view?.hideListLoading()
                        if (refresh && adapter.count() == 0) {
                            view?.showNetworkError()
                        }
                    }
                })
    }

    /**
     * A refresh clears the old rows first; an empty refresh shows the empty view and returns
     * without touching cursor or total.
     */
    private fun onFansLoaded(model: FollowersModel, refresh: Boolean) {
        if (refresh) {
            adapter.clear()
        }
        if (refresh && (model.followers?.size ?: 0) == 0) {
            view?.showEmptyView()
            return
        }
        view?.hideEmptyView()
        // The next loadFans(false) resumes from the server's end offset.
        this.cursor = model.end
        adapter.setData(model.followers)
        adapter.hasMore = model.hasMore
        // 没有更多数据时移除列表最后一项
        if (!model.hasMore) {
            adapter.removeItem(adapter.count() - 1)
        }
        total = model.total
        view?.updateTabBadge()
    }

    fun showEmpty() {
        view?.showEmptyView()
    }

    /**
     * Opens the user's profile with requestCodeFollow and the row position, so
     * handleActivityResult can match the result and remove that row.
     */
    fun trackItemShow(userId: Int, position: Int) {
        view?.let {
            UserProfileLauncher.fromFragment(it).apply {
                withOrigin("FanListFragment")
                withPosition(position)
                withTuid(userId)
                withRequestCode(UserProfileLauncher.requestCodeFollow)
                withFrom("fan_list")
                navigateFromFragment()
            }
        }
    }

    /**
     * Records a dealHelloRequest event with the clicked user's id.
     */
    fun trackLike(clickee: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("clickee_id", clickee)
        jsonObject.put("source", "fansList")
        jsonObject.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.application).track("dealHelloRequest", jsonObject)
    }

    /**
     * Records a sayHello event with fixed field values; order is the row position kept from
     * sayHello.
     */
    fun trackSayHello(clickee: Int, order: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("clickee_id", clickee)
        jsonObject.put("source", "fan_list")
        jsonObject.put("position_order_num", order)
        jsonObject.put("greeting_type", "62b")
        jsonObject.put("greeting_text", "")
        jsonObject.put("is_default_greeting", false)
        jsonObject.put("greeting_duration", 0)
        jsonObject.put("has_recognition", false)
        jsonObject.put("recognition_type", "")
        jsonObject.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", jsonObject)
    }

    /**
     * The dialog appears only when the view and its activity both exist; confirming removes the
     * fan at the position captured here.
     */
    fun confirmRemoveFan(userId: Int, position: Int) {
        view?.run {
            activity?.let {
                AlertDialog.Builder(it)
                        .setTitle("移除粉丝")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定") { d, _ ->
                            removeFan(userId, position)
                        }.create().show()
            }
        }
    }

    /**
     * Offline, a toast replaces the request. The blocking loader starts in onSubscribe and stops
     * on either outcome; success removes the row and shows the empty view once the list is empty.
     */
    private fun removeFan(userId: Int, position: Int) {
        if (view != null &&
                !NetworkManager.isNetworkConnected(view!!.context)) {
            view?.showToast("移除粉丝失败，请检查网络")
            return
        }

        ApiClient.apiService.removeFollower(userId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {

                    // Message ToastErrorObserver uses for this request's failures.
                    override fun getDefaultMessage(): String {
                        return "移除粉丝失败，请检查网络"
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading()
                    }

                    override fun onPwError(error: PwError) {
                        view?.hideLoading()
                    }

                    override fun onNext(value: JSONObject) {
                        view?.hideLoading()
                        adapter.removeItem(position)
                        if (adapter.count() == 0) {
                            view?.showEmptyView()
                        }
                    }
                })
    }

    /**
     * Builds a friend contact with null name or avatar turned into empty strings, opens the chat
     * route on top of a cleared task stack with CLEAR_TOP, then drops the row from this list.
     */
    fun openChat(item: LikeItemModel, position: Int) {
        val userModel = PWUserModel()
        userModel.userId = item.userId
        userModel.name = if (item.name == null) "" else item.name
        userModel.avatar = if (item.avatar == null) "" else item.avatar
        userModel.relationship = RelationType.TYPE_FRIEND.code
        ARouter.getInstance().build("/im/ChatActivity")
                .withParcelable("contact", userModel)
                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(view?.activity)

        adapter.removeItem(position)
    }

    /**
     * Follows the user, then posts a RelationshipEvent marked localLike = 1. The returned
     * relationship picks the outcome: favorite gives a toast and a sayHello event; friend sends
     * the greeting history through TimManager, toasts success and records a like; any other value
     * only updates the row.
     */
    fun sayHello(item: LikeItemModel, position: Int) {
        this.position = position
        val params = RequestParams.create()
        params.put("source", "打招呼")

        val body = params.toRequestBody()
        ApiClient.apiService.followUser(item.userId, body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(likeUser: LikeUserModel) {
                        val event = RelationshipEvent()
                        event.userId = brief?.userId ?: 0
                        event.friendId = item.userId
                        event.relationship = likeUser.relationship
                        event.localLike = 1
                        EventBus.getDefault().post(event)

                        val me = brief?.userId ?: 0

                        if (likeUser.relationship == RelationType.TYPE_FAVORITE.code) {
                            view?.showToast("对方已经不喜欢你了，然后你才喜欢")
                            trackSayHello(item.userId, this@FanListPresenter.position)
                        } else if (likeUser.relationship == RelationType.TYPE_FRIEND.code) {
                            TimManager.sendGreetingHistory(item.userId, me, brief?.name)
                            view?.showToast("添加好友成功")
                            trackLike(item.userId)
                        }

                        // The row object is updated in place so the redraw shows the new
                        // relationship.
                        item.relationship = likeUser.relationship
                        adapter.notifyDataSetChanged()
                    }
                })
    }

    /**
     * Acts only on a successful return from the profile opened by trackItemShow that reports
     * isFaved. Example: total 12 and position 3 remove row 3, leave total 11 and refresh the
     * badge.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == UserProfileLauncher.requestCodeFollow
                && Activity.RESULT_OK == resultCode
                && data != null && data.getBooleanExtra("isFaved", false)) {
            // Returns -1 when no position was passed, and then nothing is removed.
            val position = data.getIntExtra("position", -1)
            if (position >= 0) {
                adapter.removeItem(position)
                total--
                view?.updateTabBadge()
            }
        }
    }

}
