/*
 * Runs the settings screen of a group chat room: it reads the room passed in the launching intent,
 * loads fresh room, member, nickname and mute state, and keeps edited values in fields beside the
 * last known server values. Edit screens, the album, the camera and the cropper send results back
 * through onActivityResult, which updates the working fields and the view. saveRoomSettings sends
 * only the fields that differ from the baseline, then returns them to the caller in a result
 * intent and finishes. bindRoomInfo must run first, because it creates the member adapter and
 * loads currentUser, which the mute change needs.
 */
package im.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import user.profile.UserProfileLauncher
import app.util.FileManager
import app.util.HashUtil
import app.util.QiniuUploader
import app.util.PermissionUtils
import app.util.UiUtils
import app.compress.CameraFileUtils
import app.base.BasePresenter
import app.res.drawable.MemberRole
import im.R
import app.im.adapter.ChatRoomSettingMemberAdapter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.ext.group.TIMGroupReceiveMessageOpt
import com.tencent.imsdk.ext.group.TIMGroupSelfInfo
import com.yalantis.ucrop.UCrop
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomMember
import me.zennerel.core.model.im.ChatRoomMemberList
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.im.activity.ChatRoomCreateActivity
import me.zennerel.im.activity.ChatRoomMemberListActivity
import me.zennerel.im.activity.ChatRoomSettingActivity
import me.zennerel.im.activity.ChatSettingModifyActivity
import org.json.JSONObject
import java.io.File

class ChatRoomSettingPresenter(activity: ChatRoomSettingActivity) : BasePresenter<ChatRoomSettingActivity>(activity) {

    // Keeps the room response, whose "tips" are read afterwards; the nickname response is dropped.
    object RoomJsonMerger : BiFunction<JSONObject, JSONObject, JSONObject> {
        /**
         * Observable.zip calls this once per pair, so the merged stream emits exactly once when
         * both sides emit once.
         */
        override fun apply(roomJsonObject: JSONObject, userJsonObject: JSONObject): JSONObject {
            return roomJsonObject
        }
    }

    /**
     * Passed to modifyMemberInfo in saveRoomSettings; both outcomes are ignored, so a failed mute
     * change gives the user no feedback.
     */
    class EmptyImCallback : TIMCallBack {
        override fun onSuccess() = Unit
        override fun onError(code: Int, msg: String?) = Unit
    }

    /**
     * Used only by reportGroupEvent as the non-null source for the profile launcher.
     */
    val _activity: ChatRoomSettingActivity = activity

    /**
     * Full member list, refilled in place by fetchMembers and passed to the create-room screen.
     */
    val roomMembers = ArrayList<ChatRoomMember>()
    /**
     * Holds at most the first four members; the adapter is built on this same list object, so it
     * must be changed in place and never reassigned.
     */
    val previewMembers = ArrayList<ChatRoomMember>()
    /**
     * Null until bindRoomInfo runs; before that, fetchMembers refreshes the lists without
     * notifying a view.
     */
    var memberAdapter: ChatRoomSettingMemberAdapter? = null

    /**
     * Left empty when the intent has no room; every fetch method then returns without a request.
     */
    var roomId = ""
    /**
     * Working copies that the user edits; saveRoomSettings and checkUnsavedChanges compare them
     * with the matching fields of roomInfo.
     */
    var roomIcon: String? = null
    var roomName: String? = null
    var roomNotice: String? = null
    /**
     * Baseline for change detection, replaced by each fetchRoomInfo response.
     */
    var roomInfo: ChatRoomInfo? = null

    /**
     * Server baseline for the show-nickname switch; the switch's current value is passed into save
     * and check instead of stored here.
     */
    var showNickname = false
    /**
     * True goes with setNotNotify(true), and saveRoomSettings maps an incoming true to
     * ReceiveNotNotify.
     */
    var notifyEnabled = true
    /**
     * Last saved nickname; nickname is the edited copy compared against it.
     */
    var originalNickname: String? = null
    var nickname: String? = null

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; the album and
     * camera use 9001 and 9002 directly.
     */
    val REQUEST_CREATE = 1000
    private val REQUEST_MEMBER_LIST = 1001
    val REQUEST_NAME = 1002
    val REQUEST_NOTICE = 1003
    val REQUEST_NICKNAME = 1004

