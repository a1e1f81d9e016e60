package im.presenter

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.app.AlertDialog
import app.api.UrlConstants
import app.event.JsonRxTransformers
import app.im.R
import app.im.adapter.SystemMessageAdapter
import app.presenter.FeedbackPresenter
import app.util.FileManager
import app.util.HashUtil
import com.bumptech.glide.Glide
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMValueCallBack
import core.util.image.BitmapUtils
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.im.activity.SystemMessageActivity
import me.zennerel.im.model.SystemMessage
import timber.log.Timber
import java.io.File
import java.io.IOException

/**
 * System notices: the C2C conversation with the system account (extra "contact", peer "1"). It
 * reads the history newest page first, as ChatPresenter does, and offers copy, save and delete on
 * the rows.
 */
class SystemMessagePresenter(activity: SystemMessageActivity) : ConversationPresenter<SystemMessageActivity>(activity) {

    private val messageList = ArrayList<SystemMessage>()
    private var contact: PWUserModel? = null
    private var adapter: SystemMessageAdapter? = null
    private var hasMoreHistory = true
    private var loadingHistory = false

    fun initialize() {
        contact = view?.intent?.getParcelableExtra<PWUserModel>("contact")
        val user = contact
        if (user == null || user.userId == 0) {
            view?.finish()
            return
        }
        val activity = view ?: return
        adapter = SystemMessageAdapter(activity, messageList, this)
        activity.setupRecyclerView(adapter!!)
        // The self uid is needed for the TIM login, so the conversation opens once it is known.
        loadSelfUser { model ->
            selfUid = model.userId
            openConversation(TIMConversationType.C2C, user.userId.toString())
        }
    }

    override fun onLoginSuccess() {
        loadLatestMessages()
        updateUnreadBadge()
    }

    override fun onLoginError() {
        loadLatestMessages()
        updateUnreadBadge()
    }

