/*
 * Drives a screen for picking friends and creating a chat room from them. setupView attaches both
 * adapters and starts syncFriendList, which pages friends from the server into the local database
 * by sync id and then calls loadFriendsOrdered; that may in turn reload the list from ContactStore
 * through loadFriends. The picked friends live in selectedFriends and are mirrored into both
 * adapters and the selected-count label by toggleFriendSelection and by the invited-adapter
 * callback. validateAndCreateRoom posts the picks to the server and, on success, opens the new
 * room. selfUser must be loaded before a room can be created.
 */
package im.presenter

import android.content.Intent
import android.text.TextUtils
import app.base.BasePresenter
import app.db.BriteDBHelperHolder
import app.cache.user.ContactStore
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.EventBus
import app.event.JsonRxTransformers
import app.util.UiUtils
import app.res.drawable.MemberRole
import app.res.drawable.StringRes
import app.im.adapter.InvitedUserAdapter
import app.im.adapter.MemberSelectAdapter
import im.chatmessage.ImCustomMessages
import com.squareup.sqlbrite3.BriteDatabase
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.Friend
import me.zennerel.core.model.userInfo.FriendList
import me.zennerel.im.activity.ChatRoomLaunchActivity
import me.zennerel.im.event.CloseActivityEvent
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class ChatRoomLaunchPresenter(activity: ChatRoomLaunchActivity) : BasePresenter<ChatRoomLaunchActivity>(activity) {

    /**
     * Full friend list as last loaded from ContactStore; the search reads from it, and
     * refreshFriendList puts it back into the adapter.
     */
    private val friends: MutableList<Friend> = ArrayList()
    /**
     * Matches from the latest filterFriendsByPinyin call, rebuilt from scratch on each call.
     */
    private val searchResults: MutableList<Friend> = ArrayList()
    private var selfUser: PWUserModel? = null
    /**
     * Handle of the current ContactStore read; each loadFriends call disposes the previous one
     * before replacing it.
     */
    private var friendDisposable: Disposable? = null
    /**
     * Handle of the current sync page request, disposed before each new page so only one sync
     * chain runs.
     */
    private var syncDisposable: Disposable? = null
    /**
     * Start position sent as start by fetchFriendList; set from the end field of each ordered
     * response, so a later call continues after that point.
     */
    private var friendOffset: Int = 0
    /**
     * Friends picked for the new room, in pick order; createChatRoom uses this order for both the
     * member ids and the room name.
     */
    private val selectedFriends: MutableList<Friend> = ArrayList()
    private val friendAdapter: MemberSelectAdapter = MemberSelectAdapter(activity, this)
    /**
     * Runs when a friend is removed from the invited strip: drops that friend from selectedFriends
     * and pushes the smaller selection to the strip width, the member adapter and the count label.
     */
    private val invitedAdapter: InvitedUserAdapter = InvitedUserAdapter(activity, { friend ->
        this.selectedFriends.remove(friend)
        getView()?.updateInvitedListWidth(selectedFriends.size)
        friendAdapter.setSelectedFriends(selectedFriends)
        getView()?.setSelectedCount(selectedFriends.size)
    })

    init {
        // selfUser is filled only when this callback runs; createChatRoom and getSelfUser
        // dereference it with !! and throw if they are called first.
        loadSelfUser { this.setSelfUser(it) }
        // Registered once, for the presenter's lifetime; the subscription is kept in disposables.
        observeCloseEvent()
    }

    /**
     * Sorts by most recent login first. A friend with no loginTime sorts after those with one.
     */
    inner class LoginTimeComparator : Comparator<Friend> {
        /**
         * Example: login times 5, 9 and null sort as 9, 5, null. When both are non-null, the
         * swapped arguments give descending order; in the null case compareValues ranks null
         * lowest, so compare(null, 5) calls compareValues(5, null), which is positive and puts
         * null last.
         */
        override fun compare(lFriend: Friend, rFriend: Friend): Int {
            return if (lFriend.loginTime != null && rFriend.loginTime != null)
                rFriend.loginTime!!.compareTo(lFriend.loginTime!!)
            else compareValues(rFriend.loginTime, lFriend.loginTime)
        }
    }

    fun validateAndCreateRoom() {
        // With fewer than two picks, a toast is shown and no request is sent.
        if (selectedFriends.size < 2)
            getView()?.showToast(StringRes.choose_at_least_2_people)
        else
            createChatRoom()
    }

    private fun createChatRoom() {
        val size = selectedFriends.size
        val nickNameBuilder = StringBuilder()
        val userIdList: JSONArray = JSONArray()
        // Example: picks Ann (id 7) and Bo (id 9) give members [7, 9] and the name "Ann,Bo"; only
        // the last entry skips the trailing comma.
        for (i in 0 until size) {
            if (i == size - 1) {
                userIdList.put(selectedFriends[i].userId)
                nickNameBuilder.append(selectedFriends[i].name)
            } else {
                userIdList.put(selectedFriends[i].userId)
                nickNameBuilder.append(selectedFriends[i].name)
                nickNameBuilder.append(",")
            }
        }
        val groupName = nickNameBuilder.toString()
        // Only the last path segment of the avatar URL is sent as the icon, so .../a/b/pic.png
        // gives pic.png; a null avatar gives an empty string. Throws if selfUser is still null.
        val avatarUrl = selfUser!!.avatar
        var imagePath: String? = avatarUrl?.split("/")?.lastOrNull()
        if (imagePath == null) imagePath = ""
        val params: RequestParams = RequestParams.create()
        params.put("name", groupName)
        params.put("icon", imagePath)
        params.put("members", userIdList)
        val body: RequestBody = params.toRequestBody()

        val apiService = ApiClient.apiService

        apiService.createChatRoom(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // The room model is built locally from the request values plus the roomId
                    // returned by the server. It names the creator as owner with admin level and
                    // sets memberTotal to the number of picked friends.
                    override fun onNext(roomJson: JSONObject) {
                        val room: ChatRoomInfo = ChatRoomInfo()
                        room.roomId = roomJson.optString("roomId")
                        room.name = groupName
                        room.icon = getSelfUser().avatar
                        room.ownerId = getSelfUser().userId
                        room.memberType = MemberRole.ADMIN.level
                        room.memberTotal = size
                        getView()?.showToastText("创建成功")
                        val inviteMsg = groupName + " 已加入群组，互相打个招呼吧"
                        // The invite message goes to the new room id before navigation, using the
                        // joined name list as its text.
                        ImCustomMessages.sendRoomInviteMessage(room.roomId, room.name, room.icon, getSelfUser().userId,
                                inviteMsg, 0, 0)
                        val activity: ChatRoomLaunchActivity? = getView()
                        if (activity != null) {
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing chat room activity back
                            // and removes the activities above it instead of stacking a new one;
                            // this screen then finishes itself.
                            ARouter.getInstance()
                                    .build("/im/ChatRoomActivity")
                                    .withParcelable("roomModel", room)
                                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .navigation(activity)
                            activity.finish()
                        }
                    }

                    override fun onComplete() {
                    }

                    override fun onPwError(error: PwError) {
                        // no op
                    }

                    override fun getDefaultMessage(): String {
                        return "创建群组失败"
                    }
                })
    }

    /**
     * Throws if called before loadSelfUser has delivered the user.
     */
    fun getSelfUser(): PWUserModel {
        return selfUser!!
    }

    fun setSelfUser(user: PWUserModel) {
        selfUser = user
    }

    private fun cancelSyncSubscription() {
        if (syncDisposable != null && !syncDisposable!!.isDisposed) {
            syncDisposable!!.dispose()
        }
    }

    private fun cancelFriendRequest() {
        if (friendDisposable != null && !friendDisposable!!.isDisposed) {
            friendDisposable!!.dispose()
        }
    }

    /**
     * Also empties selectedFriends, so any reload through loadFriends drops the current picks from
     * this list.
     */
    private fun clearFriendList() {
        friends.clear()
        selectedFriends.clear()
        searchResults.clear()
    }

    private fun loadFriends() {
        // Only one ContactStore read is kept alive; a new call disposes the previous one.
        cancelFriendRequest()
        friendDisposable = ContactStore.loadFriends()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The handle is disposed as soon as a result or an error arrives, so each call
                    // delivers at most one list.
                    cancelFriendRequest()
                    // A non-empty result replaces all three lists and the adapter data; an empty
                    // one clears everything and shows the empty view.
                    if (it.isNotEmpty()) {
                        clearFriendList()
                        friends.addAll(it)
                        friendAdapter.setData(it)
                        getView()?.hideFriendsEmpty()
                    } else {
                        friendAdapter.clearFriends()
                        clearFriendList()
                        getView()?.showFriendsEmpty()
                    }
                }, {
                    cancelFriendRequest()
                })
        if (friendDisposable != null) {
            disposables.add(friendDisposable!!)
        }
    }

    private fun loadFriendsOrdered() {
        // Requests order type 1, starting from friendOffset.
        fetchFriendList(1)
                .map {
                    // Records where this page ended before storing it; when the friends field is
                    // null, nothing is stored and the count is 0.
                    friendOffset = it.end
                    if (it.friends != null) ContactStore.updateFriendFields(it, 1) else 0
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ToastErrorObserver<Int>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(value: Int) {
                        // A positive count means ContactStore was updated, so the list is reloaded
                        // from it. Otherwise the adapter's current list is sorted in place by
                        // LoginTimeComparator and redrawn.
                        if (value > 0) {
                            loadFriends()
                        } else {
                            sortFriends(friendAdapter.friends)
                            friendAdapter.notifyDataSetChanged()
                        }
                    }

                    // On a server error the list is still shown from local ContactStore data.
                    override fun onPwError(error: PwError) {
                        loadFriends()
                    }
                })
    }

    fun refreshFriendList() {
        getView()?.hideFriendsEmpty()
        // Called when the search box is cleared, to put back the full list.
        friendAdapter.setData(friends)
    }

    fun setupView() {
        getView()?.setUpView(friendAdapter)
        getView()?.setInvitedUserRecyclerView(invitedAdapter)
        // The sync starts only after both adapters are attached, because its results are written
        // into them.
        syncFriendList()
    }

    private fun observeCloseEvent() {
        // Finishes this screen whenever a CloseActivityEvent names ChatRoomLaunchActivity;
        // ChatRoomListPresenter.enterRoom posts such an event.
        disposables.add(EventBus.getDefault().observe(CloseActivityEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    if (event.className == ChatRoomLaunchActivity::class.java.name) {
                        getView()?.finish()
                    }
                }))
    }

    private fun syncFriendList() {
        cancelSyncSubscription()
        // With no view or no writable database, nothing is loaded at all, not even from
        // ContactStore.
        if (getView() != null) {
            val db = BriteDBHelperHolder.holder.writeDb ?: return
            // Each pass reads the last stored sync id, requests the page after it and stores that
            // page through FriendPageMapper.
            syncDisposable = ContactStore.loadLatestSyncId(db)
                    .flatMap { next ->
                        fetchFriendsPage(next)
                    }
                    .map(FriendPageMapper(db))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        cancelSyncSubscription()
                        // If more pages are pending, another pass starts and reads the sync id
                        // again; otherwise the ordered request runs once.
                        if (it) {
                            syncFriendList()
                        } else {
                            loadFriendsOrdered()
                        }
                    }, {
                        // on error, fall back to the ordered friend list request
                        cancelSyncSubscription()
                        loadFriendsOrdered()
                    })
            if (syncDisposable != null) {
                disposables.add(syncDisposable!!)
            }
        }
    }

    // Saves one synced page of friends and tells whether more pages follow
    private inner class FriendPageMapper(private val database: BriteDatabase) : Function<FriendList, Boolean> {
        @Throws(Exception::class)
        override fun apply(friendsList: FriendList): Boolean {
            // A missing or empty page ends the sync without saving anything, whatever hasMore
            // says.
            if (friendsList.friends == null || friendsList.friends!!.size == 0) {
                return false
            }
            ContactStore.saveFriends(friendsList, database)
            return friendsList.hasMore
        }
    }

    /**
     * Unlike fetchFriendsPage, this request pages by start offset and order type rather than by
     * sync id.
     */
    fun fetchFriendList(orderType: Int): Observable<FriendList> {
        val params: MutableMap<String, Any> = HashMap()
        params.put("start", friendOffset)
        params.put("orderType", orderType)
        val apiService = ApiClient.apiService
        return apiService.fetchFriends(params)
                .compose(JsonRxTransformers.ioToMain())
    }


    private fun fetchFriendsPage(next: Long): Observable<FriendList> {
        val params: MutableMap<String, Any> = HashMap()
        params.put("next", next)
        val apiService = ApiClient.apiService
        return apiService.fetchFriends(params)
                .compose(JsonRxTransformers.ioToMain())
    }

    private fun sortFriends(friendList: MutableList<Friend>) {
        // Sorts the given list in place; loadFriendsOrdered passes the adapter's own list, so the
        // new order shows after notifyDataSetChanged.
        friendList.sortWith(LoginTimeComparator())
    }

    fun toggleFriendSelection(friend: Friend) {
        // Membership is checked with Friend equality. A friend already picked is removed; any
        // other friend is appended, and the invited strip scrolls to the new last entry.
        if (selectedFriends.contains(friend)) {
            selectedFriends.remove(friend)
            getView()?.updateInvitedListWidth(selectedFriends.size)
            invitedAdapter.removeFriend(friend)
        } else if (!selectedFriends.contains(friend)) {
            selectedFriends.add(friend)
            getView()?.updateInvitedListWidth(selectedFriends.size)
            invitedAdapter.addFriend(friend)
            getView()?.scrollInvitedListTo(selectedFriends.size - 1)
        }
        // Both branches push the full selection to the member adapter and the count label.
        friendAdapter.setSelectedFriends(selectedFriends)
        getView()?.setSelectedCount(selectedFriends.size)
    }

    fun filterFriends(editable: CharSequence?) {
        // Null or whitespace-only input restores the full list; any other input is trimmed before
        // matching.
        val filterText: String = editable?.toString() ?: ""
        if (TextUtils.isEmpty(filterText.trim()))
            refreshFriendList()
        else
            filterFriendsByPinyin(filterText.trim())
    }

    fun filterFriendsByPinyin(text: String) {
        searchResults.clear()
        // The query and each name go through UiUtils.transformChars and are lowercased in the
        // default locale, then matched by substring. For names that transformChars leaves
        // unchanged, "an" matches both "Ann" and "Dan".
        var email = UiUtils.transformChars(text).lowercase(Locale.getDefault())
        for (friend: Friend in friends) {
            var name = UiUtils.transformChars(friend.name).lowercase(Locale.getDefault())
            if (name.contains(email)) {
                searchResults.add(friend)
            }
        }
        // With no match, the adapter is cleared and the empty view is shown; otherwise
        // searchResults becomes the adapter data.
        if (searchResults.size == 0) {
            friendAdapter.clearFriends()
            getView()?.showFriendsEmpty()
        } else {
            getView()?.hideFriendsEmpty()
            friendAdapter.setData(searchResults)
        }
    }

}
