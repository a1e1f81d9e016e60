/*
 * Builds custom IM messages as JSON objects tagged with a numeric msgType, and carries each one as
 * bytes in a TIMCustomElem through the Tencent IM SDK. Room invites are sent to a group
 * conversation and the same JSON is also posted locally as a GroupEvent. Call-duration messages
 * are sent to the one-to-one conversation of the callee. Voice messages are written into a
 * one-to-one conversation with saveMessage rather than sent. Separately, subscribeGreetEvents
 * routes each ImGreetCallLikeDialogEvent from the event bus, on the main thread, into a greeting
 * dialog shown on the event's activity.
 */
package im.chatmessage

import android.app.Activity
import app.base.BaseWebActivity
import app.event.EventBus
import app.im.tim.TimManager
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import me.zennerel.core.event.call.CallHistoryNotify
import me.zennerel.core.event.im.GroupEvent
import me.zennerel.core.event.im.ImGreetCallLikeDialogEvent
import me.zennerel.core.model.im.RedEnvelope
import me.zennerel.core.model.main.MainBundle
import me.zennerel.core.model.setting.Reason
import me.zennerel.im.fragment.ImGreetLikeDialogFragment
import org.json.JSONException
import org.json.JSONObject
import app.log.Logger
object ImCustomMessages {
    var dissReason = ArrayList<Reason>()
    var greetUnreadCount: Long = 0

    /**
     * The subscription goes into the caller's CompositeDisposable, so the caller decides how long
     * greet dialogs keep appearing. Events are switched to the main thread before the dialog
     * fragment is created and shown.
     */
    fun subscribeGreetEvents(cd: CompositeDisposable) {
        cd.add(EventBus.getDefault().observe(ImGreetCallLikeDialogEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(GreetEventSubscriber))
    }

    private fun showGreetDialog(
        activity: Activity,
        avatar: String?,
        greetingSource: String?,
        e: Function4<in String, in String, in Int, in String, Unit>?
    ) {
        val fragment = ImGreetLikeDialogFragment.newInstance(avatar, greetingSource)
        // The adapter replaces a null length or text with "" before calling e, so e never receives
        // null for those two arguments.
        if (e != null) {
            fragment.presenter.setOnSendCallGreetingListener { key, length, id, text -> e(key, length.orEmpty(), id, text.orEmpty()) }
        }
        // Only a BaseWebActivity can show the dialog. For any other activity the fragment is built
        // and then dropped.
        if (activity is BaseWebActivity) {
            activity.showDialog(fragment, "greet")
        }
    }

    /**
     * 房间邀请消息
     * */
    fun sendRoomInviteMessage(roomId: String, name: String?, icon: String?, senderId: Int, text: String?, pushType: Int, memberSize: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("msgType", 7)
        jsonObject.put("content", text)
        jsonObject.put("style", pushType)
        val roomJsonObject = JSONObject()
        roomJsonObject.put("name", name)
        roomJsonObject.put("icon", icon)
        jsonObject.put("room", roomJsonObject)
        // memberSize is written only for style 3. For example, pushType 3 with memberSize 12 adds
        // "memberSize":12, while pushType 1 leaves the key out.
        if (pushType == 3){
            jsonObject.put("memberSize", memberSize)
        }
        val customElem = TIMCustomElem()
        customElem.setData(jsonObject.toString().toByteArray())
        val message = TIMMessage()
        message.addElement(customElem)
        // Push data is attached before sending, with the sender id passed as text in the last
        // argument.
        TimManager.applyGreetingPush(message,name,text,MainBundle.PUSH_TYPE_CHATROOM, senderId.toString())
        // If no group conversation is returned, the send is skipped without any log, but the
        // GroupEvent below is still posted.
        val conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, roomId)
        conversation?.sendMessage(message, GroupTipSendCallback(text))
        // The local event is posted right after sendMessage is called, so it does not wait for the
        // send's result. It carries the same JSON string that was put in the custom element.
        val groupEvent = GroupEvent(107)
        groupEvent.messageType = 7
        groupEvent.messageBody = jsonObject.toString()
        EventBus.getDefault().post(groupEvent)
    }

    /**
     * 构造红包消息Json
     * */
    fun buildRedEnvelopeJson(model: RedEnvelope): JSONObject {
        /**
         * 约定消息格式
         *msgType: 5,
         * packet: {
         *  rpId: "",
         * icon: "",
         * content: ""
         * }
         */
        val jsonObject = JSONObject()
        // Produces {"packet":{"rpId":…,"icon":…,"content":…},"msgType":5}, with icon taken from
        // selectedIcon and content taken from desc.
        val packetJsonObject = JSONObject()
        packetJsonObject.put("rpId", model.rpId)
        packetJsonObject.put("icon", model.selectedIcon)
        packetJsonObject.put("content", model.desc)
        jsonObject.put("packet", packetJsonObject)
        jsonObject.put("msgType", 5)
        return jsonObject
    }
    /**
     * 构造链接消息Json
     * */
    fun buildLinkMessageJson(url: String?, title: String?, msg: String?, icon: String?): String {
        /**
         * 约定消息格式
         *{
        "msgType": 8,
        "url": "http://www.baidu.com",
        "title": "测试title",
        "icon": "...",
        "msg": "我是描述"
        }
         */
        val jsonObject = JSONObject()
        // JSONObject.put with a null value removes the key, so a null title, msg, icon or url is
        // simply absent from the result.
        jsonObject.put("title", title)
        jsonObject.put("msg", msg)
        jsonObject.put("icon", icon)
        jsonObject.put("url", url)
        jsonObject.put("msgType", 8)
        return jsonObject.toString()
    }

