/*
 * Opens an IM chat for the hosting web activity and keeps this presenter subscribed to incoming
 * messages while it lives. openConversation rejects an empty id, logs in first when the SDK has no
 * logged-in user, then fetches the conversation, marks it read, runs a login hook and registers
 * the listener. Both login outcomes and the already-logged-in path follow that same sequence and
 * differ only in which hook runs. release undoes the registration.
 */
package im.presenter

import android.text.TextUtils
import app.base.BasePresenter
import app.base.BaseWebActivity
import app.im.tim.TimManager
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessageListener
import timber.log.Timber

/**
 * Subclasses supply the two login hooks and the message callbacks of TIMMessageListener, which
 * this class leaves unimplemented.
 */
abstract class ConversationPresenter<T : BaseWebActivity>(view: T) : BasePresenter<T>(view), TIMMessageListener {

    var conversation: TIMConversation? = null
    var selfUid: Int = 0
    var unreadCount: Long = 0
    var greetCount: Long = 0

    fun registerListener() {
        val timManager = TIMManager.getInstance()
        timManager.addMessageListener(this)
    }

    fun markConversationRead() {
        // Does nothing while conversation is null; the outcome is discarded through NoopCallBack.
        conversation?.setReadMessage(null, NoopCallBack())
    }

    fun unregisterListener() {
        val timManager = TIMManager.getInstance()
        timManager.removeMessageListener(this)
    }

    /**
     * Detaches the view before removing the listener; subclasses overriding this should keep
     * calling it so the SDK stops delivering messages here.
     */
    open fun release() {
        detach()
        unregisterListener()
    }

    abstract fun onLoginError()
    abstract fun onLoginSuccess()

    fun openConversation(conversationType: TIMConversationType, conversationId: String?) {
        // A null or empty id closes the activity before any SDK call is made.
        if (TextUtils.isEmpty(conversationId)) {
            getView()?.showToastText("无效会话")
            getView()?.finish()
            return
        }
        val timManager = TIMManager.getInstance()
        // orEmpty turns a null login user into "", so both null and empty mean not logged in.
        if (TextUtils.isEmpty(timManager.loginUser.orEmpty())) {
            Timber.d("tim is not logon, do logon now")
            // selfUid is passed to the login call, so it must be assigned before
            // openConversation is called.
            TimManager.loginTim(selfUid, back = object : TIMCallBack {
                // A failed login still opens the conversation; only onLoginError is run instead of
                // onLoginSuccess.
                override fun onError(code: Int, msg: String?) {
                    Timber.e("tim login onError : " + code)
                    conversation = TIMManager.getInstance().getConversation(conversationType, conversationId)
                    markConversationRead()
                    onLoginError()
                    // Registered last, so incoming messages arrive only after conversation is
                    // assigned and the hook has run.
                    registerListener()
                }

                override fun onSuccess() {
                    Timber.d("tim login onSuccess")
                    conversation = TIMManager.getInstance().getConversation(conversationType, conversationId)
                    markConversationRead()
                    onLoginSuccess()
                    registerListener()
                }
            })
        } else {
            Timber.d("tim is been logon, chat begin")
            // When already logged in, the same steps run at once on the calling thread instead of
            // in a callback.
            conversation = TIMManager.getInstance().getConversation(conversationType, conversationId)
            markConversationRead()
            onLoginSuccess()
            registerListener()
        }
    }

    /**
     * Callback that ignores both success and error.
     */
    class NoopCallBack : TIMCallBack {
        override fun onSuccess() {}

        override fun onError(code: Int, desc: String?) {}
    }
}
