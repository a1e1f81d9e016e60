package im.presenter

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import app.api.ApiClient
import app.callmap.AudioPlayer
import app.core.CallState
import app.core.FeatureSwitch
import app.cache.user.UserDao
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.R
import app.im.adapter.ChatMessageAdapter2
import im.chatmessage.ImCustomMessages
import app.im.tim.TimManager
import app.log.Logger
import app.model.types.ChannelScene
import app.net.observer.impl.ToastErrorObserver
import app.recorder.SegmentRecorder
import app.res.drawable.MemberRole
import app.res.drawable.PanelState
import user.profile.UserProfileLauncher
import app.util.FileManager
import app.util.HashUtil
import app.util.RegexUtils
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMSoundElem
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.im.GreetingLikeCountEvent
import me.zennerel.core.event.im.GroupEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomMember
import me.zennerel.core.model.im.RedEnvelope
import me.zennerel.core.model.im.RedEnvelopeDetail
import me.zennerel.core.model.main.MainBundle
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.im.activity.ChatRoomActivity
import me.zennerel.im.activity.ChatRoomMemberListActivity
import me.zennerel.im.activity.ChatRoomRedEnvelopeActivity
import me.zennerel.im.activity.ChatRoomSettingActivity
import me.zennerel.im.fragment.RedEnvelopeDetailDialogFragment
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.BigSticker
import me.zennerel.im.model.ChatRoomMessage
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.model.GifSticker
import org.json.JSONArray
import org.json.JSONObject

class ChatRoomPresenter(private val activity: ChatRoomActivity) : ConversationPresenter<ChatRoomActivity>(activity) {

    private var currentUser: PWUserModel? = null
    private var roomInfo: ChatRoomInfo? = null
    private var adapter: ChatMessageAdapter2? = null
    private var isLoadingHistory: Boolean = false
    private var playingMessage: ChatRoomMessage? = null
    private var showNickname: Boolean = false
    private var restricted: Boolean = false
    private var recordFile: File? = null
    private var recordSeconds: Int = 0
    private var recorder: SegmentRecorder? = null
    private var hasMoreMessages: Boolean = true
    private var messageList: ArrayList<ChatRoomMessage> = ArrayList()
    private var scrollToBottom: Boolean = true
    private val audioPlayer: AudioPlayer = AudioPlayer.instance
    private var selfNickName: String = ""
    private var shouldSendRecord: Boolean = true
    private val settingRequestCode: Int = 1000
    private val memberRequestCode: Int = 1001
    private val redEnvelopeRequestCode: Int = 1002

    override fun onNewMessages(messages: List<TIMMessage>): Boolean {
        var updated = false
        for (msg in messages) {
            // Only messages for this room are taken. If none are taken, the unread badge is
            // recomputed instead, since they belong to other conversations.
            if (msg.conversation.peer != roomInfo?.roomId) {
                continue
            }
            if (msg.status() == TIMMessageStatus.HasDeleted) {
                continue
            }
            val roomMsg = ChatRoomMessage(msg)
            val last = messageList.lastOrNull()
            roomMsg.setHasTime(last?.timMessage)
            messageList.add(roomMsg)
            notifyAndScroll()
            updated = true
        }
        if (updated) {
            // Marks the conversation read up to the newest message in the list, not only up to
            // this batch.
            this.conversation?.setReadMessage(messageList.lastOrNull()?.timMessage, object : TIMCallBack {
                override fun onSuccess() {
                }

                override fun onError(code: Int, msg: String) {
                }
            })
        } else {
            updateUnreadCount()
        }
        return updated
    }

    override fun onLoginSuccess() {
        loadLatestMessages()
        updateUnreadCount()
    }

    override fun onLoginError() {
        loadLatestMessages()
        updateUnreadCount()
    }

    fun loadMemberInfo() {
        roomInfo?.roomId?.let { roomID ->
            if (roomID.isEmpty()) {
                return
            }
            ApiClient.apiService.fetchChatRoomMe(roomID).compose(JsonRxTransformers.scheduledJsonTransformer()).
                subscribe(object : ToastErrorObserver<JSONObject>() {
                    public override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    public override fun onNext(data: JSONObject) {
                        selfNickName = data.optString("nickname", "")
                        showNickname = data.optBoolean("isShowNickname", false)
                        roomInfo?.memberType = data.optInt("memberType", MemberRole.MEMBER.level)
                        adapter?.updateNickname(showNickname, selfNickName)
                    }

                    override fun getDefaultMessage(): String {
                        return "加载失败"
                    }

                })
        }
    }

    fun loadRoomInfo() {
        roomInfo?.roomId?.let { roomID ->
            if (roomID.isEmpty()) {
                return
            }
            ApiClient.apiService.fetchChatRoom(roomID).compose(JsonRxTransformers.ioToMain()).
                subscribe(object : ToastErrorObserver<ChatRoomInfo>() {
                    public override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    public override fun onNext(data: ChatRoomInfo) {
                        roomInfo = data
                        setTitle(roomInfo?.name)
                    }

                    override fun getDefaultMessage(): String {
                        return "获取群组信息失败"
                    }
                })
        }
    }