    /**
     * 构造带样式文本Json
     * */
    fun buildStyledTextJson(content: String, pushType: Int): String {
        val jsonObject = JSONObject()
        jsonObject.put("content", content)
        jsonObject.put("style", pushType)
        jsonObject.put("msgType", 7)
        return jsonObject.toString()
    }


    /**
     * 构造对方通话时长Json
     * */
    @Throws(JSONException::class)
    fun buildCallHistoryJson(callHistory: CallHistoryNotify): String {
        /**
         * 约定消息格式
         *{
        "msgType": 6
        "content": "通话时长 35:00",
        "finishType": 1...
        }
         */
        val jsonObject = JSONObject()
        // The content and finishType values are copied from the notify object unchanged.
        jsonObject.put("msgType", 6)
        jsonObject.put("content", callHistory.content)
        jsonObject.put("finishType", callHistory.finishType)
        return jsonObject.toString()
    }

    @Throws(JSONException::class)
    fun sendCallHistoryMessage(callHistory: CallHistoryNotify, name: String?, text: String?, pushType: Int){
        // The JSON is built before the callee check, so a JSONException here propagates even when
        // calleeId is 0.
        val messageText = buildCallHistoryJson(callHistory)
        // A calleeId of 0 is treated as having no target; the method logs the problem and sends
        // nothing.
        if (callHistory.calleeId == 0) {
            Logger.error("sendTimCallHistoryMessage error : uid is 0")
            return
        }
        val conversation = TIMManager.getInstance().getConversation(
            TIMConversationType.C2C, callHistory.calleeId.toString())
        if (null != conversation){
            val message = TIMMessage()
            val customElem = TIMCustomElem()
            customElem.setData(messageText.toByteArray())
            message.addElement(customElem)
            // Unlike the room invite, the last argument here is pushType turned into a string, not
            // a sender id.
            TimManager.applyGreetingPush(message,name,text,MainBundle.PUSH_TYPE_CHAT, pushType.toString())
            conversation.sendMessage(message, CallHistorySendCallback(messageText))
        }
    }

    /**
     * 构造语音消息
     * */
     fun sendVoiceMessage(uid: Int, senderId: Int, reply: String?, url: String?, duration: Int, cd: CompositeDisposable?) {
        // AudioMessageSaver is handed over as the action to run on the conversation for uid, with
        // an empty lambda as the final argument.
        TimManager.getC2cConversation(uid.toString(), senderId, AudioMessageSaver(reply, url, duration, senderId), {})
    }

    /**
     * 群提示消息发送回调
     * */
    class GroupTipSendCallback(private val text: String?) : TIMValueCallBack<TIMMessage> {
        /**
         * Logs the message text on success; nothing is retried or reported beyond the log.
         */
        override fun onSuccess(timMessage: TIMMessage) {
            Logger.info("send group tip message onSuccess : $text")
        }

        override fun onError(code: Int, s: String) {
            Logger.error("send group tip message onError : $code")
        }

    }


    /**
     * A stateless singleton that passes each event's activity, avatar, source and listener
     * straight to showGreetDialog.
     */
    private object GreetEventSubscriber : Consumer<ImGreetCallLikeDialogEvent> {
        override fun accept(event: ImGreetCallLikeDialogEvent) {
            showGreetDialog(
                event.activity,
                event.avatar,
                event.greetingSource,
                event.sendCallGreetingListener
            )
        }
    }

    /**
     * When invoked with a conversation, builds a msgType 903 JSON object with the reply text,
     * audio URL and duration. It then saves that message into the conversation under senderId,
     * passing true through to saveMessage.
     */
    private class AudioMessageSaver(private val content: String?, private val audioUrl: String?, private val audioDuration: Int, private val senderId: Int) : (TIMConversation) -> Unit {
        override fun invoke(timConversation: TIMConversation) {
            val jsonObject = JSONObject()
            jsonObject.put("msgType", 903)
            jsonObject.put("content", content)
            jsonObject.put("audioUrl", audioUrl)
            jsonObject.put("audioDuration", audioDuration)
            val message = TIMMessage()
            val customElem = TIMCustomElem()
            customElem.setData(jsonObject.toString().toByteArray())
            message.addElement(customElem)
            timConversation.saveMessage(message, senderId.toString(), true)
        }
    }

    /**
     * The content is kept only so it can be logged. Errors log both the code and the SDK's message
     * string.
     */
    class CallHistorySendCallback(private val content: String?) : TIMValueCallBack<TIMMessage> {
        override fun onSuccess(message: TIMMessage) {
            Logger.info("sendTimCallHistoryMessage onSuccess : $content")
        }
        override fun onError(code: Int, s: String) {
            Logger.error("sendTimCallHistoryMessage onError : $code, $s")
        }
    }
}
