/*
 * Runs a one-to-one chat screen. Outgoing content is wrapped as TIM messages, appended to
 * messageList (the list the ChatMessageAdapter draws from) and passed to sendMessage, which either
 * sends through the conversation or, for blocked and non-friend contacts, only saves the message
 * locally and adds a tip. Incoming messages come in through onNewMessages, and history is paged in
 * at the head of the same list, 20 messages at a time. initUser must run first: it reads the
 * contact from the intent, registers event and recorder callbacks, and creates the adapter and
 * opens the conversation once the user's own profile has loaded. Voice playback and recording, the
 * long-press menus and results from the settings, album and red envelope screens are also handled
 * here.
 */
package im.presenter

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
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
import app.core.CallState
import app.core.FeatureSwitch
import app.core.SettingsStore
import app.callmap.AudioPlayer
import app.cache.user.ContactStore
import app.cache.user.UserDao
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import timber.log.Timber
import user.profile.UserProfileLauncher
import app.activitystack.navigate
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.tim.TimManager
import app.model.types.ChannelScene
import app.model.types.RelationType
import app.util.FileDownloader
import app.util.FileManager
import app.util.HashUtil
import app.util.PermissionUtils
import app.util.RegexUtils
import app.util.TimeFormatter
import core.util.image.BitmapUtils
import app.recorder.SegmentRecorder
import im.R
import app.res.drawable.PanelState
import app.im.adapter.ChatMessageAdapter
import im.chatmessage.ImCustomMessages
import java.io.File
import java.io.IOException
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.event.call.CallHistoryNotify
import me.zennerel.core.event.im.GreetingLikeCountEvent
import me.zennerel.core.event.im.TimProfileUpdateEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.RedEnvelope
import me.zennerel.core.model.main.MainBundle
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.im.activity.ChatActivity
import me.zennerel.im.activity.ChatRedEnvelopeActivity
import me.zennerel.im.activity.ChatSettingActivity
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.BigSticker
import me.zennerel.im.model.ChatMessage
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.model.GifSticker
import org.json.JSONObject

class ChatPresenter(activity: ChatActivity) : ConversationPresenter<ChatActivity>(activity) {
    val chatActivity: ChatActivity = activity
    /**
     * Filled from the user's own profile in initUser and placed before every push text as "name :
     * ..."; it stays empty until that profile arrives.
     */
    private var selfName = ""
    /**
     * This same list instance is handed to ChatMessageAdapter, so every add or remove here must be
     * followed by the matching adapter notify call, and positions coming back from the adapter
     * index straight into it.
     */
    private var messageList = ArrayList<ChatMessage>()
    /**
     * Set by updateLoadState to false once a page comes back short; after that loadMoreHistory
     * stops asking for older messages.
     */
    private var hasMoreHistory = true
    /**
     * Only written and read by onSaveState and onRestoreState here; it stays at -1 until a saved
     * state restores it.
     */
    private var imPermission = -1
    var permissionFrom = ""
    /**
     * Public so the screen can switch it off; each outgoing path sets it back to true before
     * inserting, while onNewMessages leaves it unchanged.
     */
    var scrollToBottom = true
    private val audioPlayer = AudioPlayer.instance
    /**
     * Holds only the voice download subscriptions, kept apart from compositeDisposable, so
     * stopPlayback can cancel a pending download without touching other work.
     */
    private val playbackDisposables = CompositeDisposable()
    /**
     * Cleared by cancelRecording so that the recorder callback built in initUser does not send the
     * clip; startRecording sets it again.
     */
    private var recording = true
    private val REQUEST_SETTING = 1000
    private val REQUEST_REDBAG = 1001
    private var contact: PWUserModel? = null
    /**
     * Guards against two older-history requests running at once; loadOlderMessages also ignores
     * any callback that arrives while this is false.
     */
    private var loadingHistory: Boolean = false
    /**
     * A new file is created for each recording by startRecording, and it is deleted on cancel or
     * when the clip is too short.
     */
    private var recordFile: File? = null
    private var recorder: SegmentRecorder? = null
    private var recordSeconds: Int = 0
    /**
     * Null until the user's own profile has loaded in initUser, so every ?. notify call made
     * before then does nothing.
     */
    private var messageAdapter: ChatMessageAdapter? = null
    private var title: String? = null
    /**
     * The message whose audio is playing now; stopPlayback and both player listeners set its
     * playStatus to 3 and clear this field.
     */
    private var playingMessage: ChatMessage? = null
    /**
     * Computed in loadUserProfile and onRelationshipChanged, and read by the screen through
     * isNotFriend.
     */
    private var notFriend = false