    fun setTitle(name: String?) {
        // The member count is appended only when positive, as in "name(12)".
        if ((roomInfo?.memberTotal ?: 0) > 0) {
            view?.setTitle(name + "(" + roomInfo?.memberTotal + ")")
        } else {
            view?.setTitle(name)
        }
    }

    fun stopAudio() {
        stopAudioPlayback()
    }

    fun stopAudioPlayback() {
        this.playingMessage?.playStatus = 3
        // The row is located before playingMessage is cleared, because the lookup needs it.
        val position = messageList.indexOf(playingMessage)
        if (position != -1) {
            this.adapter?.notifyItemChanged(position)
        }
        this.audioPlayer.stop()
        this.playingMessage = null
    }

    fun loadHistoryIfNeeded() {
        // With no messages there is no anchor for an older page, so paging is switched off.
        if (messageList.isEmpty()) {
            this.hasMoreMessages = false
            this.isLoadingHistory = false
            view?.stopRefreshing()
            view?.disableRefresh()
        } else if (hasMoreMessages && !isLoadingHistory) {
            isLoadingHistory = true
            loadHistoryMessages(messageList[0].timMessage)
        }
    }

    fun cancelRecording() {
        // The flag is cleared before stop() so that any duration callback that follows does not
        // send the file.
        shouldSendRecord = false
        if (recorder != null) {
            recorder!!.stop()
        }
        recordFile?.let { file ->
            if (file.exists()) {
                file.delete()
            }
        }
    }

    fun finishRecording() {
        if (recorder != null) {
            recorder!!.onTimerElapsed()
        }
    }

    fun startRecording() {
        shouldSendRecord = true
        if (audioPlayer.isPlaying) {
            stopAudioPlayback()
        }
        recordFile = File(FileManager.getChatAudioDir(), HashUtil.md5String(System.currentTimeMillis().toString()))
        recordFile?.createNewFile()
        // Each recording gets a fresh file in the chat audio directory, named by the MD5 of the
        // current time.
        recorder?.setRecordFile(recordFile!!)
        if (recorder != null) {
            recorder!!.start()
        }
    }

