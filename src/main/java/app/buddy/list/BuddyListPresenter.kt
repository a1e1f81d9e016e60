/*
 * Drives a friend list screen by syncing friends from the server into the local contact store,
 * reading them back sorted from the database, and feeding them to a BuddyListAdapter that the
 * fragment shows. initView and changeOrderType both reset the paging offset and start loadFriends.
 * loadFriends keeps requesting pages keyed by the latest stored sync id until the server reports
 * no more, then hands off to loadMoreFriends. loadMoreFriends makes an offset-based request, and
 * any field updates it stores trigger a database reload through loadSortedFriends. Two
 * disposables, one for the sync chain and one for the database read, are cancelled before each
 * restart, so at most one of each stays live. The presenter also places calls, opens profiles and
 * deletes friends after the user picks a reason in a dialog.
 */
package app.buddy.list

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.util.ArrayMap
import app.core.AppState
import app.device.monitor.NetworkManager
import app.db.BriteDBHelperHolder
import app.cache.user.ContactStore
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import com.squareup.sqlbrite3.BriteDatabase
import user.profile.UserProfileLauncher
import app.activitystack.navigate
import app.event.JsonRxTransformers
import app.util.UiUtils
import app.base.BasePresenter
import app.user.profile.adapter.BuddyListAdapter
import me.zennerel.common.fragment.DeleteFriendDialogFragment
import me.zennerel.core.model.PwError
import me.zennerel.core.model.userInfo.DelFriendInfo
import me.zennerel.core.model.userInfo.Friend
import me.zennerel.core.model.userInfo.FriendList
import me.zennerel.user.userinfo.fragment.BuddyListFragment
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import app.event.EventBus
import me.zennerel.core.model.userInfo.RelationCountModel
import io.reactivex.functions.Function
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap

class BuddyListPresenter(fragment: BuddyListFragment) : BasePresenter<BuddyListFragment>(fragment) {

    private val adapter: BuddyListAdapter
    private var syncDisposable: Disposable? = null
    private var loadDisposable: Disposable? = null
    /**
     * Overwritten with the friendsCount of every relation-count event received after construction.
     */
    private var lastFriendCount: Int = 0
    /**
     * Filled once in init and read only through getCachedInt.
     */
    private val intCache = ArrayMap<String, Int>()
    /**
     * Sent as start in the offset-based request. resetAndLoad sets it back to 0, and each response
     * moves it to that response's end.
     */
    private var startIndex = 0
    /**
     * Current sort mode, which defaults to 1 and so sorts by login time. It is used once the sync
     * chain finishes or fails.
     */
    private var orderType = 1
    /**
     * Stays -1 until the first database load sets it to the list size. A successful delete then
     * lowers it by one.
     */
    private var totalFriends = -1
    /**
     * Copied lazily from AppState on the first delete dialog and reused by every later dialog.
     */
    private val delReasons = ArrayList<DelFriendInfo>()

    init {
        adapter = BuddyListAdapter(view!!.context!!, this)
        UiUtils.fillCountryNames(intCache)
        onFriendCountChanged { lastFriendCount = it }
    }

    /**
     * The friend count of each relation-count update posted on the event bus, on the main thread.
     */
    private fun onFriendCountChanged(block: (Int) -> Unit) {
        // The subscription sits in disposables with the presenter's other work. An error is only
        // printed, and it ends the stream, so later counts are no longer received.
        disposables.add(EventBus.getDefault().observe(RelationCountModel::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RelationCountModel> { block(it.friendsCount) }, Consumer<Throwable> { it.printStackTrace() }))
    }

    fun requestFriends(orderType: Int): Observable<FriendList> {
        val params = HashMap<String, Any>()
        params.put("start", startIndex)
        params.put("orderType", orderType)
        return ApiClient.apiService.fetchFriends(params).compose(JsonRxTransformers.ioToMain())
    }

    fun requestFriendsPageOf(next: Long): Observable<FriendList> {
        val params = HashMap<String, Any>()
        params.put("next", next)
        return ApiClient.apiService.fetchFriends(params).compose(JsonRxTransformers.ioToMain())
    }

