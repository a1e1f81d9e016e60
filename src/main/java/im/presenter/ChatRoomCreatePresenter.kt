/*
 * Drives the screen that either creates a new group chat or invites more friends into an existing
 * one. The constructor reads the room, its current members and a contact id from the activity's
 * intent. setup then builds the contact adapter, sets the title, waits for the signed-in user and
 * starts syncing contacts page by page. When the sync ends, preselectContact fills the list from
 * the local store. Selecting or removing friends keeps the invited strip and the title count in
 * step, and confirmSelection sends either a create request or an add-members request. The avatar
 * path runs album or camera, then a square crop, then an upload whose result the create request
 * uses.
 */
package im.presenter

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils

import com.alibaba.android.arouter.launcher.ARouter
import com.yalantis.ucrop.UCrop

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.event.im.GroupEvent
import me.zennerel.core.model.ImageModel
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomMember
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.Friend
import me.zennerel.core.model.userInfo.FriendList
import me.zennerel.im.activity.ChatRoomCreateActivity

import org.json.JSONArray
import org.json.JSONObject

import app.base.BasePresenter
import app.api.ApiClient
import app.core.FeatureSwitch
import app.db.BriteDBHelperHolder
import app.cache.user.ContactStore
import app.util.FileManager
import app.util.HashUtil
import app.util.PermissionUtils
import app.util.UiUtils
import app.compress.CameraFileUtils
import app.util.QiniuUploader
import app.event.EventBus
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.res.drawable.MemberRole
import app.im.R.color as ChatColorIds
import app.res.drawable.StringRes
import app.im.adapter.InviteMemberAdapter
import app.im.adapter.InvitedUserAdapter
import im.chatmessage.ImCustomMessages
import com.squareup.sqlbrite3.BriteDatabase

class ChatRoomCreatePresenter(activity: ChatRoomCreateActivity) : BasePresenter<ChatRoomCreateActivity>(activity) {

    /**
     * Created in setup from the view and null until then, so every use is null-safe and the
     * selected count reads 0 before setup.
     */
    private var contactAdapter: InviteMemberAdapter? = null
    /**
     * Id of a contact to preselect in preselectContact; 0 when the intent carries none.
     */
    private var contactId: Int = 0
    private var currentUser: PWUserModel? = null
    private val contactList: ArrayList<Friend> = ArrayList<Friend>()
    /**
     * Name returned by the avatar upload; createGroup sends it as the icon when it is not empty.
     */
    private var groupIconPath: String? = null
    /**
     * Full url of the uploaded avatar, or the creator's avatar when createGroup falls back; stored
     * on the created room.
     */
    private var groupIconUrl: String? = null
    /**
     * Members passed in the intent for an existing room; an empty list when the extra is absent.
     */
    private val initialMembers: ArrayList<ChatRoomMember>
    private val inviteAdapter: InvitedUserAdapter
    /**
     * Chooses between inviting into the passed room and creating a new group, and changes the
     * title, the checks in confirmSelection and which request is sent.
     */
    private var isExistingRoom: Boolean = false
    /**
     * Hash that names the camera file; the same value must be used when opening the camera and
     * when reading its result.
     */
    private var imageKey: String? = null
    /**
     * Paging cursor for fetchFriendsByOrder, moved to each response's end value.
     */
    private var pageStart: Int = 0
    private var roomInfo: ChatRoomInfo? = null
    /**
     * Current sync request, disposed before each new page so that only one is in flight.
     */
    private var syncDisposable: Disposable? = null

    init {
        this.roomInfo = view?.intent?.getParcelableExtra<ChatRoomInfo>("roomModel")
        this.initialMembers = view?.intent?.getParcelableArrayListExtra("roomMemberList") ?: ArrayList()
        this.contactId = view?.intent?.getIntExtra("contactId", 0) ?: 0
        // A room with memberTotal null or 0 counts as new, and a total of 5 counts as existing.
        this.isExistingRoom = (this.roomInfo?.memberTotal ?: 0) > 0
        // Runs when a user is taken out of the invited strip: it unselects that friend in the
        // contact list, resizes the strip and refreshes the title; contactAdapter is read at call
        // time, after setup.
        this.inviteAdapter = InvitedUserAdapter(activity) {
            contactAdapter?.removeSelectedFriend(it)
            view?.updateInvitedListWidth(getMemberCount())
            refreshMemberTitle()
        }
    }