    var currentUser: PWUserModel? = null

    /**
     * Kept between openCamera and the 9002 result so the same camera file is looked up again.
     */
    private var photoPath: String? = null

    /**
     * Runs once at construction, so the fields hold the values passed in before any fetch replaces
     * them.
     */
    init {
        val intent = this.attachedActivity?.intent
        roomInfo = intent?.getParcelableExtra("roomModel")
        roomId = roomInfo?.roomId ?: ""
        roomIcon = roomInfo?.icon
        roomName = roomInfo?.name
        roomNotice = roomInfo?.notice
        originalNickname = this.attachedActivity?.intent?.getStringExtra("nickname")
        nickname = originalNickname
    }

    /**
     * The result comes back under REQUEST_NICKNAME in the "content" extra.
     */
    fun editNickname() {

        val intent = Intent(attachedActivity, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "")
        intent.putExtra("content", nickname)
        attachedActivity?.startActivityForResult(intent, REQUEST_NICKNAME)
    }


    /**
     * Opens the notice editor read-only; the edit menu is shown only when the stored role equals
     * the admin level.
     */
    fun editNotice() {

        val intent = Intent(attachedActivity, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "")
        intent.putExtra("content", roomNotice)
        intent.putExtra("editable", false)
        intent.putExtra("isEditArea", true)
        //群主可编辑
        intent.putExtra("showEditMenu", roomInfo?.memberType == MemberRole.ADMIN.level)
        // Allows an empty notice, which onActivityResult stores as "".
        intent.putExtra("contentNullable", true)
        attachedActivity?.startActivityForResult(intent, REQUEST_NOTICE)
    }

    fun editRoomName() {

        val intent = Intent(attachedActivity, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "")
        intent.putExtra("content", roomName)
        attachedActivity?.startActivityForResult(intent, REQUEST_NAME)
    }

    /**
     * Passes the current member list so the create screen starts with these members; members are
     * fetched again on return.
     */
    fun openRoomCreate() {
        val intent = Intent(attachedActivity, ChatRoomCreateActivity::class.java)
        intent.putExtra("roomMemberList", roomMembers)
        intent.putExtra("roomModel", roomInfo)
        attachedActivity?.startActivityForResult(intent, REQUEST_CREATE)
    }

    fun openMemberList() {

        val intent = Intent(attachedActivity, ChatRoomMemberListActivity::class.java)
        intent.putExtra("roomModel", roomInfo)
        attachedActivity?.startActivityForResult(intent, REQUEST_MEMBER_LIST)
    }

    /**
     * Reports this room by its id; the "from" value is read by the report screen.
     */
    fun openSpamReport() {

        val intent = Intent(attachedActivity, SpamActivity::class.java)
        intent.putExtra("from", 3)
        intent.putExtra("spamId", roomId)
        attachedActivity?.startActivity(intent)
    }

    /**
     * Retries the camera after the CAMERA permission request that openCamera sent with code 2310.
     */
    override fun onPermissionResult(requestCode: Int) {
        if (requestCode == 2310) {
            openCamera()
        }
    }

    /**
     * Called by the member adapter with the tapped member's tuid and opens that user's profile.
     */
    fun reportGroupEvent(tuid: Int) {
        val intentBuilder = UserProfileLauncher.fromActivity(_activity)
        intentBuilder.withTuid(tuid)
        intentBuilder.withGreetingSource("")
        intentBuilder.withFrom("group")
        intentBuilder.navigateFromActivity()
    }

    /**
     * Removes the local conversation and its messages, then returns action 103 to the caller and
     * closes; quitRoom calls it after the server accepts the leave.
     */
    fun dissolveRoom() {
        TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.Group, roomId)