    /**
     * 根据不同的排序方式从数据库获取
     */
    fun loadSortedFriends(type: Int) {
        cancelFriendsLoad()
        val key: String
        // Picks the database column to sort by: 3 gives call_duration, 4 gives money_paid, and any
        // other value, including the default 1, gives login_time.
        key = when (type) {
            3 -> "call_duration"
            4 -> "money_paid"
            else -> "login_time"
        }
        loadDisposable = ContactStore.loadFriendsSorted(key, 0).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            // The subscription is disposed on the first list delivered, so later emissions from
            // the store do not reach the adapter.
            cancelFriendsLoad()
            if (it.size > 0) {
                view?.hideEmptyView()
                adapter.setData(it)
            } else {
                view?.showEmptyView()
            }
            setTotalFriends(it.size)
            view?.updateTabCount()
            view?.stopRefreshing()
        }, Consumer { cancelFriendsLoad(); view?.stopRefreshing() })
        loadDisposable?.let { disposables.add(it) }
    }

    /**
     * 从服务器分页加载
     */
    fun loadMoreFriends(orderType: Int) {
        this.requestFriends(orderType).map {
            // The offset advances before the database write, so the next call with the same
            // presenter continues from the server's end marker.
            startIndex = it.end
            // A response without a friends list counts as zero updates and skips the database.
            if (it.friends == null) 0 else ContactStore.updateFriendFields(it, orderType)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(object : ToastErrorObserver<Int>() {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(it: Int) {
                // Stored changes make a fresh sorted read worthwhile. With zero updates the
                // adapter's current rows are only re-sorted in memory.
                if (it > 0) {
                    loadSortedFriends(orderType)
                } else {
                    sortFriends(adapter.buddies, orderType)
                    adapter.notifyDataSetChanged()
                    view?.stopRefreshing()
                }
            }

            override fun onPwError(error: PwError) {
                view?.stopRefreshing()
                // After a server error, whatever the database already holds is shown.
                loadSortedFriends(orderType)
            }
        })
    }

    fun changeOrderType(orderType: Int) {
        this.orderType = orderType
        resetAndLoad()
    }


    fun setTotalFriends(totalFriends: Int) {
        this.totalFriends = totalFriends
    }

    fun getAdapter(): BuddyListAdapter {
        return this.adapter
    }

    fun getTotalFriends(): Int {
        return this.totalFriends
    }

    fun initView() {
        view?.setUpView(adapter)
        view?.startRefreshing()
        resetAndLoad()
    }

    /**
     * 加载朋友列表，先从数据库读取同步序号，后加载网络数据
     */
    fun loadFriends() {
        cancelSync()
        if (view != null) {
            // Without a writable database the method returns here and no sync starts.
            val db = BriteDBHelperHolder.holder.writeDb ?: return
            // Starts at the newest sync id stored locally, requests the page after it, and saves
            // that page. hasMore reports whether another page follows.
            syncDisposable = ContactStore.loadLatestSyncId(db)
                    .flatMap { syncId -> requestFriendsPageOf(syncId) }
                    .map(FriendSaveFunction(db))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ hasMore ->
                        cancelSync()
                        view?.stopRefreshing()
                        if (hasMore) {
                            // Each page that reports more starts another round, which reads the
                            // sync id just saved, until a page comes back empty or final.
                            loadFriends()
                        } else {
                            loadMoreFriends(orderType)
                        }
                    }, {
                        cancelSync()
                        // A failed sync still moves on to the offset-based load, so the list can
                        // fill from the server and the database.
                        loadMoreFriends(orderType)
                    })
            // The let result is non-null whenever syncDisposable was set, so after subscribing the
            // method returns here. The stopRefreshing below is reached only when there is no view.
            if (syncDisposable?.let { disposables.add(it) } != null) return
        }
        view?.stopRefreshing()
    }

    /**
     * 排序，类似于orderby
     */
    fun sortFriends(list: MutableList<Friend>, orderType: Int) {
        // All three orders sort in descending order. Comparisons that tie keep their current
        // order, because sortWith is stable.
        when (orderType) {
            3 -> {
                list.sortWith(object : Comparator<Friend> {
                    override fun compare(lhs: Friend, rhs: Friend): Int {
                        // A friend with no login time sorts after everyone who has one, in every
                        // order type.
                        if (lhs.loginTime == null || rhs.loginTime == null) return compareLoginPresence(lhs, rhs)
                        // With durations 30 for lhs and 50 for rhs this returns 20, so the friend
                        // with 50 comes first.
                        return rhs.callDuration - lhs.callDuration
                    }
                }
                )
            }
            4 ->
                list.sortWith(object : Comparator<Friend> {
                    override fun compare(lhs: Friend, rhs: Friend): Int {
                        if (lhs.loginTime == null || rhs.loginTime == null) return compareLoginPresence(lhs, rhs)
                        // Equal payments fall back to the newer login first. For example, payments
                        // of 10 and 10 are ordered by loginTime, while 10 against 25 puts the 25
                        // first.
                        return if (lhs.moneyPaid == rhs.moneyPaid) {
                            rhs.loginTime!!.compareTo(lhs.loginTime!!)
                        } else rhs.moneyPaid - lhs.moneyPaid
                    }
                })
            else ->
                list.sortWith(object : Comparator<Friend> {
                    override fun compare(lhs: Friend, rhs: Friend): Int {
                        if (lhs.loginTime == null || rhs.loginTime == null) return compareLoginPresence(lhs, rhs)
                        return rhs.loginTime!!.compareTo(lhs.loginTime!!)
                    }
                })
        }
    }

    /**
     * Called only when at least one login time is null. A null on one side sorts that friend last,
     * and two nulls count as equal.
     */
    private fun compareLoginPresence(lhs: Friend, rhs: Friend): Int = when {
        lhs.loginTime == null && rhs.loginTime == null -> 0
        lhs.loginTime == null -> 1
        rhs.loginTime == null -> -1
        else -> 0
    }

    fun cancelFriendsLoad() {
        // Disposes the load only while it is still live, so repeated calls or a call with nothing
        // loaded are harmless.
        if (loadDisposable?.isDisposed == false) loadDisposable?.dispose()
    }

    fun getCachedInt(code: String?, defVaule: Int): Int {
        // Returns the default for a null or empty code before the cache is consulted. A code with
        // no entry also returns the default.
        if (code == null || code.isEmpty()) return defVaule
        return intCache[code] ?: defVaule
    }

    fun callFriend(remoteId: Int, realName: String) {
        val act = view?.activity ?: return
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without microphone access the fragment asks for it under request code 2307, and no
            // call starts in that case.
            view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
        } else {
            val extra = Bundle()
            extra.putInt("remoteId", remoteId)
            extra.putString("remoteName", realName)
            // The call screen receives the remote user's id and name in the extras bundle.
            navigate(act, "/call/CallDispatchActivity", extra)
        }
    }

    fun openProfile(friendId: Int, requestCode: Int) {
        val activity = view?.activity
                ?: return
        UserProfileLauncher.fromActivity(activity).apply {
            withTuid(friendId)
            withGreetingSource("打招呼")
            withOrigin("contact_request")
            withRequestCode(requestCode)
            navigateFromActivity()
        }
    }

    fun showDeleteDialog(friend: Friend) {
        try {
            // Reasons are converted from AppState only while the local copy is empty, so later
            // dialogs reuse the first copy.
            if (delReasons.isEmpty()) {
                val reasons = AppState.friendDelReasons
                val delReasons = ArrayList<DelFriendInfo>(reasons.size)
                reasons.mapTo(delReasons) { DelFriendInfo(it.textId, it.desc) }
                this.delReasons.addAll(delReasons)
            }
            if (this.delReasons.isEmpty()) {
                // The toast does not stop the dialog, which is still built, even with an empty
                // reason list.
                view?.showToast("暂无删除理由")
            }
            val dialog = DeleteFriendDialogFragment.newInstance(delReasons)
            // The reason the user picks becomes dissId for deleteFriend.
            dialog.setOnDissTypeChangedListener { type -> deleteFriend(friend, type) }
            val fragmentTransaction = view?.activity?.supportFragmentManager?.beginTransaction()
            // The dialog is added only when the fragment still has an activity.
            if (fragmentTransaction != null) {
                fragmentTransaction.add(dialog, "delFriendDialog")
                fragmentTransaction.commit()
            }
        } catch (e: NumberFormatException) {
        }

    }

    /**
     * 删除服务器及本地的好友信息
     */
    fun deleteFriend(friend: Friend, dissId: Int) {
        if (view == null) return
        if (!NetworkManager.isNetworkConnected(view!!.context)) {
            view!!.showToast("删除友达失败，请检查网络")
            return
        }
        // A server failure skips the local delete, so the database row and the list entry both
        // stay.
        ApiClient.apiService.deleteFriend(friend.userId, dissId).flatMap({
            ContactStore.deleteContact(friend.userId).toObservable()
        }).compose(JsonRxTransformers.ioToMain()).subscribe(object : ToastErrorObserver<Boolean>() {
            override fun onSubscribe(d: Disposable) {
                view?.showLoading()
                disposables.add(d)
            }

            override fun onNext(result: Boolean) {
                adapter.removeBuddy(friend)
            }

            override fun onComplete() {
                view?.hideLoading()
                // totalFriends starts at -1, so a delete that finishes before the first database
                // load leaves it at -2.
                totalFriends--
                view?.updateTabCount()
                // The empty view appears once the last row is removed.
                if (adapter.itemCount == 0) view?.showEmptyView()
            }

            override fun onPwError(error: PwError) {
                view?.hideLoading()
            }

            // Supplies the failure text ToastErrorObserver falls back to for this request.
            override fun getDefaultMessage(): String? {
                return "删除友达失败，请检查网络"
            }
        })
    }

    /**
     * Clearing the offset makes the later offset-based request start from the first entry.
     */
    fun resetAndLoad() {
        startIndex = 0
        loadFriends()
    }

    fun cancelSync() {
        if (syncDisposable?.isDisposed == false) syncDisposable?.dispose()
    }

    /**
     * 保存数据
     */
    private class FriendSaveFunction(private val db: BriteDatabase) : Function<FriendList, Boolean> {

        override fun apply(pwContacts: FriendList): Boolean {
            // A null or empty page saves nothing and returns false, which ends the sync loop in
            // loadFriends.
            if (pwContacts.friends == null || pwContacts.friends!!.size == 0) return false
            ContactStore.saveFriends(pwContacts, db)
            return pwContacts.hasMore
        }
    }
}