    /**
     * Asks for a single image; the result comes back to handleActivityResult under 9001.
     */
    fun pickGroupAvatar() {
        val intent = Intent(view, AlbumCompatActivity::class.java)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "group_profile_picture")
        view?.startActivityForResult(intent, 9001)
    }

    fun openCameraForAvatar() {
        // Without camera permission it requests it under code 2310 and returns;
        // onPermissionGranted calls this method again for that code.
        if (!PermissionUtils.hasAllPermissions(view, *arrayOf("android.permission.CAMERA"))) {
            val host = view ?: throw NullPointerException()
            ActivityCompat.requestPermissions(host, arrayOf("android.permission.CAMERA"), 2310)
            return
        }
        // A hash of the current time names the camera file and is kept so that
        // handleActivityResult opens the same file.
        val md5 = HashUtil.md5String(System.currentTimeMillis().toString())
        this.imageKey = md5
        UiUtils.openCamera(view, 9002, CameraFileUtils.getCameraFile(md5))
    }

    /**
     * Joins the names of the selected friends in selection order into the default name, which
     * createGroup uses when the name field is empty.
     */
    fun buildDefaultGroupName() {
        val nameBuilder = StringBuilder()
        contactAdapter?.selectedFriends?.forEach { friend ->
            if (nameBuilder.length == 0) {
                nameBuilder.append(friend.name)
            } else {
                nameBuilder.append("")
                nameBuilder.append(friend.name)
            }
        }
        view?.defaultGroupName = nameBuilder.toString()
    }

    fun setup(bundle: Bundle?) {
        // With a bundle, the saved key is restored, or a fresh hash is made if none was saved;
        // with no bundle the key stays null until the camera is opened.
        this.imageKey = bundle?.getString("imageKey", HashUtil.md5String(System.currentTimeMillis().toString()))
        this.view?.let {
            contactAdapter = InviteMemberAdapter(it, this)
        }
        // Existing room: the current members go into the adapter, the title shows the room total
        // and the name and avatar inputs are hidden. New group: the create title is shown with the
        // inputs.
        if (isExistingRoom) {
            contactAdapter?.chatRoomMembers?.addAll(initialMembers)
            val host = view
            if (host != null) {
                val title = view?.let { it.getString(StringRes.involve_group_member_with_counts, roomInfo?.memberTotal) }
                host.setTitle(title)
            }
            view?.setGroupName(roomInfo?.name)
            view?.hideAvatarNameLayout()
        } else {
            val host = view
            if (host != null) {
                host.setTitle(view?.getString(StringRes.create_group))
            }
            view?.showAvatarNameLayout()
        }
        // The adapters are attached and the sync is started only once the signed-in user is
        // loaded, because createGroup and sendJoinMessage read currentUser.
        loadSelfUser { model ->
            currentUser = model
            view?.setChooseFriendsAdapter(contactAdapter)
            view?.setInvitedUserRecyclerView(inviteAdapter)
            // Existing members are shown only when the switch is not disabled, which matches
            // getMemberCount adding the room total only in that case.
            if (isExistingRoom && !FeatureSwitch.isDisabled()) {
                addInitialMembers()
            }
            loadNextSyncPage()
        }
    }

    /**
     * For a room of 5 with 2 friends selected, the title shows 7; with the switch disabled it
     * counts only the 2 selected.
     */
    fun refreshMemberTitle() {
        if (isExistingRoom) {
            if (FeatureSwitch.isDisabled()) {
                view?.updateTitleWithCount(getSelectedCount(), 1)
            } else {
                val host = view
                if (host != null) {
                    host.setTitle(view?.getString(StringRes.involve_group_member_with_counts, getMemberCount()))
                }
            }
        } else {
            view?.updateTitleWithCount(getMemberCount(), 2)
        }
    }

    /**
     * Writes a square JPEG crop to a new time-named file in the temp dir; UCrop returns it under
     * REQUEST_CROP. Nothing happens once the view is gone.
     */
    fun cropAvatar(path: String) {
        val activity = view ?: return
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setHideBottomControls(true)
        options.setToolbarColor(ContextCompat.getColor(activity, ChatColorIds.crop_toolbar_olor))
        options.setStatusBarColor(ContextCompat.getColor(activity, ChatColorIds.crop_status_bar_color))
        UCrop.of(Uri.fromFile(File(path)), Uri.fromFile(File(FileManager.getTempDir(), HashUtil.md5String(System.currentTimeMillis().toString()))))
                .withOptions(options)
                .withAspectRatio(1.0f, 1.0f)
                .start(activity)
    }

    fun showToast(toast: String) {
        view?.showToastText(toast)
    }

    /**
     * The subscription is kept in disposables. Success stores the name and url for createGroup,
     * and failure only hides loading and shows a toast.
     */
    fun uploadGroupAvatar(path: String) {
        view?.showLoading(false)
        disposables.add(QiniuUploader.uploadImage(path, 9)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(Consumer<ImageModel> { model ->
                    view?.dismissLoading()
                    groupIconPath = model.name
                    groupIconUrl = model.imageUrl
                }, Consumer<Throwable> {
                    view?.dismissLoading()
                    view?.showToastText("")
                }))
    }

    /**
     * Only the camera permission code is handled here.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == 2310) {
            openCameraForAvatar()
        }
    }

    /**
     * Requests one friend page that starts at pageStart, in the given order.
     */
    fun fetchFriendsByOrder(orderType: Int): Observable<FriendList> {
        val params = HashMap<String, Any>()
        params["start"] = pageStart

        params["orderType"] = orderType
        return ApiClient.apiService.fetchFriends(params)
                .compose(JsonRxTransformers.ioToMain())
    }

    /**
     * Returns without a request when nothing is selected. The names string begins with the current
     * user and feeds the welcome message, while the array holds only the selected ids.
     */
    fun createGroup() {
        var groupName: String?
        val selectedFriends = contactAdapter?.selectedFriends
        if (selectedFriends == null || selectedFriends.isEmpty()) {
            return
        }
        val size = selectedFriends.size
        val memberNames = StringBuilder()
        val jsonArray = JSONArray()
        memberNames.append(currentUser?.name)
        memberNames.append("")
        for (i in 0 until size) {
            if (i == size - 1) {
                memberNames.append(selectedFriends[i].name)
                jsonArray.put(selectedFriends[i].userId)
            } else {
                memberNames.append(selectedFriends[i].name)
                memberNames.append("")
                jsonArray.put(selectedFriends[i].userId)
            }
        }

        // The name falls back from the typed text to the default from buildDefaultGroupName, and
        // then to "no_name".
        groupName = view?.getGroupName()?.trim()
        if (groupName == null || groupName.isEmpty()) {
            groupName = view?.defaultGroupName
        }
        if (groupName == null || groupName.isEmpty()) {
            groupName = "no_name"
        }
        view?.showLoading(false)
        // Without an uploaded icon the creator's avatar is used
        val groupAvatar = if (!groupIconPath.isNullOrEmpty()) {
            groupIconPath
        } else {
            // When falling back, the avatar url is kept for the room and only its last path
            // segment is sent, so ".../a/b.jpg" sends "b.jpg".
            groupIconUrl = currentUser?.avatar
            currentUser?.avatar?.split("/")?.last()
        }
        val params = RequestParams.create()
        params.put("name", groupName)
        params.put("icon", groupAvatar ?: "")
        params.put("members", jsonArray)
        val body = params.toRequestBody()
        // onSubscribe adds the request to disposables so that it ends with the presenter.
        ApiClient.apiService.createChatRoom(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(value: JSONObject) {
                        // The room is built locally from the returned id and the values that were
                        // sent, and the creator is marked admin.
                        val createdRoom = ChatRoomInfo()
                        createdRoom.roomId = value.optString("roomId")
                        createdRoom.name = groupName
                        createdRoom.icon = groupIconUrl
                        createdRoom.ownerId = currentUser?.userId ?: 0
                        createdRoom.memberType = MemberRole.ADMIN.level
                        // Counts the selected friends only, so 3 selected gives a total of 3.
                        createdRoom.memberTotal = size
                        val invitation = memberNames.toString() + " 已加入群组，互相打个招呼吧"
                        // The welcome message is posted into the new room before the chat screen
                        // opens and this screen finishes with the result.
                        ImCustomMessages.sendRoomInviteMessage(createdRoom.roomId, createdRoom.name, createdRoom.icon, currentUser?.userId
                                ?: 0, invitation, 0, 0)
                        val host = view
                        if (host != null) {
                            host.dismissLoading()
                            host.showToast(StringRes.create_group_success)
                            ARouter.getInstance().build("/im/ChatRoomActivity").withParcelable("roomModel", createdRoom).withFlags(67108864).navigation(host)
                            host.setResult(-1)
                            host.finish()
                        }
                    }

                    // Errors only hide loading; the screen stays open so the user can retry.
                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }
                })
    }

    /**
     * Adds the room total when a room is set and the switch is not disabled: 2 selected in a room
     * of 5 gives 7, or 2 when the switch is disabled.
     */
    fun getMemberCount(): Int {
        var count = getSelectedCount()
        if (roomInfo != null && !FeatureSwitch.isDisabled()) {
            count += roomInfo?.memberTotal ?: 0
        }
        return count
    }

    fun getSelectedCount(): Int {
        val selectedFriends = contactAdapter?.selectedFriends
        if (selectedFriends != null) {
            return selectedFriends.size
        }
        return 0
    }


    fun confirmSelection() {
        val size = contactAdapter?.selectedFriends?.size ?: 0
        // A new group needs at least 2 selected friends and an existing room at least 1; for
        // example, 1 selected for a new group shows the at-least-2 toast.
        if (!isExistingRoom && size < 2) {
            view?.showToast(StringRes.choose_at_least_2_people)
            return
        }
        if (size == 0) {
            view?.showToast(StringRes.add_at_least_1_person)
            return
        }
        if (isExistingRoom) {
            addMembersToRoom()
        } else {
            createGroup()
        }
    }

    /**
     * Sends the selected ids to the room. No request is made when roomId is null.
     */
    fun addMembersToRoom() {
        view?.showLoading(false)
        val selectedFriends = contactAdapter?.selectedFriends
        if (selectedFriends == null || selectedFriends.isEmpty()) {
            return
        }
        val size = selectedFriends.size
        val memberNames = StringBuilder()
        val jsonArray = JSONArray()
        for (i in 0 until size) {
            if (i == size - 1) {
                memberNames.append(selectedFriends[i].name)
                jsonArray.put(selectedFriends[i].userId)
            } else {
                memberNames.append(selectedFriends[i].name)
                memberNames.append("")
                jsonArray.put(selectedFriends[i].userId)
            }
        }
        val params = RequestParams.create()
        params.put("members", jsonArray)
        val body = params.toRequestBody()
        val apiService = ApiClient.apiService
        val roomId = roomInfo?.roomId
        if (roomId != null) {
            apiService.addChatRoomMember(roomId, body)
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .subscribe(object : ToastErrorObserver<JSONObject>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onNext(value: JSONObject) {
                            // The shared roomInfo is updated in place, so a room of 5 plus 2 added
                            // reports 7 in the event and the message.
                            var it: ChatRoomInfo? = roomInfo
                            if (it != null) {
                                it.memberTotal += size
                            }
                            val groupEvent: GroupEvent = GroupEvent(105)
                            groupEvent.memberSize = roomInfo?.memberTotal ?: 0
                            EventBus.getDefault().post(groupEvent)
                            sendJoinMessage(memberNames.toString(), roomInfo?.memberTotal ?: 0)
                            // The selection is cleared before the screen finishes with the result.
                            contactAdapter?.selectedFriends?.clear()
                            val host = view
                            host?.dismissLoading()
                            host?.setResult(-1)
                            host?.finish()
                        }

                        override fun onPwError(error: PwError) {
                            view?.dismissLoading()
                        }

                        override fun getDefaultMessage(): String {
                            return ""
                        }
                    })
        }
    }

    /**
     * Reads friends from the local store. The first friend whose id equals contactId is marked
     * added, selected and put in the invited strip with a title count of 1, and a later duplicate
     * id is ignored.
     */
    fun preselectContact() {
        disposables.add(ContactStore.loadFriends()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<Friend>> { contacts ->
                    var matchedFriend: Friend? = null
                    for (friend in contacts) {
                        if (friend.userId == contactId) {
                            matchedFriend = friend
                            break
                        }
                    }
                    if (matchedFriend != null) {
                        matchedFriend.isAdded = true
                        contactAdapter?.selectedFriends?.add(matchedFriend)
                        view?.updateTitleWithCount(1, 2)
                        view?.defaultGroupName = matchedFriend.name
                        view?.scrollInvitedListTo(getSelectedCount() - 1)
                        inviteAdapter.addFriend(matchedFriend)
                    }
                    // The preselected contact is shown first
                    if (matchedFriend != null) {
                        // Moving the match to index 0 shows it first in the list.
                        contacts.remove(matchedFriend)
                        contacts.add(0, matchedFriend)
                    }
                    // contactList is the full list that search filters and then restores.
                    contactList.clear()
                    contactList.addAll(contacts)
                    contactAdapter?.setWholeList(contactList)
                    contactAdapter?.notifyDataSetChanged()
                }))
    }

    /**
     * Runs after the sync ends: it fetches one ordered page, moves pageStart and updates the
     * stored fields when friends come back.
     */
    fun loadContacts() {
        disposables.add(fetchFriendsByOrder(1)
                .map(Function<FriendList, Int> { friendModel ->
                    pageStart = friendModel.end
                    if (friendModel.friends == null) {
                        return@Function 0
                    }
                    ContactStore.updateFriendFields(friendModel, 1)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Int> { preselectContact() }, Consumer<Throwable> { preselectContact() }))
    }

    /**
     * Existing members go into the strip as added and not clickable, and the strip scrolls to the
     * last one.
     */
    fun addInitialMembers() {
        if (initialMembers.size > 0) {
            val initialFriends = ArrayList<Friend>()
            for (member in initialMembers) {
                val friend = Friend()
                friend.userId = member.userId
                friend.name = member.name
                friend.avatar = member.avatar
                friend.isAdded = true
                friend.clickable = false
                initialFriends.add(friend)
            }
            inviteAdapter.addFriends(initialFriends)
            view?.updateInvitedListWidth(initialFriends.size)
            view?.scrollInvitedListTo(initialFriends.size - 1)
        }
    }

    // Syncs contact pages one after another until the server reports no more
    fun loadNextSyncPage() {
        // Disposes the previous page's request before starting the next.
        syncDisposable?.dispose()
        if (view != null) {
            val dbManager = BriteDBHelperHolder.holder
            val writeDb = dbManager.writeDb
            if (writeDb != null) {
                // Reads the latest sync id from the writable database, then fetches the page after
                // it; ContactSyncMapper saves that page and tells whether another follows.
                syncDisposable = ContactStore.loadLatestSyncId(writeDb)
                        .flatMap(Function<Long, Observable<FriendList>> { syncId -> fetchFriendPage(syncId) })
                        .map(ContactSyncMapper(writeDb))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Boolean> { hasMore ->
                            syncDisposable?.dispose()
                            // More pages cause another call to this method; the last page leads to
                            // loadContacts, and an error goes straight to preselectContact.
                            if (hasMore) {
                                loadNextSyncPage()
                            } else {
                                loadContacts()
                            }
                        }, Consumer<Throwable> {
                            syncDisposable?.dispose()
                            preselectContact()
                        })
                val localSyncDisposable = syncDisposable
                if (localSyncDisposable != null) {
                    disposables.add(localSyncDisposable)
                }
            }
        }
    }

    fun onSearchInput(input: String) {
        // Blank or whitespace-only input restores the full list and clears the search results.
        if (TextUtils.isEmpty(input.trim())) {
            contactAdapter?.setWholeList(contactList)
            contactAdapter?.clearSearchResults()
            contactAdapter?.notifyDataSetChanged()
            view?.hideEmptyView()
            return
        }
        filterContacts(input)
    }

    /**
     * Fetches the page after the given sync id, sent as "next".
     */
    fun fetchFriendPage(nextId: Long): Observable<FriendList> {
        val params = HashMap<String, Any>()
        params["next"] = nextId
        return ApiClient.apiService.fetchFriends(params)
                .compose(JsonRxTransformers.ioToMain())
    }

    /**
     * Resizes the invited strip from the current count and then takes the friend out of it.
     */
    fun removeFriendSelection(friend: Friend) {
        view?.updateInvitedListWidth(getMemberCount())
        inviteAdapter.removeFriend(friend)
    }

    fun filterContacts(input: String) {
        // The input and each name both pass through transformChars and are lowercased before the
        // substring test, so "An" matches "Joanna".
        val normalizedInput = UiUtils.transformChars(input).toLowerCase()
        // Input that normalizes to nothing leaves the list as it is.
        if (TextUtils.isEmpty(normalizedInput)) {
            return
        }
        val matches = ArrayList<Friend>()
        for (friend in contactList) {
            val normalizedName = UiUtils.transformChars(friend.name).toLowerCase()
            if (normalizedName.contains(normalizedInput)) {
                matches.add(friend)
            }
        }
        if (matches.size > 0) {
            view?.hideEmptyView()
        } else {
            // With no match the whole list is cleared and the empty view is shown.
            contactAdapter?.clearWholeList()
            view?.showEmptyView()
        }
        contactAdapter?.setSearchResults(matches)
        contactAdapter?.notifyDataSetChanged()
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result code other than -1 is ignored.
        if (resultCode != -1) {
            return
        }
        // 9001: picked from the album, 9002: taken with the camera
        when (requestCode) {
            9001 -> {
                val result = data?.getStringArrayListExtra("album_result")
                if (result == null || result.isEmpty() || TextUtils.isEmpty(result[0])) {
                    view?.showToastText("获取图片出错")
                    return
                }
                cropAvatar(result[0])
            }
            9002 -> {
                // Uses the imageKey set when the camera was opened; orEmpty covers a null key.
                val cameraFile = CameraFileUtils.getCameraFile(imageKey.orEmpty())
                if (TextUtils.isEmpty(cameraFile.absolutePath)) {
                    view?.showToastText("获取图片出错")
                    return
                }
                cropAvatar(cameraFile.absolutePath)
            }
            // A usable crop path is shown as the avatar at once and then uploaded.
            UCrop.REQUEST_CROP -> {
                if (data == null) {
                    view?.showToastText("获取图片出错")
                    return
                }
                val uri = UCrop.getOutput(data)
                if (uri == null || uri.path == null || uri.path!!.isEmpty()) {
                    view?.showToastText("获取图片出错")
                    return
                }
                view?.loadAvatar(uri.path)
                uploadGroupAvatar(uri.path!!)
            }
        }
    }

    /**
     * The text starts with the current user's name and then the new members. It is sent only when
     * the user, the room and its roomId are known, together with the new total.
     */
    fun sendJoinMessage(memberNames: String, memberTotal: Int) {
        val inviteText = StringBuilder().append(currentUser?.name).append("").append(memberNames).append("").toString()
        val currentUser = this.currentUser
        val roomInfo = this.roomInfo
        if (currentUser != null && roomInfo != null && roomInfo.roomId != null) {
            ImCustomMessages.sendRoomInviteMessage(roomInfo.roomId, roomInfo.name, roomInfo.icon, currentUser.userId, inviteText, 3, memberTotal)
        }
    }


    /**
     * Scrolls to the last index, so a count of 4 scrolls to position 3.
     */
    fun addFriendSelection(friend: Friend) {
        view?.updateInvitedListWidth(getMemberCount())
        view?.scrollInvitedListTo(getMemberCount() - 1)
        inviteAdapter.addFriend(friend)
    }


    // Stores a synced page and tells whether another page follows
    private class ContactSyncMapper(private val database: BriteDatabase) : Function<FriendList, Boolean> {
        /**
         * An empty or missing page returns false and stops the sync without saving; otherwise the
         * page is saved into the given database and the server's hasMore is returned.
         */
        override fun apply(pwContacts: FriendList): Boolean {
            if (pwContacts.friends == null || pwContacts.friends!!.size == 0) {
                return false
            }
            ContactStore.saveFriends(pwContacts, database)
            return pwContacts.hasMore
        }
    }

}