        val roomIntent = Intent()
        roomIntent.putExtra("action", 103)
        val activity = attachedActivity
        activity?.setResult(Activity.RESULT_OK, roomIntent)
        activity?.showToastText(activity.getString(R.string.delete_success))
        activity?.finish()
    }

    /**
     * Replaces roomInfo with the server copy but keeps the current role. Whether fetchNickname
     * answers before or after this, the role it sets survives: written earlier, it is copied over
     * here; written later, it lands on the new object.
     */
    fun fetchRoomInfo() {
        if (roomId.isEmpty()) {
            return
        }
        ApiClient.apiService.fetchChatRoom(roomId)
                .compose(JsonRxTransformers.ioToMain<ChatRoomInfo>())
                .subscribe(object : ToastErrorObserver<ChatRoomInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(data: ChatRoomInfo) {
                        data.memberType = roomInfo?.memberType ?: MemberRole.MEMBER.level
                        roomInfo = data
                        roomInfo?.run {
                            roomIcon = icon
                            roomName = name
                            roomNotice = notice

                            attachedActivity?.loadAvatar(icon, false)
                            attachedActivity?.setChatroomName(name)

                            // An empty or null notice shows the placeholder text instead.
                            if (notice.isNullOrEmpty()) {
                                attachedActivity?.setNotice(attachedActivity?.getString(R.string.group_announcement_none))
                            } else {
                                attachedActivity?.setNotice(notice)
                            }

                            attachedActivity?.setMemberCountText(attachedActivity?.getString(R.string.show_all_group_members, memberTotal))
                        }
                    }
                })
    }

    /**
     * Sets the nickname baseline, the show-nickname baseline and the member role from the "me"
     * response, and resets the edited nickname to match.
     */
    fun fetchNickname() {
        if (roomId.isEmpty()) {
            return
        }
        ApiClient.apiService.fetchChatRoomMe(roomId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(data: JSONObject) {
                        originalNickname = data.optString("nickname", "")
                        showNickname = data.optBoolean("isShowNickname", false)
                        roomInfo?.memberType = data.optInt("memberType", MemberRole.MEMBER.level)
                        nickname = originalNickname

                        attachedActivity?.setNickname(originalNickname)
                        attachedActivity?.setShowNickname(showNickname)
                    }
                })
    }

    /**
     * Rebuilds both lists from the server. An empty or missing list returns early and leaves the
     * previous lists and count unchanged. Example: 10 members puts all 10 in roomMembers, indices
     * 0 to 3 in previewMembers, and shows a count of 10.
     */
    fun fetchMembers() {
        if (roomId.isEmpty()) {
            return
        }
        ApiClient.apiService.fetchChatRoomMembers(roomId)
                .compose(JsonRxTransformers.ioToMain<ChatRoomMemberList>())
                .subscribe(object : ToastErrorObserver<ChatRoomMemberList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(data: ChatRoomMemberList) {
                        if (data.members.isNullOrEmpty()) {
                            return
                        }
                        // Keeps roomInfo's total in line with the list actually loaded.
                        roomInfo?.memberTotal = data.members.size
                        roomMembers.clear()
                        previewMembers.clear()
                        for (i in 0 until data.members.size) {
                            val member = data.members[i]
                            roomMembers.add(member)
                            if (i < 4) {
                                previewMembers.add(member)
                            }
                        }
                        memberAdapter?.notifyDataSetChanged()
                        attachedActivity?.setMemberCountText(attachedActivity?.getString(R.string.show_all_group_members, roomMembers.size))
                    }
                })
    }

    /**
     * Reads this user's receive option for the group from the IM SDK and sets the baseline and the
     * view to match it.
     */
    fun fetchNotifyState() {
        if (roomId.isEmpty()) {
            return
        }

        TIMGroupManager.getInstance().getSelfInfo(roomId, object : TIMValueCallBack<TIMGroupSelfInfo> {
            override fun onSuccess(timGroupSelfInfo: TIMGroupSelfInfo) {
                if (timGroupSelfInfo.recvOpt == TIMGroupReceiveMessageOpt.ReceiveAndNotify) {
                    notifyEnabled = false
                    attachedActivity?.setNotNotify(false)
                } else {
                    notifyEnabled = true
                    attachedActivity?.setNotNotify(true)
                }
            }

            // On failure the baseline becomes false, so a later save with the switch on sends a
            // change.
            override fun onError(i: Int, s: String) {
                notifyEnabled = false
                attachedActivity?.setNotNotify(false)
            }
        })
    }

    /**
     * Leaves on the server first; local cleanup and closing happen only on success, and errors are
     * shown as a toast.
     */
    fun quitRoom() {
        ApiClient.apiService.leaveChatRoom(roomId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onPwError(error: PwError) {
                        attachedActivity?.showToastText(error.msg)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(data: JSONObject) {
                        dissolveRoom()
                    }
                })
    }

    /**
     * Shows the passed-in room at once and closes if there is none. The adapter needs a live
     * activity, and the four fetches start only after loadSelfUser returns, so currentUser is set
     * before any save.
     */
    fun bindRoomInfo() {
        if (roomInfo == null) {
            attachedActivity?.finish()
            return
        }
        roomInfo?.run {
            attachedActivity?.setChatroomName(name)
            attachedActivity?.loadAvatar(icon, false)
            if (notice.isNullOrEmpty()) {
                attachedActivity?.setNotice(attachedActivity?.getString(R.string.group_announcement_none))
            } else {
                attachedActivity?.setNotice(notice)
            }
            attachedActivity?.setMemberCountText(attachedActivity?.getString(R.string.show_all_group_members, memberTotal))
        }

        memberAdapter = ChatRoomSettingMemberAdapter(attachedActivity!!, previewMembers, { tuid ->
            reportGroupEvent(tuid)
        })

        loadSelfUser { currentUser ->
            this@ChatRoomSettingPresenter.currentUser = currentUser

            fetchRoomInfo()
            fetchMembers()
            fetchNickname()
            fetchNotifyState()

            attachedActivity?.setupMemberList(memberAdapter)
        }
    }

    /**
     * Picks a single image; the paths return under 9001 in "album_result".
     */
    fun openAlbum() {
        val intent = Intent(attachedActivity, AlbumCompatActivity::class.java)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "group_profile_picture")
        attachedActivity?.startActivityForResult(intent, 9001)
    }

    /**
     * Without camera permission it only requests it, and onPermissionResult calls back here. With
     * permission, it derives a new file name by hashing the current time and starts the camera
     * with result code 9002.
     */
    fun openCamera() {
        attachedActivity?.let {
            if (!PermissionUtils.hasAllPermissions(it, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 2310)
            } else {
                photoPath = HashUtil.md5String(System.currentTimeMillis().toString())
                UiUtils.openCamera(it, 9002, CameraFileUtils.getCameraFile(photoPath.orEmpty()))
            }
        }
    }

    /**
     * Builds two parameter sets holding only changed values. A name is sent only if it is
     * non-empty and differs; a notice only if it differs and the user is admin; an icon only if it
     * is non-empty and differs.
     */
    fun saveRoomSettings(isShowNickname: Boolean, isNotify: Boolean) {

        attachedActivity?.showLoading(false)

        val roomParams = RequestParams.create()
        if (!roomName.isNullOrEmpty()) {
            if (roomName != roomInfo?.name) {
                roomParams.put("name", roomName)
            }
        }
        if (roomNotice != roomInfo?.notice && roomInfo != null) {
            if (MemberRole.ADMIN.level == roomInfo?.memberType) {//群主可以编辑
                roomParams.put("notice", roomNotice)
            }
        }
        if (!roomIcon.isNullOrEmpty()) {
            if (roomIcon != roomInfo?.icon) {
                roomParams.put("icon", roomIcon)
            }
        }
        val nicknameParams = RequestParams.create()
        if (nickname != originalNickname) {
            nicknameParams.put("nickname", nickname)
        }
        if (showNickname != isShowNickname) {
            nicknameParams.put("isShowNickname", isShowNickname)
        }
        // An empty set becomes just(JSONObject()) so that zip still emits. Example: only the
        // nickname changed, so the room side is {}, no tips are found, and the result holds the
        // nickname and action 106.
        val roomObservable: Observable<JSONObject>
        if (roomParams.paramCount > 0) {
            roomObservable = ApiClient.apiService.updateChatRoom(roomId, roomParams.toRequestBody())
                    .compose(JsonRxTransformers.jsonSingleTransformer())
        } else {
            roomObservable = Observable.just(JSONObject())
        }

        val nickObservable: Observable<JSONObject>
        if (nicknameParams.paramCount > 0) {
            nickObservable = ApiClient.apiService.updateChatRoomMe(roomId, nicknameParams.toRequestBody())
                    .compose(JsonRxTransformers.jsonSingleTransformer())
        } else {
            nickObservable = Observable.just(JSONObject())
        }

        // Both requests must succeed before the screen closes; an error only hides the loading
        // view and keeps the screen open.
        Observable.zip(roomObservable, nickObservable, RoomJsonMerger)
                .compose(JsonRxTransformers.ioToMain<JSONObject>())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onPwError(error: PwError) {
                        attachedActivity?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(data: JSONObject) {
                        attachedActivity?.dismissLoading()
                        val intent = Intent()
                        // The first tip goes out as the room name tip and the second as the notice
                        // tip, by position in the array.
                        val array = data.optJSONArray("tips")
                        if (array != null && array.length() > 0) {
                            intent.putExtra("modifyRoomNameTips", array.optString(0))
                            if (array.length() > 1) {
                                intent.putExtra("modifyRoomNoticeTips", array.optString(1))
                            }
                        }
                        // Returns only the values actually sent, so the caller updates only those.
                        if (roomParams.containsKey("name")) {
                            intent.putExtra("roomName", roomName)
                        }
                        if (roomParams.containsKey("notice")) {
                            intent.putExtra("roomNotice", roomNotice)
                        }
                        if (roomParams.containsKey("icon")) {
                            intent.putExtra("roomIcon", roomIcon)
                        }
                        if (nicknameParams.containsKey("nickname")) {
                            intent.putExtra("nickname", nickname)
                        }
                        if (nicknameParams.containsKey("isShowNickname")) {
                            intent.putExtra("showNickname", isShowNickname)
                        }
                        intent.putExtra("action", 106)
                        attachedActivity?.setResult(Activity.RESULT_OK, intent)
                        attachedActivity?.finish()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }
                })
        //设置消息免打扰
        if (isNotify != notifyEnabled) {
            val msgOpt = if (isNotify)
                com.tencent.imsdk.TIMGroupReceiveMessageOpt.ReceiveNotNotify
            else
                com.tencent.imsdk.TIMGroupReceiveMessageOpt.ReceiveAndNotify
            // Uses currentUser, which bindRoomInfo loads; if it is null the member id becomes the
            // string "null".
            val param = TIMGroupManager.ModifyMemberInfoParam(roomId, currentUser?.userId.toString())
            param.setReceiveMessageOpt(msgOpt)
            TIMGroupManager.getInstance().modifyMemberInfo(param, EmptyImCallback())
        }
    }

    /**
     * Ignores every result that is not RESULT_OK. A name result without content returns at once.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        //拍照后上传
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_NAME) {
                val name = data?.getStringExtra("content") ?: return
                roomName = name
                attachedActivity?.setChatroomName(name)
            } else if (requestCode == REQUEST_NOTICE) {
                val notice = data?.getStringExtra("content")
                // A cleared notice is stored as "", so compared with a non-empty original it
                // counts as a change.
                if (notice.isNullOrEmpty()) {
                    roomNotice = ""
                    attachedActivity?.setNotice(attachedActivity?.getString(R.string.group_announcement_none))
                } else {
                    roomNotice = notice
                    attachedActivity?.setNotice(notice)
                }
            } else if (requestCode == 9001) {
                val results = data?.getStringArrayListExtra("album_result")
                // Only the first picked path is used, and it goes to the cropper.
                if (results.isNullOrEmpty() || TextUtils.isEmpty(results[0])) {
                    attachedActivity?.showToastText("获取图片出错")
                    return
                }
                cropImage(results[0])
            } else if (requestCode == 9002) {
                // Rebuilds the camera file from photoPath saved in openCamera.
                val file = CameraFileUtils.getCameraFile(photoPath.orEmpty())
                if (TextUtils.isEmpty(file.absolutePath)) {
                    attachedActivity?.showToastText("获取图片出错")
                    return
                }
                cropImage(file.absolutePath)
            } else if (requestCode == UCrop.REQUEST_CROP) {
                if (data == null) {
                    attachedActivity?.showToastText("获取图片出错")
                    return
                }
                val url = UCrop.getOutput(data)
                if (url?.path.isNullOrEmpty()) {
                    attachedActivity?.showToastText("获取图片出错")
                    return
                }
                // Shows the cropped local file at once; the uploaded key replaces roomIcon only
                // when the upload succeeds.
                attachedActivity?.loadAvatar(url?.path, true)//crop path 直接load
                uploadIcon(url?.path)
            } else if (requestCode == REQUEST_NICKNAME) {
                // An empty nickname is stored as "" and the view falls back to the account name.
                val nickname = data?.getStringExtra("content")
                if (nickname.isNullOrEmpty()) {
                    this@ChatRoomSettingPresenter.nickname = ""
                    attachedActivity?.setNickname(currentUser?.name)
                } else {
                    this@ChatRoomSettingPresenter.nickname = nickname
                    attachedActivity?.setNickname(nickname)
                }
            } else if (requestCode == REQUEST_CREATE || requestCode == REQUEST_MEMBER_LIST) {
                fetchMembers()
            }

        }
    }

    /**
     * Uploads the cropped file. On success roomIcon holds the returned key, which saveRoomSettings
     * sends as the new icon; on failure roomIcon keeps its old value.
     */
    fun uploadIcon(url: String?) {
        attachedActivity?.showLoading(false)

        disposables.add(QiniuUploader.uploadFile(url, 9)
                .compose(JsonRxTransformers.ioToMain<String>())
                .subscribe(Consumer { key ->
                    attachedActivity?.dismissLoading()
                    roomIcon = key
                }, Consumer {
                    attachedActivity?.dismissLoading()
                    attachedActivity?.showToastText("")
                }))
    }

    /**
     * Runs when the user leaves. Any difference in the switches, the nickname, the name, the
     * notice or the icon opens the save dialog; with none, the screen just closes.
     */
    fun checkUnsavedChanges(isShowNickname: Boolean, isNotify: Boolean) {
        if (isShowNickname != showNickname || isNotify != notifyEnabled || nickname != originalNickname) {
            attachedActivity?.showSaveDialog()
            return
        }

        if (roomName != roomInfo?.name || roomNotice != roomInfo?.notice || roomIcon != roomInfo?.icon) {
            attachedActivity?.showSaveDialog()
            return
        }

        attachedActivity?.finish()
    }

    /**
     * Crops to a square JPEG in a temp file named by hashing the current time; the result comes
     * back under UCrop.REQUEST_CROP.
     */
    private fun cropImage(path: String) {
        val act = attachedActivity ?: return
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setHideBottomControls(true)
        options.setToolbarColor(ContextCompat.getColor(act, R.color.crop_toolbar_olor))
        options.setStatusBarColor(ContextCompat.getColor(act, R.color.crop_status_bar_color))

        val destFile = File(FileManager.getTempDir(), HashUtil.md5String(System.currentTimeMillis().toString()))
        UCrop.of(Uri.fromFile(File(path)), Uri.fromFile(destFile))
                .withOptions(options)
                .withAspectRatio(1f, 1f)
                .start(act)
    }
}