    private fun sendSoundMessage(path: String?, duration: Int) {
        // An empty or null path returns here, before anything is added to the list or sent.
        if (TextUtils.isEmpty(path)) {
            return
        }
        // The send paths share one pattern: build the TIMMessage, attach the push text, wrap it in
        // a ChatMessage, decide its time header, append it, notify the adapter, then hand it to
        // sendMessage.
        val timMessage = TIMMessage()
        val soundElem = TIMSoundElem()
        soundElem.path = path
        soundElem.duration = duration.toLong()
        timMessage.addElement(soundElem)
        val pushMsg = "$selfName : ${attachedActivity?.getString(R.string.single_chat_push_sound)}"
        TimManager.applyGreetingPush(timMessage, selfName, pushMsg, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = timMessage
        chatMessage.messageType = 4
        // Must run before add: lastOrNull() still returns the previous last message here, which is
        // what setHasTime compares against; after add it would return the new message itself.
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        sendMessage(chatMessage)
    }

    /**
     * Does no empty or length check of its own; sendTextInput does that validation for typed
     * input.
     */
    fun sendTextMessage(text: String?) {
        val message = TIMMessage()
        val textElem = TIMTextElem()
        textElem.text = text
        message.addElement(textElem)
        val pushMsg = "$selfName : $text"
        TimManager.applyGreetingPush(message, selfName, pushMsg, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = 1
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        sendMessage(chatMessage)
    }

    fun sendImageMessage(path: String?) {
        if (path == null || path.isEmpty()) {
            return
        }
        val message = TIMMessage()
        val imageElem = TIMImageElem()
        imageElem.path = path
        message.addElement(imageElem)
        val pushMsg = "$selfName : ${attachedActivity?.getString(R.string.single_chat_push_image)}"
        TimManager.applyGreetingPush(message, selfName, pushMsg, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = 2
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        sendMessage(chatMessage)
    }

    /**
     * The sticker index goes into the face element, and the description text goes in as JSON bytes
     * of the form {"desc": text}. onStickerSelected passes isBigFace true for GifSticker and false
     * for BigSticker, so those get types 901 and 902.
     */
    fun sendFaceMessage(id: Int, text: String?, isBigFace: Boolean) {
        val message = TIMMessage()
        val faceElem = TIMFaceElem()
        faceElem.index = id
        val json = JSONObject()
        json.put("desc", text)
        faceElem.data = json.toString().toByteArray()
        message.addElement(faceElem)
        val pushMsg = "$selfName : $text"
        TimManager.applyGreetingPush(message, selfName, pushMsg, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = if (isBigFace) 901 else 902
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        sendMessage(chatMessage)
    }

    /**
     * Assumes the new item is the last entry of messageList, which every caller here ensures by
     * appending just before calling.
     */
    fun notifyMessageInserted() {
        messageAdapter?.notifyItemInserted(messageList.size - 1)
        if (scrollToBottom) {
            scrollToLatest()
        }
    }

    /**
     * The type argument is passed on to buildStyledTextJson, while messageType is always 7. Unlike
     * insertLocalTip, this path attaches a push text and goes through sendMessage.
     */
    fun sendCustomTextMessage(content: String, type: Int) {
        val message = TIMMessage()
        val customElem = TIMCustomElem()
        val data = ImCustomMessages.buildStyledTextJson(content, type)
        customElem.data = data.toByteArray()
        message.addElement(customElem)
        val pushMsg = "$selfName : $content"
        TimManager.applyGreetingPush(message, selfName, pushMsg, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = 7
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        sendMessage(chatMessage)
    }

    // 仅保存在本地的提示消息，不发送给对方
    fun insertLocalTip(text: String) {
        val message = TIMMessage()
        val customElem = TIMCustomElem()
        // Style 0 is passed to buildStyledTextJson, and no push text is attached because the tip
        // is never sent.
        val data = ImCustomMessages.buildStyledTextJson(text, 0)
        customElem.data = data.toByteArray()
        message.addElement(customElem)
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = 7
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        // Saves directly instead of calling sendMessage. sendMessage itself calls this method for
        // blocked and non-friend contacts, so going through sendMessage would insert a tip, which
        // would then insert another tip, without end.
        conversation?.saveMessage(message, selfUid.toString(), true)
    }

    fun scrollToLatest() {
        attachedActivity?.scrollToPosition(messageList.size - 1)
    }

    /**
     * Reached from the CallHistoryNotify subscription set up in initUser.
     */
    private fun sendCallHistory(notify: CallHistoryNotify) {
        val data = ImCustomMessages.buildCallHistoryJson(notify)
        val message = TIMMessage()
        val customElem = TIMCustomElem()
        customElem.data = data.toByteArray()
        message.addElement(customElem)
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = 6
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        // TIM推送
        val pushMsg = "$selfName : [通话]" + notify.content
        // The ChatMessage built above is only shown in the list. Sending goes through
        // ImCustomMessages.sendCallHistoryMessage with the notify itself, so the block and friend
        // checks in sendMessage do not apply to call history.
        ImCustomMessages.sendCallHistoryMessage(notify, selfName, pushMsg, selfUid)
    }

    fun sendShareMessage(url: String?, title: String?, content: String?, icon: String?) {

        // A share without a URL is dropped entirely. Title, content and icon may be null and are
        // passed through to buildLinkMessageJson as they are.
        if (TextUtils.isEmpty(url)) {
            return
        }
        val message = TIMMessage()
        val customElem = TIMCustomElem()
        val shareData = ImCustomMessages.buildLinkMessageJson(url, title, content, icon)
        customElem.data = shareData.toByteArray()
        message.addElement(customElem)
        val pushMsg = "$selfName : $content"
        TimManager.applyGreetingPush(message, selfName, pushMsg, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = 8
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        sendMessage(chatMessage)
    }

    fun sendRedEnvelopeMessage(redEnvelope: RedEnvelope) {
        val message = TIMMessage()
        val customElem = TIMCustomElem()
        // The red envelope is serialized to a JSON string and sent as custom bytes; messageType 5
        // is what this path uses for it.
        val customData = ImCustomMessages.buildRedEnvelopeJson(redEnvelope).toString()
        customElem.data = customData.toByteArray()
        message.addElement(customElem)
        val pushMsg = "$selfName : ${attachedActivity?.getString(R.string.single_chat_push_redbag)}"
        TimManager.applyGreetingPush(message, selfName, pushMsg, MainBundle.PUSH_TYPE_CHAT, selfUid.toString())
        val chatMessage = ChatMessage()
        chatMessage.timMessage = message
        chatMessage.messageType = 5
        chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
        messageList.add(chatMessage)
        scrollToBottom = true
        notifyMessageInserted()
        sendMessage(chatMessage)
    }

    /**
     * Called with the claim response from claimRedEnvelope. It publishes the new balance at once
     * through ChargeEvent and also stores it through UserDao, whose Boolean result is ignored.
     */
    fun sendRedEnvelopeResult(grabEnvelope: Int, balance: Int, positionInList: Int) {
        // 更新余额
        EventBus.getDefault().post(ChargeEvent(balance))
        compositeDisposable.add(UserDao.updateBalance(balance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { }))
        // 发送文字
        if (grabEnvelope != 0) {
            // If the screen is detached, getString returns null and the method returns here, which
            // also skips the panel update below.
            val text = attachedActivity?.getString(R.string.single_chat_grab_redbag, selfName, grabEnvelope) ?: return
            // Example: grabbing 50 sends a styled text of style 4. A grab of 0, including a
            // response with no "money" field, sends no text.
            sendCustomTextMessage(text, 4)
        }
        if (FeatureSwitch.isDisabled()) {
            // The position came from the list before the network call, so it is bounds-checked
            // first. The same customInt slot is also written by sendMessage's failure callback
            // with the error code.
            if (positionInList >= 0 && positionInList < messageList.size) {
                messageList[positionInList].timMessage?.setCustomInt(PanelState.OPENED.code)
                messageAdapter?.notifyItemChanged(positionInList)
            }
        }
    }

    /**
     * Sums unread counts over every TIM conversation except the current contact's and a set of
     * excluded peers, then shows that total plus greetCount. unreadCount is kept in a field so the
     * greeting subscription in initUser can add its own count to it.
     */
    fun updateUnreadCount() {
        val timManager = TIMManager.getInstance()
        val list = timManager.conversationList
        unreadCount = 0L
        for (conversation in list) {
            // Invalid and System conversations are skipped, along with the current contact, peer
            // "2", and any peer that starts with "live" or ends with "lk" (both checks ignore
            // case).
            if (conversation.type == TIMConversationType.Invalid
                    || conversation.type == TIMConversationType.System
                    || conversation.peer == contact?.userId.toString()
                    || conversation.peer == "2"
                    || conversation.peer.startsWith("live", true)
                    || conversation.peer.endsWith("lk", true)
            ) {
                continue
            }
            unreadCount += conversation.unreadMessageNum
        }
        attachedActivity?.setUnreadCount(unreadCount + greetCount)
    }

    /**
     * Runs after the first history load, whether it succeeds or fails, so that shared content
     * appears after the existing history. An intent extra "from" of 1 sends a link share, 2 sends
     * an image, and any other value does nothing.
     */
    private fun handleLaunchAction() {
        val intent = attachedActivity?.intent
        val type = intent?.getIntExtra("from", 0)
        when (type) {
            1 -> {
                val shareTitle = intent.getStringExtra("shareTitle")
                val shareContent = intent.getStringExtra("shareContent")
                val shareIcon = intent.getStringExtra("shareIcon")
                val shareUrl = intent.getStringExtra("shareUrl")
                sendShareMessage(shareUrl, shareTitle, shareContent, shareIcon)
            }

            2 -> {
                val imagePath = intent.getStringExtra("imagePath")
                sendImageMessage(imagePath)
            }
        }
    }

    /**
     * Any playing audio is stopped first. The file is named with the MD5 of the current time in
     * milliseconds, inside the chat audio folder, and it is created before being handed to the
     * recorder.
     */
    fun startRecording() {
        recording = true
        if (audioPlayer.isPlaying) {
            stopPlayback()
        }
        recordFile = File(FileManager.getChatAudioDir(), HashUtil.md5String(System.currentTimeMillis().toString()))
        recordFile?.createNewFile()
        recorder?.setRecordFile(recordFile!!)
        recorder?.start()
    }

    fun stopRecording() {
        // Only tells the recorder its timer has ended; sending, if any, happens in the recorder
        // callback registered in initUser.
        recorder?.onTimerElapsed()
    }

    fun cancelRecording() {
        // Clearing the flag before stopping makes sure that a callback fired by stop() will not
        // send the clip.
        recording = false
        recorder?.stop()
        if (recordFile != null && recordFile!!.exists()) {
            recordFile!!.delete()
        }
    }

    fun requestPermission(requestCode: Int, permissionFrom: String) {
        // permissionFrom is stored even if the screen is gone. Only codes 2307 (microphone) and
        // 2305 (storage) are handled, and each is reused as the Android request code so the
        // permission result can be matched to it.
        this.permissionFrom = permissionFrom
        val view = attachedActivity ?: return
        when (requestCode) {
            2307 ->
                ActivityCompat.requestPermissions(view, arrayOf("android.permission.RECORD_AUDIO"), 2307)

            2305 ->
                ActivityCompat.requestPermissions(view, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 2305)
        }
    }

    /**
     * Allows up to 5 pictures. The result comes back to onActivityResult under code 9001 as the
     * "album_result" string list, and each entry is sent as its own image message.
     */
    fun openAlbum() {
        val intent = Intent(attachedActivity, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 5)
        intent.putExtra("from", "im")
        attachedActivity?.startActivityForResult(intent, 9001)
    }

    fun openRedEnvelope() {
        val intent = Intent(attachedActivity, ChatRedEnvelopeActivity::class.java)
        val user = contact
        // Without a loaded contact the red envelope screen is not opened at all.
        if (user != null) {
            intent.putExtra("contactId", user.userId)
            attachedActivity?.startActivityForResult(intent, REQUEST_REDBAG)
        }
    }

    fun openChatSetting() {
        val intent = Intent(attachedActivity, ChatSettingActivity::class.java)
        val user = contact
        // The contact is passed only when it is Parcelable; otherwise the settings screen is not
        // opened.
        if (user is Parcelable) {
            intent.putExtra("contact", user)
            attachedActivity?.startActivityForResult(intent, REQUEST_SETTING)
        }
    }

    fun openWebView(text: String?) {
        val intent = Intent(attachedActivity, WebViewActivity::class.java)
        intent.putExtra("title", attachedActivity?.getString(R.string.app_name))
        // The text is passed as the URL, and the app name is used as the page title.
        intent.putExtra("url", text)
        attachedActivity?.startActivity(intent)
    }

    fun showDeleteMenuForSound(message: ChatMessage, position: Int) {
        // A sound that is playing now (playStatus 1) is stopped before the menu opens, so deleting
        // it cannot leave the player tied to a removed item.
        if (message.playStatus == 1) {
            stopPlayback()
        }
        val view = attachedActivity ?: return
        AlertDialog.Builder(view)
                .setTitle("操作")
                .setItems(arrayOf("删除", "取消"), DialogInterface.OnClickListener { dialog, which ->
                    val delete = which == 0
                    if (delete) {
                        removeMessage(message, position)
                    }
                })
                .create()
                .show()
    }

    fun sendTextInput(text: String?) {
        if (text == null || text.isEmpty()) {
            return
        }
        // Input longer than 1000 characters keeps its text in the box and only shows a toast.
        if (text.length > 1000) {
            attachedActivity?.showToast(R.string.single_chat_input_outside_max)
            return
        }
        // The input is cleared before the Arabic check, so text that is rejected by that check is
        // cleared as well.
        attachedActivity?.clearInputText()
        if (RegexUtils.containsArabic(text)) {
            attachedActivity?.showToast(R.string.contains_weiyu_tips)
        } else {
            sendTextMessage(text)
        }
    }

    /**
     * Collects the image messages within 48 positions on each side of the tapped one, so the pager
     * gets a bounded list. Example: position 10 in a list of 200 scans indices 0 to 58. If the
     * tapped URL is not found, indexOfFirst returns -1 and the pager starts at 0.
     */
    fun showImagePager(url: String?, position: Int) {
        val urlList = ArrayList<String>()
        var i = max(position - 48, 0)
        val end = min(position + 48, messageList.size - 1)
        while (i <= end) {
            val chatMessage = messageList[i]
            if (chatMessage.messageType == 2) {
                val element = chatMessage.timMessage.getElement(0)
                val imageElem = element as TIMImageElem
                var path: String
                // A local file that still exists is used first. Otherwise the URL of the
                // Original-size image is used, and if none exists the entry becomes an empty
                // string, so each image message still takes one slot.
                if (!imageElem.path.isNullOrEmpty() && File(imageElem.path).exists()) {
                    path = imageElem.path
                } else {
                    path = ""
                    for (timImage in imageElem.imageList) {
                        if (timImage.type == TIMImageType.Original) {
                            path = timImage.url
                        }
                    }
                }
                urlList.add(path)
            }
            i++
        }

        val index = max(urlList.indexOfFirst { it == url }, 0)
        val intent = Intent(attachedActivity, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", urlList)
        intent.putExtra("position", index)
        intent.putExtra("showIndicator", false)
        attachedActivity?.startActivity(intent)
    }

    /**
     * The keys here must match those read in onRestoreState.
     */
    fun onSaveState(outState: Bundle) {
        outState.putInt("selfUid", selfUid)
        outState.putString("selfName", selfName)
        outState.putParcelable("remoteUser", contact)
        outState.putString("title", title)
        outState.putInt("imPermission", imPermission)
    }

    fun onRestoreState(savedInstanceState: Bundle) {
        // getInt returns 0 for a missing key, so imPermission comes back as 0, not -1, when it was
        // never saved.
        selfUid = savedInstanceState.getInt("selfUid")
        selfName = savedInstanceState.getString("selfName") ?: ""
        contact = savedInstanceState.getParcelable<PWUserModel>("remoteUser")
        title = savedInstanceState.getString("title")
        imPermission = savedInstanceState.getInt("imPermission")
    }

    /**
     * Loads the image as a bitmap through Glide, writes it as a JPEG named after the MD5 of the
     * URL (so the same URL always overwrites the same file), then broadcasts a media scan so the
     * gallery picks up the file.
     */
    private fun saveImage(imageUrl: String?) {
        if (TextUtils.isEmpty(imageUrl)) {
            attachedActivity?.showToast(R.string.single_chat_image_save_failed)
            return
        }
        Observable.create(ObservableOnSubscribe<String> { emitter ->
            val view = attachedActivity!!
            val requestBuilder: RequestBuilder<Bitmap> = Glide.with(view).asBitmap()
            requestBuilder.load(imageUrl)
            // submit().get() blocks until the bitmap is ready, which is why this runs inside an
            // Observable rather than directly on the caller's thread.
            val bitmap = requestBuilder.submit().get()
            val fileName = String.format("%s.jpg", HashUtil.md5String(imageUrl))
            val filePath = File(FileManager.getImageDir(), fileName).absolutePath
            // A failed write calls onError with an IOException, which shows the failure toast.
            if (BitmapUtils.saveBitmap(bitmap, filePath, 100)) {
                emitter.onNext(filePath)
            } else {
                emitter.onError(IOException())
            }

        }).compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                        attachedActivity?.showToast(R.string.single_chat_image_saving)
                    }

                    override fun onNext(t: String) {
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(t)))
                        attachedActivity?.sendBroadcast(intent)
                        attachedActivity?.showToast(R.string.single_chat_image_save_success)
                    }

                    override fun onError(throwable: Throwable) {
                        attachedActivity?.showToast(R.string.single_chat_image_save_failed)
                    }

                    override fun onComplete() {
                    }
                })
    }

    fun showTextMenu(text: String, message: ChatMessage, position: Int) {
        val view = attachedActivity ?: return
        AlertDialog.Builder(view)
                .setTitle("操作")
                .setItems(arrayOf("复制", "删除", "取消"), DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            attachedActivity?.copyToClipboard(text)
                        }

                        1 -> {
                            removeMessage(message, position)
                        }
                    }
                })
                .create()
                .show()
    }

    fun showImageMenu(url: String?, message: ChatMessage, position: Int) {
        val view = attachedActivity ?: return
        AlertDialog.Builder(view)
                .setTitle("操作")
                .setItems(arrayOf("保存图片", "删除", "取消"), DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            saveImage(url)
                        }

                        1 -> {
                            removeMessage(message, position)
                        }
                    }
                })
                .create()
                .show()
    }

    fun claimRedEnvelope(id: Int, position: Int) {
        // An id of 0 is rejected locally with a failure toast, without calling the server.
        if (id == 0) {
            attachedActivity?.showToastText("红包领取失败")
            return
        }
        ApiClient.apiService.receiveRedEnvelope(id)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onNext(value: JSONObject) {
                        // optInt returns 0 for missing fields, so a response without "money"
                        // updates the balance but sends no grab text.
                        val balance = value.optInt("balance")
                        val money = value.optInt("money")
                        sendRedEnvelopeResult(money, balance, position)
                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onComplete() {
                    }

                    override fun onPwError(error: PwError) {
                    }

                    override fun getDefaultMessage(): String {
                        return "红包领取失败"
                    }
                })
    }

    fun isNotFriend(): Boolean {
        return notFriend
    }

    fun getContactAvatar(): String {
        // Returns an empty string when no contact is loaded or it has no avatar.
        return contact?.avatar ?: ""
    }

    fun openUserProfile() {
        val launcher = UserProfileLauncher.fromActivity(chatActivity)
        val user = contact
        if (user != null) {
            launcher.withTuid(user.userId)
            launcher.withFrom("im")
            launcher.navigateFromActivity()
        }
    }

    fun startCall() {
        // With the microphone permission granted, opens the call screen with the contact's id and
        // remark (or name). Otherwise it requests permission with code 2307 and marks
        // permissionFrom as "call", so the permission result can continue the call.
        if (PermissionUtils.hasAllPermissions(attachedActivity, "android.permission.RECORD_AUDIO")) {
            val user = contact
            if (user != null) {
                val view = attachedActivity
                if (view != null) {
                    val bundle = Bundle()
                    bundle.putInt("remoteId", user.userId)
                    bundle.putString("remoteName", SettingsStore.getRemarkOrDefault(user.userId, user.name))
                    view.navigate("/call/CallDispatchActivity", bundle)
                }
            }
        } else {
            permissionFrom = "call"
            ActivityCompat.requestPermissions(attachedActivity!!, arrayOf("android.permission.RECORD_AUDIO"), 2307)
        }
    }

    override fun release() {
        super.release()
        // Resets the shared player so audio from this chat does not keep playing after the
        // presenter is released.
        audioPlayer.reset()
    }

    override fun onLoginError() {
        // A failed login takes the same path as a successful one: history is loaded and the unread
        // badge is refreshed.
        loadTimHistoryMessages()
        updateUnreadCount()
    }

    override fun onLoginSuccess() {
        loadTimHistoryMessages()
        updateUnreadCount()
    }

    /**
     * Keeps only messages whose peer is the current contact and that are not deleted. If any were
     * kept, the last one is marked read; if none were kept, the batch belonged to other chats and
     * the unread badge is recomputed. Returns whether anything was kept.
     */
    override fun onNewMessages(messages: List<TIMMessage>): Boolean {
        var handled = false
        for (message in messages) {
            val peer = message.conversation.peer
            // contact?.userId.toString() gives "null" when no contact is loaded, so no peer
            // matches and every message is skipped.
            if (peer != contact?.userId.toString() || message.status() == TIMMessageStatus.HasDeleted) {
                continue
            }
            val chatMessage = ChatMessage(message)
            chatMessage.setHasTime(messageList.lastOrNull()?.timMessage)
            messageList.add(chatMessage)
            notifyMessageInserted()
            handled = true
        }
        if (handled) {
            conversation?.setReadMessage(messageList.lastOrNull()?.timMessage, object : TIMCallBack {
                override fun onError(code: Int, desc: String?) {
                }

                override fun onSuccess() {
                }
            })
        } else {
            updateUnreadCount()
        }
        return handled
    }

    fun onStickerSelected(sticker: BaseSticker) {
        // Emoji are only put into the input field; GIF and big stickers are sent at once as face
        // messages.
        if (sticker is EmojiSticker) {
            attachedActivity?.insertEmotion(sticker)
        } else if (sticker is GifSticker) {
            val index = sticker.index
            val text = attachedActivity?.getString(R.string.single_chat_push_gif) ?: ""
            sendFaceMessage(index, text, true)
        } else if (sticker is BigSticker) {
            sendFaceMessage(sticker.index, sticker.regular, false)
        }
    }

    /**
     * Marks the playing message as stopped (status 3), refreshes its row if it is still in the
     * list, stops the player and cancels pending voice downloads. Safe to call when nothing plays,
     * since each step is null-checked or tolerates that state.
     */
    fun stopPlayback() {
        playingMessage?.playStatus = 3
        val index = messageList.indexOf(playingMessage)
        if (index != -1) {
            messageAdapter?.notifyItemChanged(index)
        }
        audioPlayer.stop()
        playbackDisposables.clear()
        playingMessage = null
    }

    fun resetPlayback() {
        stopPlayback()
    }

    fun initUser() {
        // The contact must come in the intent as "contact"; a missing contact or userId 0 closes
        // the screen at once.
        contact = attachedActivity?.intent?.getParcelableExtra<PWUserModel>("contact")
        val user = contact
        if (user == null || user.userId == 0) {
            attachedActivity?.showToastText("获取联系人信息失败")
            attachedActivity?.finish()
            return
        }
        // Steps that need the contact run first. The adapter and conversation wait for the user's
        // own profile inside loadSelfUser, so messages cannot be drawn or sent before then.
        checkContact()

        loadUserProfile()

        // 设置头像/标题
        if (TextUtils.isEmpty(contact?.avatar)) {
            contact?.avatar = ""
        }
        // A stored remark takes priority over the contact's name for the title.
        title = SettingsStore.getRemark(contact?.userId ?: 0)
        if (TextUtils.isEmpty(title)) {
            title = contact?.name
        }
        attachedActivity?.setTitle(title)
        // 获取自己的信息
        loadSelfUser { model ->
            selfUid = model.userId
            selfName = model.name ?: ""
            // The adapter gets the shared messageList and the user's own avatar; openConversation
            // comes after setupRecyclerView, so the list exists before any messages arrive.
            messageAdapter = ChatMessageAdapter(attachedActivity!!, messageList, model.avatar, this)
            attachedActivity?.setupRecyclerView(messageAdapter)
            openConversation(TIMConversationType.C2C, contact?.userId.toString())
        }
        // 注册事件监听
        compositeDisposable.add(EventBus.getDefault().observe(CallHistoryNotify::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CallHistoryNotify> { sendCallHistory(it) }))

        compositeDisposable.add(EventBus.getDefault().observe(RelationshipEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RelationshipEvent> { onRelationshipChanged(it) }))

        compositeDisposable.add(EventBus.getDefault().observe(GreetingLikeCountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<GreetingLikeCountEvent> {
                    // A positive static greeting count adds one to the audio greeting count.
                    // Example: 3 audio and 5 static gives 4; 3 audio and 0 static gives 3.
                    greetCount = if (it.staticGreetCount > 0L) it.audioGreetCount + 1L else it.audioGreetCount
                    attachedActivity?.setUnreadCount(unreadCount + greetCount)
                }))
        // 初始化录音
        recorder = SegmentRecorder(recordFile) {
            if (it < 1) {
                attachedActivity?.showToastText("录音时间过短")
                recordSeconds = 0
                if (recordFile != null && recordFile!!.exists()) recordFile?.delete()
                return@SegmentRecorder
            }
            // The stored value is capped at 60, but the uncapped value is what goes to
            // sendSoundMessage as the duration.
            recordSeconds = if (it < 60) it else 60
            attachedActivity?.cancelAudioRecord()
            if (recording) {
                sendSoundMessage(recordFile?.absolutePath, it)
            }
        }
    }

    fun fetchConversation() {
        val user = contact ?: return
        // Stores the C2C conversation for the contact when TIM returns it; the failure callback
        // does nothing.
        TimManager.getC2cConversation(user.userId.toString(), selfUid, { conversation ->
            this.conversation = conversation
        }, { })
    }

    /**
     * Fetches the contact's profile from the server and copies relationship, avatar and name onto
     * the in-memory contact. An avatar change is published as a TimProfileUpdateEvent before the
     * contact is overwritten, so that comparison still sees the old avatar.
     */
    private fun loadUserProfile() {
        val user = contact ?: return
        ApiClient.apiService.fetchUserWithSource(user.userId, 2)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PWUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(value: PWUserModel) {
                        if (value.avatar != contact?.avatar) {
                            EventBus.getDefault().post(TimProfileUpdateEvent(value.userId, value.avatar))
                        }
                        contact?.relationship = value.relationship
                        contact?.avatar = value.avatar
                        contact?.name = value.name
                        // notFriend is true only when the relationship is neither a plain friend
                        // nor one of the three friend-block codes.
                        notFriend = !(isFriendBlocked() || isFriend())
                        attachedActivity?.setSignTime(TimeFormatter.formatLoginTime(value.loginTime))
                        attachedActivity?.updateSettingsVisibility()
                        messageAdapter?.notifyDataSetChanged()
                    }

                })
    }

    /**
     * True for any of the six friend or stranger block codes. With no contact the relationship
     * counts as 0, which is assumed to match none of them.
     */
    fun isBlocked(): Boolean {
        val relationship = contact?.relationship ?: 0
        return relationship == RelationType.TYPE_FRIEND_BLOCKED.code
                || relationship == RelationType.TYPE_FRIEND_BLOCK.code
                || relationship == RelationType.TYPE_FRIEND_BLOCK_INTER.code
                || relationship == RelationType.TYPE_STRANGE_BLOCK_INTER.code
                || relationship == RelationType.TYPE_STRANGE_BLOCKED.code
                || relationship == RelationType.TYPE_STRANGE_BLOCK.code
    }

    private fun isFriend(): Boolean {
        // With no contact loaded this returns true, so sendMessage does not store messages locally
        // as non-friend in that case.
        val relationship = contact?.relationship ?: return true
        return relationship == RelationType.TYPE_FRIEND.code
    }

    private fun isFriendBlocked(): Boolean {
        val relationship = contact?.relationship ?: 0
        return relationship == RelationType.TYPE_FRIEND_BLOCKED.code
                || relationship == RelationType.TYPE_FRIEND_BLOCK.code
                || relationship == RelationType.TYPE_FRIEND_BLOCK_INTER.code
    }

    /**
     * Only when the contact is not yet marked as a friend, the local contact store is asked, and a
     * positive answer upgrades the in-memory relationship. It never downgrades it.
     */
    fun checkContact() {
        val user = contact ?: return

        if (user.relationship != RelationType.TYPE_FRIEND.code) {
            compositeDisposable.add(ContactStore.isFriend(user.userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Boolean> { hasContact ->
                        if (hasContact) {
                            user.relationship = RelationType.TYPE_FRIEND.code
                        }
                    }))
        }

    }

    private fun onRelationshipChanged(event: RelationshipEvent) {
        // Events for another user pair are ignored; only a change between this user and the
        // current contact is applied.
        if (event.userId != selfUid || event.friendId != contact?.userId) {
            return
        }

        val relatiohship = event.relationship
        contact?.relationship = relatiohship

        // Plain friend and the three friend-block codes count as friend here, the same rule
        // loadUserProfile uses for notFriend.
        if (relatiohship == RelationType.TYPE_FRIEND.code
                || relatiohship == RelationType.TYPE_FRIEND_BLOCKED.code
                || relatiohship == RelationType.TYPE_FRIEND_BLOCK.code
                || relatiohship == RelationType.TYPE_FRIEND_BLOCK_INTER.code) {
            notFriend = false
            attachedActivity?.updateSettingsVisibility()
        } else {
            notFriend = true
            attachedActivity?.updateSettingsVisibility()
        }
    }

    /**
     * Both listeners are set again on each play because the player is a shared instance.
     * playingMessage is set before playback starts, so a completion or error can find the right
     * row to reset.
     */
    fun playSoundFile(filePath: String, message: ChatMessage, position: Int) {
        audioPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            playingMessage?.playStatus = 3
            val index = messageList.indexOf(playingMessage)
            if (index != -1) {
                messageAdapter?.notifyItemChanged(index)
            }
            playingMessage = null
        })

        audioPlayer.setOnErrorListener(MediaPlayer.OnErrorListener { p1, p2, p3 ->
            playingMessage?.playStatus = 3
            val index = messageList.indexOf(playingMessage)
            if (index != -1) {
                messageAdapter?.notifyItemChanged(index)
            }
            playingMessage = null
            // Returning false from OnErrorListener makes MediaPlayer call the completion listener
            // too, which repeats the same reset.
            false
        })
        playingMessage = message
        audioPlayer.playPath(filePath, false)
        message.playStatus = 1
        messageAdapter?.notifyItemChanged(position)
    }

    /**
     * Voice playback is refused while in a live room and while in a call. Tapping the playing
     * message stops it; tapping another one stops any current audio, then plays this clip from the
     * cached file, downloading it first through getSoundToFile when the file is missing or empty.
     */
    fun playSoundElem(elem: TIMSoundElem, message: ChatMessage, position: Int) {
        val channel = CallState.getCallBusiness()
        if (channel == ChannelScene.LIVE_OWNER || channel == ChannelScene.LIVE_GUEST) {
            attachedActivity?.showToast(R.string.audio_play_is_live)
            return
        }
        if (CallState.isInCall()) {
            attachedActivity?.showToast(R.string.audio_play_is_calling)
        } else {
            val localPath: String
            var fileName: String
            var file: File
            if (message.playStatus == 1) {
                stopPlayback()
            } else {
                if (audioPlayer.isPlaying) {
                    stopPlayback()
                }
                if (!elem.path.isNullOrEmpty()) {
                    localPath = elem.path
                    // The cache name is the last part of the element's path. Example: "/a/b/c.amr"
                    // becomes "c.amr" in the chat audio folder.
                    fileName = if (localPath.contains("/")) localPath.split("/").last() else ""
                    file = File(FileManager.getChatAudioDir(), fileName)
                } else {
                    // Without a local path, the message's unique id serves as the cache file name.
                    fileName = message.timMessage.msgUniqueId.toString()
                    file = File(FileManager.getChatAudioDir(), fileName)
                }
                if (!file.exists() || file.length() <= 0) {
                    elem.getSoundToFile(file.absolutePath, object : TIMCallBack {
                        override fun onSuccess() {
                            playSoundFile(file.absolutePath, message, position)
                        }

                        override fun onError(i: Int, s: String?) {
                            attachedActivity?.showToastText("播放失败")
                        }
                    })
                } else {
                    playSoundFile(file.absolutePath, message, position)
                }
            }
        }
    }

    /**
     * Same guards and toggle as playSoundElem, but for a URL: the cache file is named with the MD5
     * of the URL, and a missing or empty file is downloaded before playing.
     */
    fun playSound(url: String?, message: ChatMessage, position: Int) {
        val channel = CallState.getCallBusiness()
        if (channel == ChannelScene.LIVE_OWNER || channel == ChannelScene.LIVE_GUEST) {
            attachedActivity?.showToast(R.string.audio_play_is_live)
            return
        }
        if (CallState.isInCall()) {
            attachedActivity?.showToast(R.string.audio_play_is_calling)
        } else {
            val fileName: String
            var file: File
            if (message.playStatus == 1) {
                stopPlayback()
            } else {
                if (audioPlayer.isPlaying) {
                    stopPlayback()
                }
                if (url.isNullOrEmpty()) {
                    attachedActivity?.showToastText("播放失败")
                    return
                }
                fileName = HashUtil.md5String(url)
                file = File(FileManager.getChatAudioDir(), fileName)
                if (!file.exists() || file.length() <= 0) {
                    FileDownloader.downloadToFileAsync(url, file)
                            .subscribe(object : Observer<String> {
                                override fun onError(throwable: Throwable) {
                                    attachedActivity?.showToastText("播放失败")
                                }

                                override fun onNext(t: String) {
                                    playSoundFile(t, message, position)
                                }

                                override fun onSubscribe(d: Disposable) {
                                    // Playback downloads are tracked in playbackDisposables, apart from
                                    // compositeDisposable.
                                    playbackDisposables.add(d)
                                }

                                override fun onComplete() {
                                }
                            })
                } else {
                    playSoundFile(file.absolutePath, message, position)
                }
            }
        }
    }

    /**
     * Searches from the newest entry backwards, since a message that was just sent is usually near
     * the bottom, and refreshes only the first row whose unique id matches.
     */
    fun notifyMessageChanged(message: TIMMessage) {
        for (i in messageList.size - 1 downTo 0) {
            val timMessage = messageList[i].timMessage
            if (timMessage.msgUniqueId != message.msgUniqueId) {
                continue
            }
            messageAdapter?.notifyItemChanged(i)
            break
        }
    }

    private fun removeMessage(messgae: ChatMessage, position: Int) {
        // A stale position past the end of the list triggers a full refresh instead of removing
        // anything.
        if (position >= messageList.size) {
            messageAdapter?.notifyDataSetChanged()
            return
        }
        val timMessage = messgae.timMessage
        // remove() deletes the message in TIM before the row leaves the list.
        timMessage.remove()
        messageList.removeAt(position)
        messageAdapter?.notifyItemRemoved(position)
        // The rows after the removed one are rebound as well. Example: removing index 3 from 10
        // rows leaves 9 and rebinds 6 rows starting at 3.
        var count = messageList.size - position
        if (count < 0) {
            count = 0
        }
        messageAdapter?.notifyItemRangeChanged(position, count)
    }

    /**
     * Used by sendMessage's failure path to refresh the row after the error code has been written
     * into the message.
     */
    fun notifyMessageChangedById(message: TIMMessage) {
        for (i in messageList.size - 1 downTo 0) {
            val timMessage = messageList[i].timMessage
            if (timMessage.msgUniqueId != message.msgUniqueId) {
                continue
            }
            messageAdapter?.notifyItemChanged(i)
            break
        }
    }

    fun loadTimHistoryMessages() {
        Timber.d("tim initTimHistoryMessages")
        // Passing null as the last message asks for the newest 20. The reversed page is placed at
        // the front of the list, so messages inserted earlier stay after it.
        conversation?.getMessage(20, null, object : TIMValueCallBack<List<TIMMessage>?> {
            override fun onSuccess(value: List<TIMMessage>?) {
                Timber.i("tim getMessage onSuccess : ${value?.size}")
                if (value != null && !value.isEmpty()) {
                    updateLoadState(value.size, 20)
                    messageList.addAll(0, buildMessages(null, value.reversed()))
                    messageAdapter?.notifyDataSetChanged()
                    scrollToLatest()
                } else {
                    updateLoadState(0, 20)
                }
                handleLaunchAction()
            }

            override fun onError(code: Int, message: String?) {
                Timber.e("tim getMessage onError : $code, $message")
                updateLoadState(0, 20)
                handleLaunchAction()
            }

        })
    }

    fun loadMoreHistory() {
        // With an empty list there is no oldest message to page from, so history paging is
        // switched off for good.
        if (messageList.isEmpty()) {
            hasMoreHistory = false
            loadingHistory = false
            attachedActivity?.stopRefreshing()
            attachedActivity?.disableRefresh()
            return
        }
        // Pages backwards from the oldest message shown, messageList[0].
        if (hasMoreHistory && !loadingHistory) {
            loadingHistory = true
            loadOlderMessages(messageList[0].timMessage)
        }
    }

    fun loadOlderMessages(oldestMessage: TIMMessage?) {
        Timber.d("tim loadTimHistoryMessage oldestMessage : $oldestMessage")
        conversation?.getMessage(20, oldestMessage, object : TIMValueCallBack<List<TIMMessage>?> {
            override fun onSuccess(value: List<TIMMessage>?) {
                Timber.i("tim getMessage onSuccess : ${value?.size}")
                // A result that arrives while loadingHistory is false is dropped, for example
                // after loadMoreHistory has disabled paging.
                if (!loadingHistory) {
                    return
                }

                if (value == null || value.isEmpty()) {
                    updateLoadState(0, 20)
                    loadingHistory = false
                    return
                }

                updateLoadState(value.size, 20)
                loadingHistory = false
                // The old head is passed to buildMessages so its time header can be decided again
                // against the new message placed just before it.
                val senior = messageList[0]
                messageList.addAll(0, buildMessages(senior, value.reversed()))
                messageAdapter?.notifyDataSetChanged()
                attachedActivity?.stopRefreshing()
                // Scrolling to value.size keeps the old head in view after the new page is
                // inserted above it. Example: 20 loaded means the old head is now at index 20.
                attachedActivity?.scrollToPosition(value.size)
            }

            override fun onError(code: Int, message: String?) {
                Timber.e("tim getMessage onError : $code, $message")
                if (!loadingHistory) {
                    return
                }
                loadingHistory = false
            }

        })
    }

    // 返回数量不足一页时没有更多历史消息
    private fun updateLoadState(dataSize: Int, pageSize: Int) {
        // Example: a 20-message page leaves paging on; a 13-message page turns it off and disables
        // pull-to-refresh.
        hasMoreHistory = dataSize >= pageSize

        if (!hasMoreHistory) {
            attachedActivity?.disableRefresh()
        }
    }

    // 转换 TIM 消息，并根据前一条消息决定是否显示时间
    private fun buildMessages(message: ChatMessage?, list: List<TIMMessage>): List<ChatMessage> {
        val result = ArrayList<ChatMessage>()
        val size = list.size
        for (i in 0 until size) {
            // Deleted messages are left out of the result.
            if (list[i].status() != TIMMessageStatus.HasDeleted) {
                var previous: TIMMessage? = null
                // Each entry's time header is decided against the entry before it in this page;
                // the first entry is compared with nothing.
                if (i != 0) {
                    previous = list[i - 1]
                }
                // The given message is the one that will follow this page, so its header is
                // recalculated against the page's last entry.
                if (i == list.size - 1 && message != null) {
                    message.setHasTime(list[i])
                }
                val chatMessage = ChatMessage(list[i])
                chatMessage.setHasTime(previous)
                result.add(chatMessage)
            }
        }
        return result
    }

    fun showDeleteMenu(message: ChatMessage, position: Int) {
        val view = attachedActivity ?: return
        AlertDialog.Builder(view)
                .setTitle("操作")
                .setItems(arrayOf("删除", "取消"), DialogInterface.OnClickListener { dialog, which ->
                    val delete = which == 0
                    if (delete) {
                        removeMessage(message, position)
                    }
                })
                .create()
                .show()
    }

    fun resendMessage(message: ChatMessage) {
        // Sends the same ChatMessage again without adding a new row; the result updates the
        // existing row through the same callbacks.
        sendMessage(message)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_REDBAG) {
            // resultCode -1 is Activity.RESULT_OK; any other result from the red envelope screen
            // is ignored.
            if (resultCode != -1) {
                return
            }
            val envelope = data?.getParcelableExtra<RedEnvelope>("redEnvelope")
            if (envelope == null) {
                attachedActivity?.showToast(R.string.single_chat_redbag_error)
            } else {
                sendRedEnvelopeMessage(envelope)
            }
        } else if (requestCode == REQUEST_SETTING) {
            if (resultCode == -1) {
                // A "clearHistory" flag empties the list shown here only; nothing is removed from
                // TIM in this method.
                if (data?.getBooleanExtra("clearHistory", false) == true) {
                    messageList.clear()
                    messageAdapter?.notifyDataSetChanged()
                }
                // Action 101 rebuilds the title from the remark or name. 102 sets the
                // relationship, with TYPE_FRIEND_BLOCK as the default. 103 sets the relationship,
                // with TYPE_STRANGE as the default, and closes the chat.
                when (data?.getIntExtra("action", -1) ?: -1) {
                    101 -> {
                        val user = contact ?: return
                        val remark = SettingsStore.getRemark(user.userId)
                        title = if (TextUtils.isEmpty(remark)) contact?.name else remark
                        attachedActivity?.setTitle(title)
                    }

                    102 -> {
                        contact?.relationship = data!!.getIntExtra("relationship", RelationType.TYPE_FRIEND_BLOCK.code)
                    }

                    103 -> {
                        contact?.relationship = data!!.getIntExtra("relationship", RelationType.TYPE_STRANGE.code)
                        attachedActivity?.finish()
                    }
                }
            }
        } else if (requestCode == 9001) {
            if (resultCode != -1) {
                return
            }
            // Each selected album path is sent as a separate image message, in list order.
            val list = data?.getStringArrayListExtra("album_result")
            if (list != null && !list.isEmpty()) {
                for (i in 0 until list.size) {
                    sendImageMessage(list[i])
                }
            }
        }
    }

    /**
     * Blocked contacts are checked first, then non-friends. In either case the message is only
     * saved locally and a tip is added below it. Otherwise it is sent through TIM. On success its
     * row is refreshed by unique id; on failure the error code is written into the message's
     * customInt before the row is refreshed.
     */
    fun sendMessage(message: ChatMessage) {
        if (isBlocked()) {
            conversation?.saveMessage(message.timMessage, selfUid.toString(), true)
            val content = attachedActivity?.getString(R.string.single_chat_friendship_block)
            if (content != null) {
                insertLocalTip(content)
            }
            return
        }
        if (!isFriend()) {
            conversation?.saveMessage(message.timMessage, selfUid.toString(), true)
            val content = attachedActivity?.getString(R.string.single_chat_friendship_unfriend)
            if (content != null) {
                insertLocalTip(content)
            }
            return
        }
        conversation?.sendMessage(message.timMessage, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(timMessage: TIMMessage) {
                Timber.i("tim sendTimMessage onSuccess : ${timMessage.msgUniqueId}")
                notifyMessageChanged(timMessage)
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("tim sendTimMessage onError : $code, $desc")
                message.timMessage.setCustomInt(code)
                notifyMessageChangedById(message.timMessage)
            }
        })
    }


}