    fun loadLatestMessages() {
        // A null anchor asks for the newest 20 messages.
        this.conversation?.getMessage(20, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(messages: List<TIMMessage>?) {
                Logger.info("tim getMessage onSuccess : " + messages?.size)
                if (messages != null) {
                    if (messages.isNotEmpty()) {
                        updateHasMore(messages.size, 20)
                        // Inserted at the front, so messages already appended by onNewMessages
                        // stay after this page.
                        messageList.addAll(0, convertMessages(null, messages.reversed()))
                        adapter?.notifyDataSetChanged()
                        view?.scrollToPosition(messageList.size - 1)
                    } else {
                        this@ChatRoomPresenter.updateHasMore(0, 20)
                    }
                } else {
                    this@ChatRoomPresenter.updateHasMore(0, 20)
                }
            }

            override fun onError(code: Int, desc: String) {
                Logger.error("tim getMessage onError : $code, $desc")
                this@ChatRoomPresenter.updateHasMore(0, 20)
            }
        })
    }

    fun notifyAndScroll() {
        adapter?.notifyItemInserted(messageList.size - 1)
        if (scrollToBottom) {
            view?.scrollToPosition(messageList.size - 1)
        }
    }

    val lastIndex: Int get() = messageList.size - 1

    fun grabRedEnvelope(redEnvelopeId: Int) {
        val groupId = roomInfo?.roomId
        // A zero id or a missing room fails locally, without any request.
        if (redEnvelopeId == 0 || groupId == null || groupId.isEmpty()) {
            view?.showToastText("红包领取失败")
            return
        }
        ApiClient.apiService.receiveChatRoomRedEnvelope(groupId, redEnvelopeId).compose(JsonRxTransformers.scheduledJsonTransformer()).
            subscribe(object : ToastErrorObserver<JSONObject>() {
                public override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    view?.showLoading(false)
                }

                public override fun onNext(data: JSONObject) {
                    view?.dismissLoading()
                    val balance = data.optInt("balance", 0)
                    val money = data.optInt("money", 0)
                    val tips = data.optJSONArray("tips")
                    handleRedEnvelopeResult(money, balance, tips, 0)
                }

                public override fun onPwError(error: PwError) {
                    view?.dismissLoading()
                }

                override fun getDefaultMessage(): String {
                    return "网络连接错误"
                }

                public override fun onComplete() {
                }
            })
    }

    /** Opens the envelope's dialog, which grabs it and hands the result back to this room's screen. */
    fun showRedEnvelope(redEnvelopeId: Int, content: String?, senderName: String?, position: Int) {
        val detail = RedEnvelopeDetail()
        detail.redEnvelopeId = redEnvelopeId
        detail.content = content
        detail.user = RedEnvelopeDetail.User()
        detail.user.name = senderName
        val dialog = RedEnvelopeDetailDialogFragment.newInstance(detail, 1, roomInfo?.roomId, position)
        dialog.setOnRedEnvelopeResultListener(activity)
        activity.showDialog(dialog, "redEnvelope")
    }

    fun requestPermission(code: Int) {
        view?.let {
            // Only 2307 and 2305 are handled, and each also serves as the permission request code.
            if (code == 2307) {
                ActivityCompat.requestPermissions(it, arrayOf("android.permission.RECORD_AUDIO"), 2307)
            } else if (code == 2305) {
                ActivityCompat.requestPermissions(it, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 2305)
            }
        }
    }

    fun showShareDialog(uid: Int) {
        val launcher = UserProfileLauncher.fromActivity(activity)
        launcher.withTuid(uid)
        launcher.withFrom("im")
        launcher.withGreetingSource("群组")
        launcher.navigateFromActivity()
    }

    fun openRoomSetting() {
        if (restricted) {
            view?.showToastText("你没有权限查看群主页")
        } else {
            val intent = Intent(view, ChatRoomSettingActivity::class.java)
            intent.putExtra("roomModel", roomInfo)
            intent.putExtra("nickname", selfNickName)
            view?.startActivityForResult(intent, settingRequestCode)
        }
    }

    fun pickImages() {
        val intent = Intent(view, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 5)
        intent.putExtra("from", "im")
        view?.startActivityForResult(intent, 9001)
    }

    override fun release() {
        super.release()
        audioPlayer.reset()
    }

    fun openRedEnvelope() {
        if (restricted) {
            view?.showToastText("你没有权限发红包")
        } else {
            val intent = Intent(view, ChatRoomRedEnvelopeActivity::class.java)
            intent.putExtra("roomModel", roomInfo)
            view?.startActivityForResult(intent, redEnvelopeRequestCode)
        }
    }

    fun refreshMessage(msg: TIMMessage?) {
        msg?.let { msg ->
            val msgUniqueId = msg.msgUniqueId
            // The search runs from the end because sent and updated messages are usually recent.
            // Only the first match is redrawn.
            for (i in messageList.indices.reversed()) {
                if (msgUniqueId != messageList[i].timMessage.msgUniqueId) {
                    continue
                }
                this.adapter?.notifyItemChanged(i)
                break
            }
        }
    }

    fun openWebView(url: String?) {
        val intent = Intent(view, WebViewActivity::class.java)
        intent.putExtra("title", view?.getString(R.string.app_name))
        intent.putExtra("url", url)
        view?.startActivity(intent)
    }

    fun sendTextMessage(message: String) {
        // Checks run in order: empty, over 1000 characters, then Arabic text.
        if (message.isEmpty()) {
            view?.showToastText("不能发送空消息")
        } else if (message.length > 1000) {
            view?.showToastText("消息过长")
        } else if (RegexUtils.containsArabic(message)) {
            view?.showToast(R.string.contains_weiyu_tips)
        } else {
            view?.clearInputText()
            val timMsg = TIMMessage()
            val text = TIMTextElem()
            text.setText(message)
            timMsg.addElement(text)
            val obj = JSONObject()
            // Every outgoing message carries a custom element with sender and room info. The code
            // passed here becomes its msgType.
            putSenderInfo(obj, 1)
            val customElem = TIMCustomElem()
            customElem.setData(obj.toString().toByteArray())
            timMsg.addElement(customElem)
            // The message is shown before sending, and sendMessage redraws its row when the result
            // arrives.
            val roomMsg = ChatRoomMessage()
            roomMsg.timMessage = timMsg
            roomMsg.messageType = 1
            val last = messageList.lastOrNull()
            roomMsg.setHasTime(last?.timMessage)
            messageList.add(roomMsg)
            scrollToBottom = true
            notifyAndScroll()
            sendMessage(roomMsg, message)

        }
    }

    fun sendImageMessage(imagePath: String?) {
        if (imagePath != null && imagePath.isNotEmpty()) {
            val tim_msg = TIMMessage()
            val image = TIMImageElem()
            image.setPath(imagePath)
            tim_msg.addElement(image)
            val customElem = TIMCustomElem()
            val obj = JSONObject()
            putSenderInfo(obj, 2)
            customElem.setData(obj.toString().toByteArray())
            tim_msg.addElement(customElem)
            val roomMsg = ChatRoomMessage()
            roomMsg.timMessage = tim_msg
            roomMsg.messageType = 2
            val last = messageList.lastOrNull()
            roomMsg.setHasTime(last?.timMessage)
            messageList.add(roomMsg)
            scrollToBottom = true
            notifyAndScroll()
            sendMessage(roomMsg, "[图片]")
        }
    }

    fun restoreState(savedInstanceState: Bundle) {
        selfNickName = savedInstanceState.getString("selfNickName") ?: ""
        roomInfo = savedInstanceState.getParcelable("groupInfo")
    }

    fun setScrollToBottom(value: Boolean) {
        this.scrollToBottom = value
    }

    fun sendSticker(sticker: BaseSticker) {
        if (sticker is EmojiSticker) {
            view?.setEmotion(sticker)
        } else if (sticker is GifSticker) {
            sendFaceMessage(sticker.index, view?.getString(R.string.single_chat_push_gif) ?: "", true)
        } else if (sticker is BigSticker) {
            sendFaceMessage(sticker.index, sticker.regular, false)
        }
    }

    fun sendFaceMessage(index: Int, displayText: String?, isGIF: Boolean) {
        val tim_msg = TIMMessage()
        val faceElem = TIMFaceElem()
        faceElem.setIndex(index)
        val faceData = JSONObject()
        faceData.put("desc", displayText)
        faceElem.setData(faceData.toString().toByteArray())
        tim_msg.addElement(faceElem)
        val customElem = TIMCustomElem()
        val extData = JSONObject()
        putSenderInfo(extData, 3)
        customElem.setData(extData.toString().toByteArray())
        tim_msg.addElement(customElem)
        val roomMsg = ChatRoomMessage()
        roomMsg.timMessage = tim_msg
        // 901 is used for GIF stickers and 902 for big stickers.
        roomMsg.messageType = if (isGIF) 901 else 902
        val last = messageList.lastOrNull()
        roomMsg.setHasTime(last?.timMessage)
        messageList.add(roomMsg)
        scrollToBottom = true
        notifyAndScroll()
        sendMessage(roomMsg, displayText ?: "[动态表情]")
    }

    fun sendVoiceMessage(songPath: String?, songLength: Int) {
        if (songPath != null && songPath.isNotEmpty()) {
            val tim_msg = TIMMessage()
            val soundElem = TIMSoundElem()
            soundElem.setPath(songPath)
            soundElem.setDuration(songLength.toLong())
            tim_msg.addElement(soundElem)
            val customElem = TIMCustomElem()
            val obj = JSONObject()
            putSenderInfo(obj, 4)
            customElem.setData(obj.toString().toByteArray())
            tim_msg.addElement(customElem)
            val roomMsg = ChatRoomMessage()
            roomMsg.timMessage = tim_msg
            roomMsg.messageType = 4
            val last = messageList.lastOrNull()
            roomMsg.setHasTime(last?.timMessage)
            messageList.add(roomMsg)
            scrollToBottom = true
            notifyAndScroll()
            sendMessage(roomMsg, "[语音]")

        }
    }

    fun sendRedEnvelope(redEnvelope: RedEnvelope) {
        val tim_msg = TIMMessage()
        val customElem = TIMCustomElem()
        val obj = ImCustomMessages.buildRedEnvelopeJson(redEnvelope)
        putSenderInfo(obj, 5)
        customElem.setData(obj.toString().toByteArray())
        tim_msg.addElement(customElem)
        val roomMsg = ChatRoomMessage()
        roomMsg.timMessage = tim_msg
        roomMsg.messageType = 5
        val last = messageList.lastOrNull()
        roomMsg.setHasTime(last?.timMessage)
        messageList.add(roomMsg)
        scrollToBottom = true
        notifyAndScroll()
        sendMessage(roomMsg, "发来一个红包")
    }

    fun sendSystemMessage(msg: String?, roomName: String? = null, size: Int = 0, style: Int = 0, saveToDB: Boolean = false) {
        val tim_msg = TIMMessage()
        val customElem = TIMCustomElem()
        val obj = JSONObject()
        obj.put("msgType", 7)
        obj.put("content", msg)
        // Style 3 carries memberSize and style 1 carries roomName. Other styles carry only content
        // and style.
        if (style == 3) {
            obj.put("memberSize", size)
        } else if (style == 1) {
            obj.put("roomName", roomName)
        }
        obj.put("style", style)
        putSenderInfo(obj, 7)
        customElem.setData(obj.toString().toByteArray())
        tim_msg.addElement(customElem)
        val roomMsg = ChatRoomMessage()
        roomMsg.timMessage = tim_msg
        roomMsg.messageType = 7
        val last = messageList.lastOrNull()
        roomMsg.setHasTime(last?.timMessage)
        messageList.add(roomMsg)
        scrollToBottom = true
        notifyAndScroll()
        // With saveToDB the message is stored only in the local conversation and is never sent.
        if (saveToDB) {
            conversation?.saveMessage(tim_msg, selfUid.toString(), true)
        } else {
            sendMessage(roomMsg, msg)
        }

    }

    fun playVoiceMessage(voiceElem: TIMSoundElem, message: ChatRoomMessage, position: Int) {
        val livingScene = CallState.getCallBusiness()
        // Playback is refused while hosting or guesting a live channel, or during a call.
        if (livingScene == ChannelScene.LIVE_OWNER || livingScene == ChannelScene.LIVE_GUEST) {
            view?.showToast(R.string.audio_play_is_live)
        } else if (CallState.isInCall()) {
            view?.showToast(R.string.audio_play_is_calling)
        } else {
            // playStatus 1 marks the message currently playing, so tapping it again stops
            // playback. 3 marks stopped.
            if (message.playStatus == 1) {
                stopAudioPlayback()
            } else {
                if (audioPlayer.isPlaying) {
                    stopAudioPlayback()
                }
                val downloadFile: File
                if (voiceElem.path?.isNotEmpty() == true) {
                    val fileName = if (voiceElem.path.contains("/")) voiceElem.path.split("/").last() else ""
                    downloadFile = File(FileManager.getChatAudioDir(), fileName)
                } else {
                    // Without a local path, the unique message id names the cached file, so later
                    // plays reuse the download.
                    val fileName = message.timMessage.msgUniqueId.toString()
                    downloadFile = File(FileManager.getChatAudioDir(), fileName)
                }
                // A zero-length file counts as not downloaded.
                if (downloadFile.exists() && downloadFile.length() > 0) {
                    playVoice(downloadFile.absolutePath, message, position)
                } else {
                    voiceElem.getSoundToFile(downloadFile.absolutePath, object : TIMCallBack {
                        override fun onSuccess() {
                            this@ChatRoomPresenter.playVoice(downloadFile.absolutePath, message, position)
                        }

                        override fun onError(code: Int, msg: String) {
                            view?.showToastText("播放失败")
                        }
                    })
                }
            }
        }
    }

    fun loadHistoryMessages(oldestMessageId: TIMMessage?) {
        Logger.debug("tim loadTimHistoryMessage oldestMessageId : " + oldestMessageId)
        this.conversation?.getMessage(20, oldestMessageId, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(messages: List<TIMMessage>?) {
                Logger.info("tim getMessage onSuccess : " + messages?.size)
                // A callback that arrives after loading was reset is ignored, so a late page is
                // never prepended twice.
                if (isLoadingHistory) {
                    if (messages != null) {
                        this@ChatRoomPresenter.updateHasMore(messages.size, 20)
                        isLoadingHistory = false
                        // messageList[0] exists here because loadHistoryIfNeeded only starts a
                        // load when the list is non-empty.
                        messageList.addAll(0, convertMessages(messageList[0], messages.reversed()))
                        adapter?.notifyDataSetChanged()
                        view?.stopRefreshing()
                        // Keeps the old head in view. With 20 prepended and none deleted, the old
                        // head is now at index 20.
                        view?.scrollToPosition(messages.size)
                    } else {
                        this@ChatRoomPresenter.updateHasMore(0, 20)
                        isLoadingHistory = false
                    }
                }
            }

            override fun onError(code: Int, desc: String) {
                Logger.error("tim getMessage onError : " + code + ", " + desc)
                if (isLoadingHistory) {
                    isLoadingHistory = false
                }
            }
        })
    }

    /**
     * Callers pass messages oldest first. The time header of each result is decided against its
     * raw neighbour in the input, so a skipped deleted message still counts as the predecessor of
     * the next one.
     */
    fun convertMessages(first: ChatRoomMessage?, messages: List<TIMMessage>): List<ChatRoomMessage> {
        val roomMessages = ArrayList<ChatRoomMessage>()
        var i = 0
        val size = messages.size
        while (i < size) {
            if (messages[i].status() == TIMMessageStatus.HasDeleted) {
                i++
                continue
            }
            val previous = if (i == 0) null else messages[i - 1]
            // The last input message sits just before `first`, the old head of the list. So the
            // head's time header is recomputed against it, but only when that last message was not
            // deleted.
            if (i == messages.size - 1 && first != null) {
                first.setHasTime(messages[i])
            }
            val roomMsg = ChatRoomMessage(messages[i])
            roomMsg.setHasTime(previous)
            roomMessages.add(roomMsg)
            i++
        }
        return roomMessages
    }

    /**
     * A full page means more may exist. For example, 20 of limit 20 keeps paging, while 13 of 20
     * disables load-more. Nothing here enables it again.
     */
    fun updateHasMore(size: Int, limit: Int) {
        this@ChatRoomPresenter.hasMoreMessages = size >= limit
        if (!this@ChatRoomPresenter.hasMoreMessages) {
            view?.disableRefresh()
        }
    }

    fun saveState(outState: Bundle) {
        // These keys must match the ones read in restoreState.
        outState.putString("selfNickName", selfNickName)
        outState.putParcelable("groupInfo", roomInfo)
    }

    fun openMemberPicker(contactName: String) {
        // The picker opens only when the typed text is exactly "@".
        if ("@" == contactName) {
            val intent = Intent(view, ChatRoomMemberListActivity::class.java)
            intent.putExtra("roomModel", roomInfo)
            intent.putExtra("action", 104)
            view?.startActivityForResult(intent, memberRequestCode)
        }
    }

    fun playVoice(path: String, message: ChatRoomMessage, position: Int) {
        // The listeners are replaced on every play. Both reset the current message to stopped and
        // clear it.
        audioPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                playingMessage?.playStatus = 3
                val playIndex = messageList.indexOf(playingMessage)
                if (playIndex != -1) {
                    this@ChatRoomPresenter.adapter?.notifyItemChanged(playIndex)
                }
                this@ChatRoomPresenter.playingMessage = null
            }
        })
        audioPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                playingMessage?.playStatus = 3
                val playIndex = messageList.indexOf(playingMessage)
                if (playIndex != -1) {
                    this@ChatRoomPresenter.adapter?.notifyItemChanged(playIndex)
                }
                this@ChatRoomPresenter.playingMessage = null
                // Returning false makes MediaPlayer also call the completion listener after an
                // error.
                return false
            }
        })
        // playingMessage is set before playback starts so both listeners can find its row.
        this.playingMessage = message
        audioPlayer.playPath(path, false)
        message.playStatus = 1
        this.adapter?.notifyItemChanged(position)
    }

    fun notifyMessageChanged(message: TIMMessage?) {
        message ?: return
        for (i in messageList.size - 1 downTo 0) {
            if (message.msgUniqueId != messageList[i].timMessage.msgUniqueId) {
                continue
            }
            this.adapter?.notifyItemChanged(i)
            break
        }
    }

    fun showCopyMenu(message: String, roomMessage: ChatRoomMessage, position: Int) {
        view?.let {
            AlertDialog.Builder(it).
                setTitle("操作").
                setItems(arrayOf("复制", "删除", "取消"),
                DialogInterface.OnClickListener {
                    _, pos ->

                    if (pos == 0) {
                        val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText(null, message)
                        clipboard.primaryClip = clip
                    } else if (pos == 1) {
                        deleteMessage(roomMessage, position)
                    }
                }).
                create().show()
        }
    }

    fun showDeleteMenu(roomMessage: ChatRoomMessage, position: Int) {
        view?.let {
            AlertDialog.Builder(it).
                setTitle("操作").
                setItems(arrayOf("删除", "取消"), DialogInterface.OnClickListener {
                _, pos ->
                if (pos == 0) {
                    deleteMessage(roomMessage, position)
                }
            }).
                create().show()
        }
    }

    fun showTextDeleteMenu(message: String?, roomMessage: ChatRoomMessage, position: Int) {
        view?.let {
            AlertDialog.Builder(it).
                setTitle("操作").
                setItems(arrayOf("删除", "取消"), DialogInterface.OnClickListener {
                _, pos ->
                if (pos == 0) {
                    deleteMessage(roomMessage, position)
                }
            }).
                create().show()
        }
    }

    fun deleteMessage(roomMessage: ChatRoomMessage, position: Int) {
        // A stale position beyond the list only triggers a full redraw; nothing is removed.
        if (position >= messageList.size) {
            adapter?.notifyDataSetChanged()
            return
        }
        roomMessage.timMessage?.remove()
        messageList.removeAt(position)
        this.adapter?.notifyItemRemoved(position)
        // Rows from the removed position to the end are rebound. For example, a list of 10 that
        // loses position 4 rebinds 5 rows.
        var rangeSize = messageList.size - position
        if (rangeSize < 0) {
            rangeSize = 0
        }
        this.adapter?.notifyItemRangeChanged(position, rangeSize)
    }

    fun resendMessage(groupMessage: ChatRoomMessage, position: Int) {
        this.conversation?.sendMessage(groupMessage.timMessage, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(message: TIMMessage) {
                Logger.info("tim resend message onSuccess : " + groupMessage.messageType)
                this@ChatRoomPresenter.refreshMessage(message)
            }

            override fun onError(code: Int, msg: String) {
                Logger.warn("tim resend message onError : $code, $msg")
                // Same handling as in sendMessage: these codes mark the user restricted and delete
                // the conversation.
                if (code == 10007 || code == 10010) {
                    this@ChatRoomPresenter.restricted = true
                    TimManager.deleteConversation(this@ChatRoomPresenter.roomInfo?.roomId, true)
                    this@ChatRoomPresenter.view?.showAlienDialog()
                } else {
                    this@ChatRoomPresenter.notifyMessageChanged(groupMessage.timMessage)
                }
            }
        })
        // The row is redrawn immediately, while the resend is still in flight.
        adapter?.notifyItemChanged(position)
    }

    fun openImagePager(currentUrl: String?, messageIndex: Int) {
        // The window is at most 48 messages on each side, clamped to the list. For example, index
        // 10 in 100 messages scans 0..58.
        val startIndex = 0.coerceAtLeast(messageIndex - 48)
        val endIndex = (messageIndex + 48).coerceAtMost(messageList.size - 1)
        val myUrls = ArrayList<String>()
        for (j in startIndex..endIndex) {
            if (messageList[j].messageType == 2) {
                // Relies on image messages holding the image element first, as sendImageMessage
                // builds them.
                val imgElem = messageList[j].timMessage.getElement(0) as TIMImageElem
                var url = ""
                // An existing local file is preferred. Otherwise the Original-size URL is used,
                // and an empty string is used if neither exists.
                if (imgElem.path != null && imgElem.path.isNotEmpty() && File(imgElem.path).exists()) {
                    url = imgElem.path
                } else {
                    for (index in 0 until imgElem.imageList.size) {
                        val timImage = imgElem.imageList[index]
                        if (timImage.type == TIMImageType.Original) {
                            url = timImage.url
                        }
                    }
                }
                myUrls.add(url)
            }
        }
        var index = myUrls.indexOf(currentUrl)
        // If the tapped URL is not in the window, the pager opens at the first image.
        index = if (index < 0) 0 else index

        val intent = Intent(view, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", myUrls)
        intent.putExtra("position", index)
        intent.putExtra("showIndicator", false)
        view?.startActivity(intent)
    }

    fun putSenderInfo(extData: JSONObject, ptrType: Int) {
        val senderData = JSONObject()
        senderData.put("gender", currentUser?.gender ?: 1)
        // A room nickname takes precedence over the account name. Gender defaults to 1 when no
        // user is loaded.
        if (selfNickName.isEmpty()) {
            senderData.put("nickname", currentUser?.name)
        } else {
            senderData.put("nickname", selfNickName)
        }

        extData.put("user", senderData)
        val roomData = JSONObject()
        roomData.put("name", roomInfo?.name)
        roomData.put("icon", roomInfo?.icon)
        extData.put("room", roomData)
        // msgType is written last, so it replaces any msgType already present in extData.
        extData.put("msgType", ptrType)
    }

    fun mentionMember(position: Int, nickname: String?) {
        view?.insertText("@$nickname ")
    }

    fun sendMessage(roomMessage: ChatRoomMessage, message: String?) {
        val sender = "${currentUser?.name} : $message"
        TimManager.applyGreetingPush(roomMessage.timMessage, roomInfo?.name, sender, MainBundle.PUSH_TYPE_CHATROOM, roomInfo?.roomId)
        this.conversation?.sendMessage(roomMessage.timMessage, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(result: TIMMessage) {
                Logger.info("tim sendTimMessage onSuccess : $message")
                this@ChatRoomPresenter.refreshMessage(result)
            }

            override fun onError(code: Int, desc: String) {
                Logger.error( "tim sendTimMessage onError : " + code + ", " + desc)
                // On these two codes the user is marked restricted, which blocks opening settings
                // and red envelopes. The conversation is also deleted and a dialog is shown. Any
                // other error only redraws the row.
                if (code == 10007 || code == 10010) {
                    this@ChatRoomPresenter.restricted = true
                    TimManager.deleteConversation(this@ChatRoomPresenter.roomInfo?.roomId, true)
                    this@ChatRoomPresenter.view?.showAlienDialog()
                } else {
                    this@ChatRoomPresenter.notifyMessageChanged(roomMessage.timMessage)
                }
            }
        })
    }

    //更新各类消息的未读数
    fun updateUnreadCount() {
        // unreadCount is reset first so that repeated calls do not accumulate.
        val local_sessions = TIMManager.getInstance().conversationList
        this.unreadCount = 0L
        for (i in local_sessions) {
            if (i.type == TIMConversationType.Invalid) {
                continue
            }
            if (i.type == TIMConversationType.System) {
                continue
            }
            // Skips this room, peer "2", and peers starting with "live" or ending with "lk",
            // ignoring case. Only the remaining conversations are counted.
            if (i.peer == roomInfo?.roomId || i.peer == "2") {
                continue
            }
            if (i.peer.startsWith("live", true) || i.peer.endsWith("lk", true)) {
                continue
            }
            this.unreadCount += i.unreadMessageNum
        }
        // The badge shows the counted unread messages plus the greeting count.
        view?.updateUnreadCount(unreadCount + greetCount)
    }

    fun initRoomFromIntent() {
        this.roomInfo = view?.intent?.getParcelableExtra("roomModel")
        // True when roomInfo, its roomId, or the id is missing or empty. The screen closes in that
        // case.
        if (this.roomInfo?.roomId?.isEmpty() != false) {
            view?.showToastText("获取群组信息失败")
            view?.finish()
            return
        }
        // A missing or zero memberType is treated as an ordinary member.
        if (roomInfo?.memberType == null || roomInfo?.memberType == 0) {
            roomInfo?.memberType = MemberRole.MEMBER.level
        }
        setTitle(roomInfo?.name)
        loadSelfUser { pw ->
            currentUser = pw
            selfUid = pw.userId
            selfNickName = pw.name
            // The adapter is only built once the user is known. openConversation follows, so
            // incoming messages always find an adapter.
            adapter = ChatMessageAdapter2(this.view!!, messageList, showNickname, this)
            adapter?.setUserInfo(pw.avatar, pw.name, selfNickName, pw.gender)
            view?.setUpRecyclerView(adapter!!)
            openConversation(TIMConversationType.Group, roomInfo?.roomId)
            loadRoomInfo()
            loadMemberInfo()
        }
        disposables.add(EventBus.getDefault().observe(GroupEvent::class.java).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(object : Consumer<GroupEvent> {
                override fun accept(event: GroupEvent) {
                    if (event.action == 105) {
                        roomInfo?.memberTotal = event.memberSize
                        setTitle(roomInfo?.name)
                    } else if (event.action == 107) {
                        val timMsg = TIMMessage()
                        val customElem = TIMCustomElem()
                        val obj = JSONObject(event.messageBody)
                        this@ChatRoomPresenter.putSenderInfo(obj, event.messageType)
                        customElem.setData(obj.toString().toByteArray())
                        timMsg.addElement(customElem)
                        val roomMsg = ChatRoomMessage()
                        roomMsg.timMessage = timMsg
                        roomMsg.messageType = event.messageType
                        val last = messageList.lastOrNull()
                        roomMsg.setHasTime(last?.timMessage)
                        messageList.add(roomMsg)
                        scrollToBottom = true
                        notifyAndScroll()
                    }
                }
            }))
        disposables.add(EventBus.getDefault().observe(GreetingLikeCountEvent::class.java).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(object : Consumer<GreetingLikeCountEvent> {
                override fun accept(event: GreetingLikeCountEvent) {
                    // The audio count is used, plus one if any static greetings exist. For
                    // example, audio 3 and static 5 gives 4.
                    greetCount = if (event.staticGreetCount > 0L) event.audioGreetCount + 1L
                    else event.audioGreetCount
                    view?.updateUnreadCount(unreadCount + greetCount)
                }
            }))
        // The recorder is built before any file exists. startRecording hands each new file to it.
        this@ChatRoomPresenter.recorder = SegmentRecorder(recordFile, { seconds ->
            if (seconds < 1) {
                view?.showToastText("录音时间过短")
                recordSeconds = 0
                this@ChatRoomPresenter.recordFile?.let { file ->
                    if (file.exists()) {
                        file.delete()
                    }
                }
            } else {
                recordSeconds = if (seconds >= 60) 60 else seconds
                view?.cancelAudioRecording()
                // Set to false by cancelRecording, so a cancelled recording is never sent.
                if (shouldSendRecord) {
                    this@ChatRoomPresenter.sendVoiceMessage(this@ChatRoomPresenter.recordFile?.absolutePath, seconds)
                }
            }
        })
    }

    fun handleRedEnvelopeResult(money: Int, balance: Int, data: JSONArray?, position: Int) {
        EventBus.getDefault().post(ChargeEvent(balance))
        disposables.add(UserDao.updateBalance(balance).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Boolean> { }))
        // 红包领取提示
        for (i in 0 until (data?.length() ?: return)) {
            data?.optString(i)?.let {
                if (it.isNotEmpty()) {
                    this.sendSystemMessage(it, null, 0, 4)
                }
            }
        }
        // The opened state is only stored on the message when FeatureSwitch reports disabled, and
        // only for a valid position.
        if (FeatureSwitch.isDisabled()) {
            if (position >= 0 && position < messageList.size) {
                messageList[position].timMessage?.setCustomInt(PanelState.OPENED.code)
                this@ChatRoomPresenter.adapter?.notifyItemChanged(position)
            }
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored for every request.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == memberRequestCode) {
            val roomMember = data?.getParcelableExtra<ChatRoomMember>("roomMember")
            roomMember?.let {
                this.view?.insertText(it.nickname)
            }
        } else if (requestCode == redEnvelopeRequestCode) {
            this.scrollToBottom = true
            val redEnvelope = data?.getParcelableExtra<RedEnvelope>("redEnvelope")
            redEnvelope?.let { this@ChatRoomPresenter.sendRedEnvelope(it) }
        } else if (requestCode == 9001) {
            val imagePaths = data?.getStringArrayListExtra("album_result") ?: return
            if (imagePaths.isEmpty()) {
                return
            }
            for (i in 0 until imagePaths.size) {
                this.sendImageMessage(imagePaths[i])
            }
        } else if (requestCode == settingRequestCode) {
            val action = data?.getIntExtra("action", -1) ?: -1
            // Action 103 clears the list and closes the screen. Action 106 applies only the extras
            // that are present.
            if (action == 103) {
                messageList.clear()
                view?.finish()
            } else if (action == 106) {
                val intent = data ?: return
                roomInfo?.let {
                    if (intent.hasExtra("roomName")) {
                        it.name = intent.getStringExtra("roomName")
                        this@ChatRoomPresenter.setTitle(it.name)
                    }

                    if (intent.hasExtra("roomNotice")) {
                        it.notice = intent.getStringExtra("roomNotice")
                    }

                    if (intent.hasExtra("roomIcon")) {
                        it.icon = intent.getStringExtra("roomIcon")
                    }

                    val modifyNameTips = intent.getStringExtra("modifyRoomNameTips")
                    if (modifyNameTips != null && modifyNameTips.isNotEmpty()) {
                        // The rename tip is sent as a style 1 system message carrying the new room
                        // name.
                        this@ChatRoomPresenter.sendSystemMessage(modifyNameTips, it.name, 0, 1)
                    }

                    val modifyNoticeTips = intent.getStringExtra("modifyRoomNoticeTips")
                    if (modifyNoticeTips != null && modifyNoticeTips.isNotEmpty()) {
                        this@ChatRoomPresenter.sendSystemMessage(modifyNoticeTips)
                    }

                    if (intent.hasExtra("nickname")) {
                        selfNickName = intent.getStringExtra("nickname")
                        this@ChatRoomPresenter.adapter?.updateNickname(showNickname, selfNickName)
                    }

                    if (intent.hasExtra("showNickname")) {
                        showNickname = intent.getBooleanExtra("showNickname", showNickname)
                        this@ChatRoomPresenter.adapter?.updateNickname(showNickname, selfNickName)
                    }
                }
            }
        }
    }
}