    private fun loadLatestMessages() {
        conversation?.getMessage(20, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(messages: List<TIMMessage>?) {
                val list = messages ?: emptyList()
                updateLoadState(list.size)
                // TIM gives the newest first; the list shows the oldest first.
                messageList.addAll(0, convertMessages(null, list.reversed()))
                adapter?.notifyDataSetChanged()
                view?.scrollToPosition(messageList.size - 1)
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("tim getMessage onError : $code, $desc")
                updateLoadState(0)
            }
        })
    }

    /**
     * Pull to refresh: the page older than the first message shown.
     */
    fun checkLoadMore() {
        if (messageList.isEmpty()) {
            hasMoreHistory = false
            view?.stopRefreshing()
            view?.disableRefresh()
            return
        }
        if (!hasMoreHistory || loadingHistory) {
            view?.stopRefreshing()
            return
        }
        loadingHistory = true
        conversation?.getMessage(20, messageList[0].timMessage, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(messages: List<TIMMessage>?) {
                loadingHistory = false
                val list = messages ?: emptyList()
                updateLoadState(list.size)
                messageList.addAll(0, convertMessages(messageList[0], list.reversed()))
                adapter?.notifyDataSetChanged()
                view?.stopRefreshing()
                view?.scrollToPosition(list.size)
            }

            override fun onError(code: Int, desc: String?) {
                loadingHistory = false
                view?.stopRefreshing()
            }
        })
    }

    /**
     * A page shorter than 20 means there is no older history.
     */
    private fun updateLoadState(size: Int) {
        hasMoreHistory = size >= 20
        if (!hasMoreHistory) {
            view?.disableRefresh()
        }
    }

    /**
     * messages are oldest first; first is the old head of the list, whose time label is worked
     * out again against the newest message of the page.
     */
    private fun convertMessages(first: SystemMessage?, messages: List<TIMMessage>): List<SystemMessage> {
        val result = ArrayList<SystemMessage>()
        for (i in messages.indices) {
            if (messages[i].status() == TIMMessageStatus.HasDeleted) {
                continue
            }
            if (i == messages.size - 1 && first != null) {
                first.setHasTime(messages[i])
            }
            val message = SystemMessage(messages[i])
            message.setHasTime(if (i == 0) null else messages[i - 1])
            result.add(message)
        }
        return result
    }

    override fun onNewMessages(messages: List<TIMMessage>): Boolean {
        var handled = false
        for (message in messages) {
            if (message.conversation.peer != contact?.userId.toString() || message.status() == TIMMessageStatus.HasDeleted) {
                continue
            }
            val systemMessage = SystemMessage(message)
            systemMessage.setHasTime(messageList.lastOrNull()?.timMessage)
            messageList.add(systemMessage)
            adapter?.notifyItemInserted(messageList.size - 1)
            view?.scrollToPosition(messageList.size - 1)
            handled = true
        }
        if (handled) {
            conversation?.setReadMessage(messageList.lastOrNull()?.timMessage, NoopCallBack())
        } else {
            updateUnreadBadge()
        }
        return handled
    }

    /**
     * The badge counts the unread messages of the other conversations, skipping the same peers
     * as the chat screens.
     */
    private fun updateUnreadBadge() {
        var unread = 0L
        for (c in TIMManager.getInstance().conversationList) {
            if (c.type == TIMConversationType.Invalid || c.type == TIMConversationType.System
                    || c.peer == contact?.userId.toString() || c.peer == "2"
                    || c.peer.startsWith("live", true) || c.peer.endsWith("lk", true)) {
                continue
            }
            unread += c.unreadMessageNum
        }
        view?.updateUnreadBadge(unread)
    }

    fun openHelpPage() {
        val intent = Intent(view, WebViewActivity::class.java)
        intent.putExtra("url", UrlConstants.helpUrl)
        view?.startActivity(intent)
    }

    fun openWebPage(url: String?) {
        val intent = Intent(view, WebViewActivity::class.java)
        intent.putExtra("url", url)
        view?.startActivity(intent)
    }

    fun openImagePager(url: String?, current: String?) {
        val urls = ArrayList<String>()
        urls.add(url ?: "")
        val intent = Intent(view, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", urls)
        intent.putExtra("position", Math.max(urls.indexOf(current), 0))
        intent.putExtra("showIndicator", false)
        view?.startActivity(intent)
    }

    /**
     * Feedback needs the camera (for screenshots); without it the permission is asked for under
     * 2310 and the page opens once it is granted.
     */
    fun openFeedback() {
        view?.let { FeedbackPresenter(it).openFeedback() }
    }

    override fun onPermissionResult(requestCode: Int) {
        if (requestCode == 2310) {
            openFeedback()
        }
    }

    fun showMessageMenu(text: String, message: SystemMessage, position: Int) {
        val activity = view ?: return
        AlertDialog.Builder(activity)
                .setTitle("操作")
                .setItems(arrayOf("复制", "删除", "取消"), DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        0 -> view?.copyToClipboard(text)
                        1 -> removeMessage(message, position)
                    }
                })
                .create()
                .show()
    }

    fun showImageMenu(url: String?, message: SystemMessage, position: Int) {
        val activity = view ?: return
        AlertDialog.Builder(activity)
                .setTitle("操作")
                .setItems(arrayOf("保存图片", "删除", "取消"), DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        0 -> saveImage(url)
                        1 -> removeMessage(message, position)
                    }
                })
                .create()
                .show()
    }

    private fun removeMessage(message: SystemMessage, position: Int) {
        if (position >= messageList.size) {
            adapter?.notifyDataSetChanged()
            return
        }
        message.remove()
        messageList.removeAt(position)
        adapter?.notifyItemRemoved(position)
        adapter?.notifyItemRangeChanged(position, Math.max(messageList.size - position, 0))
    }

    /**
     * Saves the image into the image dir under the MD5 of its URL and tells the media scanner.
     */
    private fun saveImage(url: String?) {
        val activity = view ?: return
        if (url.isNullOrEmpty()) {
            activity.showToast(R.string.single_chat_image_save_failed)
            return
        }
        addDisposable(Observable.create(ObservableOnSubscribe<String> { emitter ->
            val bitmap: Bitmap = Glide.with(activity).asBitmap().load(url).submit().get()
            val path = File(FileManager.getImageDir(), String.format("%s.jpg", HashUtil.md5String(url))).absolutePath
            if (BitmapUtils.saveBitmap(bitmap, path, 100)) {
                emitter.onNext(path)
            } else {
                emitter.onError(IOException())
            }
        }).compose(JsonRxTransformers.ioToMain()).subscribe(Consumer<String> { path ->
            view?.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(path))))
            view?.showToast(R.string.single_chat_image_save_success)
        }, Consumer<Throwable> {
            view?.showToast(R.string.single_chat_image_save_failed)
        }))
    }
}
