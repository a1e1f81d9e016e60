package app.moments.ui

import android.content.Intent
import app.moments.comment.MomentDeliveryAdapter
import com.google.gson.Gson
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.core.model.moments.MomentMessage
import me.zennerel.moments.activity.MomentsDeliveryActivity
import me.zennerel.moments.activity.MomentsDetailActivity
import timber.log.Timber

/**
 * The moments message box: likes, comments and replies on the user's moments, delivered as
 * custom IM messages in the C2C conversation with the moments account (peer "4"). TIM gives the
 * history newest first, which is the order shown. With unread messages only those are shown,
 * followed by a "load all" row; otherwise pages of 20 load as the list scrolls.
 */
class MomentsDeliveryPresenter(private val activity: MomentsDeliveryActivity) : MomentsPresenter(activity), TIMMessageListener {

    private val messages = ArrayList<MomentMessage>()
    private val adapter = MomentDeliveryAdapter(activity, messages, this)
    private val gson = Gson()
    private var conversation: TIMConversation? = null
    private var hasMore = false
    private var loading = false

    fun setupView() {
        setInMessageBox(true)
        activity.setUpSwipe(adapter)
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, PEER)
        TIMManager.getInstance().addMessageListener(this)
        updateUnreadCount()
        loadLatestMessages()
    }

    /**
     * Reloads from the newest message.
     */
    fun loadLatestMessages() {
        val unread = conversation?.unreadMessageNum ?: 0L
        val count = if (unread > 0) unread.toInt() else PAGE_SIZE
        loading = true
        activity.startRefresh()
        conversation?.getMessage(count, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(list: List<TIMMessage>?) {
                loading = false
                activity.stopRefresh()
                val page = list ?: emptyList()
                messages.clear()
                messages.addAll(parseMessages(page))
                if (unread > 0) {
                    // Older messages come after the new ones only on request.
                    hasMore = false
                    val loadAll = MomentMessage()
                    loadAll.isLoadAll = true
                    messages.add(loadAll)
                } else {
                    hasMore = page.size >= PAGE_SIZE
                }
                adapter.notifyDataSetChanged()
                updateEmptyState()
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("tim getMessage onError : $code, $desc")
                loading = false
                activity.stopRefresh()
                updateEmptyState()
            }
        })
    }

    fun canLoadMore(): Boolean = hasMore && !loading

    /**
     * The next page after the last message shown.
     */
    fun loadOlderMessages() {
        val last = messages.lastOrNull { !it.isLoadAll }?.timMessage ?: return
        loading = true
        conversation?.getMessage(PAGE_SIZE, last, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(list: List<TIMMessage>?) {
                loading = false
                val page = list ?: emptyList()
                hasMore = page.size >= PAGE_SIZE
                val start = messages.size
                val older = parseMessages(page)
                messages.addAll(older)
                adapter.notifyItemRangeInserted(start, older.size)
                updateEmptyState()
            }

            override fun onError(code: Int, desc: String?) {
                loading = false
            }
        })
    }

    /**
     * The "load all" row: it is replaced by the rest of the history.
     */
    fun removeMessage(position: Int) {
        if (position < 0 || position >= messages.size || !messages[position].isLoadAll) {
            return
        }
        messages.removeAt(position)
        adapter.notifyItemRemoved(position)
        hasMore = true
        loadOlderMessages()
    }

    fun deleteMessage(message: MomentMessage, position: Int) {
        if (position < 0 || position >= messages.size) {
            adapter.notifyDataSetChanged()
            return
        }
        message.timMessage?.remove()
        messages.removeAt(position)
        adapter.notifyItemRemoved(position)
        updateEmptyState()
    }

    fun clearMessages() {
        TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, PEER)
        messages.clear()
        hasMore = false
        adapter.notifyDataSetChanged()
        activity.hideTopNotification()
        updateEmptyState()
    }

    /**
     * The new-message banner: back to the newest messages.
     */
    fun reloadMessages() {
        activity.hideTopNotification()
        loadLatestMessages()
    }

    /**
     * Leaving the box marks every message read.
     */
    fun clearNewMessageFlag() {
        conversation?.setReadMessage(null, object : TIMCallBack {
            override fun onSuccess() {}

            override fun onError(code: Int, desc: String?) {}
        })
    }

    fun onMessageClick(message: MomentMessage, position: Int) {
        val momentId = message.moment?.momentId ?: return
        val intent = Intent(activity, MomentsDetailActivity::class.java)
        intent.putExtra("moments_id", momentId)
        intent.putExtra("moments_comment_id", message.comment?.commentId)
        intent.putExtra("from", "feed_message_box")
        activity.startActivity(intent)
    }

    /**
     * A tap on the sender's avatar opens the sender's profile.
     */
    fun reportMessageBoxImpression(userId: Int, position: Int) {
        openReportPage(position, false, false, userId)
    }

    fun showItem(message: MomentMessage, position: Int) {
        activity.showDeleteDialog(message, position)
    }

    override fun onNewMessages(list: List<TIMMessage>): Boolean {
        val mine = list.filter { it.conversation?.peer == PEER && it.status() != TIMMessageStatus.HasDeleted }
        if (mine.isEmpty()) {
            updateUnreadCount()
            return false
        }
        // The banner shows the newest message's text; a tap on it reloads the list.
        val newest = parseMessages(mine.reversed()).firstOrNull()
        activity.showTopNotification(newest?.source ?: "")
        return true
    }

    /**
     * The title badge counts the unread messages of the other conversations, as the chat screens
     * do.
     */
    private fun updateUnreadCount() {
        var unread = 0L
        for (c in TIMManager.getInstance().conversationList) {
            if (c.type == TIMConversationType.Invalid || c.type == TIMConversationType.System
                    || c.peer == PEER || c.peer == "2"
                    || c.peer.startsWith("live", true) || c.peer.endsWith("lk", true)) {
                continue
            }
            unread += c.unreadMessageNum
        }
        activity.setUnreadCount(unread)
    }

    private fun updateEmptyState() {
        if (messages.isEmpty()) {
            activity.showEmptyView()
        } else {
            activity.hideEmptyView()
        }
    }

    /**
     * Each message carries its MomentMessage as JSON in a custom element; messages without one, or
     * with unreadable JSON, are left out.
     */
    private fun parseMessages(list: List<TIMMessage>): List<MomentMessage> {
        val result = ArrayList<MomentMessage>()
        for (timMessage in list) {
            if (timMessage.status() == TIMMessageStatus.HasDeleted) {
                continue
            }
            for (i in 0 until timMessage.elementCount.toInt()) {
                val elem = timMessage.getElement(i) as? TIMCustomElem ?: continue
                try {
                    val message = gson.fromJson(String(elem.data, Charsets.UTF_8), MomentMessage::class.java) ?: continue
                    message.timMessage = timMessage
                    result.add(message)
                } catch (e: Exception) {
                    Timber.w("moments message not readable: ${e.message}")
                }
                break
            }
        }
        return result
    }

    override fun onDestroy() {
        TIMManager.getInstance().removeMessageListener(this)
        super.onDestroy()
    }

    companion object {
        private const val PEER = "4"
        private const val PAGE_SIZE = 20
    }
}
