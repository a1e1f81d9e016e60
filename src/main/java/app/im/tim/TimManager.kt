/*
 * Wraps the IM SDK for the app: it sets up the SDK and its listeners, logs in, sends one-to-one
 * text messages that carry offline push settings, quits or deletes conversations, and turns
 * incoming messages into system notifications while the app is in the background. Login runs
 * through loginTim, which checks that the app user is active and that the SDK has no logged-in
 * user. It then uses a per-user token cached in prefs, or fetches one from the API, and hands
 * LoginCallBack to the SDK through loginWithToken. LoginCallBack either finishes setup and posts
 * TimLogonEvent, or clears the token and retries, bounded by the shared loginRetryCount.
 * getC2cConversation logs in on demand before giving a conversation to its caller. init2 registers
 * the user config and message listener that login and notifications rely on.
 */
package app.im.tim

import android.support.v4.app.NotificationCompat
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.ContextCompat
import app.api.ApiClient
import app.core.AppConfig
import app.core.AppState
import app.im.R.color as ColorRes
import app.core.DrawableIds
import app.core.StringIds
import app.cache.user.UserDao
import app.event.EventBus
import app.event.JsonRxTransformers
import app.net.observer.impl.PwErrorObserver
import app.push.PushTokenManager
import app.util.FileManager
import app.util.NotificationUtils
import app.util.PrefsUtils
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConnListener
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupReceiveMessageOpt
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMMessageOfflinePushSettings
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMOfflinePushSettings
import com.tencent.imsdk.TIMSdkConfig
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserConfig
import com.tencent.imsdk.TIMUserStatusListener
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.session.SessionWrapper
import io.reactivex.disposables.Disposable
import me.zennerel.core.event.im.TimLogonEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.main.MainBundle
import timber.log.Timber
import org.json.JSONObject

/**
 * A singleton whose only mutable state is loginRetryCount, so every login flow in the process
 * shares one retry budget.
 */
object TimManager {

    // TIM SDKAppID 占位值
    private const val TIM_APP_ID_DEBUG = 0
    private const val TIM_APP_ID = 0

    /**
     * The same channel id is used both to create the channel on Android O and later and to build
     * each notification, so the two must stay equal.
     */
    private const val PUSH_CHANNEL = "lark_channel"

    /**
     * The SDK itself is initialised only in the main process, but the user config and the message
     * listener are set on every call, whichever process makes it.
     */
    fun init2() {
        // 只有主进程才要初始化IMSDK
        if (SessionWrapper.isMainProcess(AppState.application)) {
            // The debug flag in AppConfig picks which of the two app id constants goes to the SDK
            // config.
            val timSdkConfig = TIMSdkConfig(if (AppConfig.debugEnabled) TIM_APP_ID_DEBUG else TIM_APP_ID)
            timSdkConfig.enableLogPrint(true).setLogLevel(6).setLogPath(FileManager.getTimLogDir().absolutePath)
            TIMManager.getInstance().init(AppState.application, timSdkConfig)
        }
        // Both listeners only log, so a forced offline or an expired signature does not trigger a
        // new login here.
        val userConfig = TIMUserConfig().setUserStatusListener(UserStatusListener()).setConnectionListener(ConnectionListener())
        userConfig.disableAutoReport(true)
        TIMManager.getInstance().setUserConfig(userConfig)
        TIMManager.getInstance().addMessageListener(NewMessageListener)

        val TAGS = ArrayList<String>()
        TAGS.add("Tag_Profile_Custom_State")
    }

    /**
     * 进行tim登录操作
     */
    fun loginTim(uid: Int, clean: Boolean = true, back: TIMCallBack? = null) {
        // 清空重试次数
        if (clean) {
            // clean is false only when LoginCallBack retries, so the counter keeps growing across
            // one chain of retries and is reset only by an outside call.
            loginRetryCount = 0
        }

        // 先检查用户是否已经登录
        if (!UserDao.isUserActive()) {
            // The callback is not invoked on this path, so a caller waiting on back hears nothing
            // when the app user is inactive.
            Timber.d("tim login : pwuser is not login")
            return
        }
        // 判断TIM是否已经登录了
        val user = TIMManager.getInstance().loginUser
        if (!user.isNullOrEmpty()) {
            Timber.d("tim login : tim has been logon")
            // The SDK already has a user, so only the event is posted and back is not called.
            EventBus.getDefault().post(TimLogonEvent())
            return
        }
        // 先去获取token
        val token = PrefsUtils.getUserString(AppState.application, uid, "tim_token", "")
        // The token is cached per uid under "tim_token", and an empty value, which is also the
        // default, means it must be fetched.
        if (token.isNotEmpty()) {
            loginWithToken(uid, token, back)
        } else {
            ApiClient.apiService.timToken()
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        // optString returns an empty string when "sig" is missing, so a missing
                        // key and an empty value both end here with code -1.
                        val token = jsonObject.optString("sig")
                        if (token.isNullOrEmpty()) {
                            back?.onError(-1, "empty tim token")
                            return
                        }
                        // The token is cached before login so later calls skip the API, and
                        // LoginCallBack clears it again when the SDK rejects it.
                        PrefsUtils.putUserString(AppState.application, uid, "tim_token", token)
                        loginWithToken(uid, token, back)
                    }

                    // The code from PwError is passed on as it is, with a fixed description.
                    override fun onPwError(error: PwError) {
                        back?.onError(error.code, "fetch token fail")
                    }
                })
        }
    }

    /**
     * The SDK identifier is the decimal uid, for example 42 becomes "42". LoginCallBack also calls
     * this directly to retry, which bypasses the checks in loginTim.
     */
    private fun loginWithToken(uid: Int, token: String, back: TIMCallBack?) {
        val accid = "$uid"
        val cb = LoginCallBack(uid, back, token)
        TIMManager.getInstance().login(accid, token, cb)
    }

    /**
     * 处理app offline
     */
    fun applyGreetingPush(message: TIMMessage, userName: String?, desc: String?, pushType: Int, recvId: String?) {
        // descr is the text that msgNotify later shows, and a null or empty descr means no local
        // notification is shown.
        val tim = TIMMessageOfflinePushSettings()
        tim.setEnabled(true)
        tim.descr = desc

        // The ext payload has the form {"pushType":N,"pushMsg":{"receiver":"42"}}. org.json drops
        // a key that is put with a null value, so a null recvId leaves "pushMsg" empty.
        val extJson = JSONObject()
        extJson.put("pushType", pushType)
        val extObj = JSONObject()
        extObj.put("receiver", recvId)
        extJson.put("pushMsg", extObj)
        // toByteArray encodes in UTF-8, which matches the UTF-8 decode that msgNotify applies to
        // ext before handing it to MainBundle.
        tim.setExt(extJson.toString().toByteArray())

        val androidSettings = TIMMessageOfflinePushSettings.AndroidSettings()
        // msgNotify uses this title for the notification and falls back to the app name when it is
        // null or empty.
        androidSettings.title = userName
        androidSettings.notifyMode = TIMMessageOfflinePushSettings.NotifyMode.Normal
        tim.androidSettings = androidSettings

        val iosSettings = TIMMessageOfflinePushSettings.IOSSettings()
        iosSettings.isBadgeEnabled = true
        tim.setIosSettings(iosSettings)
        message.setOfflinePushSettings(tim)
    }

    /**
     * 处理禁用离线消息推送
     */
    fun disableOfflinePush(message: TIMMessage) {
        val tim = TIMMessageOfflinePushSettings()
        // These disabled settings replace any others on the message, so no offline push is sent
        // for it.
        tim.isEnabled = false
        message.setOfflinePushSettings(tim)
    }

    /**
     * 发送拒绝电话的消息通知
     */
    fun sendRejectCallMessage(message: String?, recvId: Int, fromName: String?) {
        // 对方的用户ID不能为0
        if (recvId == 0 || message == null) {
            // The same log line covers a null message as well as a zero uid.
            Timber.e("sendRejectCallMessage error : uid is 0")
            return
        }
        // No login check is made here, and nothing is sent when the SDK returns no conversation.
        val conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, recvId.toString())
        if (conversation != null) {
            val msg = TIMMessage()
            val elem = TIMTextElem()
            elem.text = message
            msg.addElement(elem)

            // The push settings match applyGreetingPush except that no ext payload is set.
            val tim = TIMMessageOfflinePushSettings()
            tim.setEnabled(true)
            tim.setDescr(message)

            val androidSettings = TIMMessageOfflinePushSettings.AndroidSettings()
            androidSettings.title = fromName
            androidSettings.notifyMode = TIMMessageOfflinePushSettings.NotifyMode.Normal
            tim.androidSettings = androidSettings

            val iosSettings = TIMMessageOfflinePushSettings.IOSSettings()
            iosSettings.isBadgeEnabled = true
            tim.setIosSettings(iosSettings)
            msg.offlinePushSettings = tim
            conversation.sendMessage(msg, RejectCallSendCallBack())
        }
    }

    fun sendGreetingHistory(receiverId: Int, userId: Int, userName: String?) {
        if (receiverId == 0) {
            Timber.e("sendGreetingHistory error : uid is 0")
            return
        }
        // The ext "receiver" field carries userId, not receiverId, because GreetingSender stores
        // userId as receiverUid. Any error from getting the conversation is discarded.
        getC2cConversation("" + receiverId, userId, GreetingSender(userName, userId), IgnoreErrorHandler)
    }

    /**
     * When a user is logged in, onSuccess runs at once with the conversation. Otherwise the
     * conversation arrives through ConversationCallBack after login, and neither callback runs if
     * loginTim returns early.
     */
    fun getC2cConversation(otherUid: String, uid: Int, onSuccess: (TIMConversation) -> Unit, onError: (String?) -> Unit) {
        val loginUser = TIMManager.getInstance().loginUser
        if (loginUser.isNullOrEmpty()) {
            TimManager.loginTim(uid, back = ConversationCallBack(onSuccess, otherUid, onError))
        } else {
            val conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, otherUid)
            onSuccess(conversation)
        }
    }

    /**
     * 删除会话及本地消息
     */
    fun deleteConversation(peer: String?, isGroup: Boolean) {
        // A null or empty peer is ignored, since the SDK call needs a peer id.
        if (peer.isNullOrEmpty()) {
            return
        }
        if (isGroup) {
            TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.Group, peer)
        } else {
            TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, peer)
        }
    }

    fun quitLiveGroups() {
        // 退出所有live和lk相关的会话
        val conversations = TIMManager.getInstance().conversationList
        // The match ignores case on the prefix "live" or the suffix "lk", so "LIVE_12" and "talk"
        // both match. Each conversation is deleted right after quitGroup is issued, without
        // waiting for its callback.
        conversations.forEach { c ->
            if (c.peer.startsWith("live", true) || c.peer.endsWith("lk", true)) {
                TIMGroupManager.getInstance().quitGroup(c.peer, QuitGroupCallBack())
                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.Group, c.peer)
            }
        }

        // 退出当前订阅的直播
        val roomId = PrefsUtils.getString2(AppState.application, "liveBroadcastRoomId", "")
        // The room id comes from shared prefs, and an empty string means no live room is
        // subscribed.
        if (roomId.isNotEmpty()) {
            TIMGroupManager.getInstance().quitGroup(roomId, object : TIMCallBack {
                override fun onSuccess() {
                    Timber.i("quit group onSuccess : %s", roomId)
                }

                override fun onError(code: Int, s: String) {
                    Timber.e("quit group %s onError : %d", roomId, code)
                }
            })
            TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.Group, roomId)
        }
    }

    /**
     * s is the SDK's error description, and it is logged in the slot where the other quit log puts
     * the group id.
     */
    class QuitGroupCallBack : TIMCallBack {
        override fun onSuccess() {
            Timber.i("quit group onSuccess")
        }

        override fun onError(code: Int, s: String) {
            Timber.e("quit group %s onError : %d", s, code)
        }
    }

    /**
     * Turns a login TIMCallBack into the lambda pair from getC2cConversation. The conversation is
     * looked up only after login succeeds, and on failure only the description is passed on.
     */
    class ConversationCallBack(val onSuccess: (TIMConversation) -> Unit, val otherUid: String, val onError: (String?) -> Unit) : TIMCallBack {
        override fun onSuccess() {
            val conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, otherUid)
            onSuccess.invoke(conversation)
        }

        override fun onError(code: Int, desc: String?) {
            onError.invoke(desc)
        }
    }

    private class UserStatusListener : TIMUserStatusListener {
        override fun onForceOffline() {
            Timber.i("tim onForceOffline")
        }

        override fun onUserSigExpired() {
            Timber.i("tim onUserSigExpired")
        }
    }

    private class ConnectionListener : TIMConnListener {
        override fun onConnected() {
            Timber.i("tim connected")
        }

        override fun onDisconnected(code: Int, desc: String?) {
            Timber.i("tim disconnected code = %d desc = %s", code, desc)
        }

        override fun onWifiNeedAuth(name: String?) {
            Timber.i("tim onWifiNeedAuth %s", name)
        }
    }

    private object NewMessageListener : TIMMessageListener {
        /**
         * Returns false in every case. Notifications are built only while the app is in the
         * background.
         */
        override fun onNewMessages(msgs: MutableList<TIMMessage>?): Boolean {
            // 前台时不显示系统通知
            if (AppState.isForeground) {
                return false
            }
            AppState.application.msgNotify(msgs!!)
            return false
        }
    }

    /**
     * 显示系统通知
     */
    private fun Context.msgNotify(msgs: List<TIMMessage>) {
        // Assumes the batch is non-empty and notifies only for its last message.
        val message = msgs[msgs.size - 1]
        if (message.status() == TIMMessageStatus.HasDeleted || message.status() == TIMMessageStatus.Invalid) {
            return
        }
        val conversation = message.conversation
        if (conversation != null) {
            // Group messages notify only when the receive option is ReceiveAndNotify. One-to-one
            // messages have no such filter.
            if (conversation.type == TIMConversationType.Group && message.recvFlag != TIMGroupReceiveMessageOpt.ReceiveAndNotify) {
                return
            }
            val pushSettings = message.offlinePushSettings
            // Messages with no push settings or an empty descr, such as those passed through
            // disableOfflinePush, produce no notification.
            if (pushSettings != null) {
                var desc = pushSettings.descr
                if (desc.isNullOrEmpty()) {
                    return
                }
                val num = conversation.getUnreadMessageNum()
                // With 3 unread, the string notify_counts formatted with 3 is placed in front of
                // desc. A single unread message shows desc alone.
                if (num > 1) {
                    desc = this@msgNotify.getString(StringIds.notify_counts, num) + desc
                }
                var title = pushSettings.androidSettings?.title
                if (title.isNullOrEmpty()) {
                    title = this.getString(StringIds.app_name)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationUtils.createNotificationChannel(this@msgNotify, PUSH_CHANNEL)
                }
                val builder = NotificationCompat.Builder(this@msgNotify, PUSH_CHANNEL)
                    .setSmallIcon(DrawableIds.notification_logo)
                    .setColor(ContextCompat.getColor(this@msgNotify, ColorRes.notification_icon))
                    .setDefaults(6)
                    .setContentTitle(title)
                    .setTicker(desc)
                    .setContentText(desc)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(false)
                // MainBundle carries the peer and the decoded ext string to the activity that
                // handles the package-prefixed action.
                val mb = MainBundle()
                mb.userId = conversation.peer
                mb.extra = String(pushSettings.ext, Charsets.UTF_8)
                val intent = Intent().apply {
                    action = packageName + ".MainDispatchActivity.action"
                    putExtra("mb", mb)
                }
                // The request code is the peer's hashCode, and Intent equality ignores extras. With
                // FLAG_UPDATE_CURRENT the newest mb therefore replaces only the extras of the same
                // conversation's pending notification.
                builder.setContentIntent(PendingIntent.getActivity(this@msgNotify, conversation.peer.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
                val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // The notification id is the peer's hashCode, for example "42" gives 52*31+50 =
                // 1662, so a new message replaces that conversation's notification instead of
                // adding another.
                mNotificationManager?.notify(message.conversation.peer.hashCode(), builder.build())
            }
        }
    }

    /**
     * Used as getC2cConversation's onError when failures are meant to be dropped. It receives the
     * description and does nothing with it.
     */
    private object IgnoreErrorHandler : (String?) -> Unit {
        override fun invoke(desc: String?) {
            ignoreError(desc)
        }

        private fun ignoreError(desc: String?) {

        }
    }

    /**
     * Sends a fixed greeting with push settings from applyGreetingPush. receiverUid becomes the
     * "receiver" field in ext.
     */
    private class GreetingSender(val name: String?, val receiverUid: Int) : (TIMConversation) -> Unit {
        override fun invoke(conversation: TIMConversation) {
            sendGreeting(conversation)
        }

        private fun sendGreeting(conversation: TIMConversation) {
            val sendMsg = "Hi，很高兴认识你！"
            val msg = TIMMessage()
            val elem = TIMTextElem()
            elem.text = sendMsg
            msg.addElement(elem)
            // String concatenation in Kotlin turns a null name into "null", so desc then reads
            // "null : " followed by the greeting.
            val desc = name + " : " + sendMsg
            applyGreetingPush(msg, name, desc, MainBundle.PUSH_TYPE_CHAT, "" + receiverUid)
            conversation.sendMessage(msg, GreetingSendCallBack())
        }
    }

    private class GreetingSendCallBack : TIMValueCallBack<TIMMessage> {
        override fun onSuccess(message: TIMMessage) {
            Timber.i("tim sendTimMessage onSuccess : " + message.msgId)
        }

        override fun onError(code: Int, desc: String?) {
            Timber.w("tim sendTimMessage onError : $code, ${desc}")
        }
    }

    private class LoginCallBack(val uid: Int, val back: TIMCallBack?, val token: String) : TIMCallBack {
        /**
         * Once login succeeds, account-wide offline push is enabled and the stored push token is
         * restored. TimLogonEvent is posted before back is told.
         */
        override fun onSuccess() {
            Timber.i("tim loginTim onSuccess")
            val offline = TIMOfflinePushSettings()
            offline.isEnabled = true
            //指定接收IM离线消息时的铃声资源文件名字
            offline.c2cMsgRemindSound = null
            //指定接群IM离线消息时的铃声资源文件名字
            offline.groupMsgRemindSound = null
            TIMManager.getInstance().setOfflinePushSettings(offline)
            PushTokenManager.instance.restorePushToken()
            EventBus.getDefault().post(TimLogonEvent())
            back?.onSuccess()
        }

        override fun onError(code: Int, s: String) {
            Timber.e("tim loginTim fail: errorCode = $code")
            when (code) {
                // For these codes the cached token is cleared and loginTim runs again with clean
                // false, so the empty cache makes it fetch a new token. After three retries,
                // counted together with the 6208 branch, back is never called.
                6206, 70001, 70052 -> {
                    // 先清掉token
                    PrefsUtils.putUserString(AppState.application, uid, "tim_token", "")
                    if (loginRetryCount < 3) {
                        loginRetryCount++
                        TimManager.loginTim(uid, false, back)
                    }
                }
                // This retries with the same token straight away while loginRetryCount is below 3.
                // It skips the user and logged-in checks.
                6208 -> {
                    if (loginRetryCount < 3) {
                        loginRetryCount++
                        TimManager.loginWithToken(uid, token, back)
                    }
                }
                // These codes neither retry nor call back.
                6015 -> {

                }
                7501, 7502 -> {

                }
                else -> {
                    // 尝试初始化storage
                    TIMManager.getInstance().initStorage("$uid", StorageInitCallBack())
                    // The storage init runs with the uid as identifier, and back gets the error
                    // whatever the storage result is. StorageInitCallBack still posts
                    // TimLogonEvent if storage starts.
                    back?.onError(code, s)
                }
            }
        }
    }

    /**
     * Success posts the same TimLogonEvent as a successful login, even though this runs only after
     * a failed one.
     */
    private class StorageInitCallBack : TIMCallBack {
        override fun onSuccess() {
            Timber.i("timcloud tim init storage success")
            EventBus.getDefault().post(TimLogonEvent())
        }

        override fun onError(code: Int, s: String) {
            Timber.e("timcloud tim init storage onError: %d, %s", code, s)
        }
    }

    private class RejectCallSendCallBack : TIMValueCallBack<TIMMessage> {
        override fun onSuccess(message: TIMMessage) {
            Timber.i("sendRejectCallMessage onSuccess")
        }

        override fun onError(code: Int, s: String) {
            Timber.e("sendRejectCallMessage onError : $code, ${s}")
        }
    }

    /**
     * The budget is shared by both retry branches and returns to 0 only through loginTim with
     * clean true.
     */
    private var loginRetryCount: Int = 0
}
