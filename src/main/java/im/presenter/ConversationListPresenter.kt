/*
 * Presenter behind a conversation-list fragment that builds and orders the IM conversation rows
 * the fragment's adapter shows. Rows come from the IM SDK's stored conversations on load, are
 * updated as the SDK delivers new messages, and include one synthetic greeting row driven by a
 * sticky event bus event. Each row is built by buildConversation, which turns a conversation's
 * latest message into a preview text and, for one-to-one chats, a name and avatar taken from
 * cached profiles. Missing profiles are fetched in a batch afterwards. conversations and
 * conversationIds are parallel lists that every mutation keeps in step, pinned priorities persist
 * in per-user preferences, and refreshList must run after each change so the order, unread total
 * and view state match the list.
 */
package im.presenter

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.SparseArray
import app.base.BasePresenter
import app.core.AppState
import app.core.SettingsStore
import app.activitystack.navigate
import app.event.EventBus
import app.util.PrefsUtils
import im.chatmessage.ImCustomMessages
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.TypeReference
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.android.schedulers.AndroidSchedulers
import app.log.Logger
import me.zennerel.core.event.im.GreetingLikeCountEvent
import me.zennerel.core.event.im.TimLogonEvent
import me.zennerel.core.event.im.TimProfileUpdateEvent
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.im.activity.GreetListActivity
import me.zennerel.im.fragment.BaseConversationListFragment
import me.zennerel.im.model.Conversation
import org.json.JSONObject

/**
 * Receives new messages as a TIMMessageListener only between registerListener and
 * unregisterListener; the event subscriptions made in init are separate from that listener and
 * stay active regardless.
 */
open class ConversationListPresenter<T : BaseConversationListFragment>(fragment: T) : BasePresenter<T>(fragment),
        TIMMessageListener {

    /**
     * Captured once at construction, so preferences are read and written for the user who was
     * current when the presenter was created.
     */
    private val userId = SettingsStore.userId
    /**
     * Profiles keyed by numeric user id; buildConversation reads from it, and fetchProfiles fills
     * it from SDK responses.
     */
    val profileCache = SparseArray<TIMUserProfile>()
    /**
     * Rows in display order after sortConversations; the same Conversation objects are handed to
     * the adapter, so edits to their fields show after a notify.
     */
    val conversations = ArrayList<Conversation>()
    /**
     * Holds each row's id at the same index as conversations, so indexOf here gives the position
     * in conversations; every add, remove and re-sort updates both lists together.
     */
    private val conversationIds = ArrayList<String>()
    /**
     * Map of conversation id to pin priority, persisted as JSON; after loadPriorities in init it
     * is never null.
     */
    private var priorities: HashMap<String, Int>? = null
    /**
     * Last staticGreetCount from the greeting event, passed to the greeting list screen as
     * like_count.
     */
    private var likeCount = 0L

    var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    /**
     * Sum of unreadCount over all rows, recomputed on each sort and set to zero by refreshList
     * when the list is empty.
     */
    var unreadTotal = 0L
        private set
    /**
     * Synthetic row for the greeting box, reused for the presenter's lifetime; its isShow flag
     * decides whether loadConversations puts it back in the list.
     */
    private val greetConversation = Conversation()

    /**
     * Order matters: the stored greeting event is posted as sticky before subscribeEvents, and
     * sticky delivery still lets the greeting subscription receive it once it subscribes.
     */
    init {
        greetConversation.id = "-1"
        greetConversation.uid = "-1"
        greetConversation.type = 5
        greetConversation.subPriority = 1
        // Greeting state from the previous session, stored as JSON under a per-user key; malformed
        // JSON is ignored, so the greeting row just stays hidden until a fresh event arrives.
        val value = PrefsUtils.getUserString(AppState.application, SettingsStore.userId, "greetMessage", "")
        if (value.isNotEmpty()) {
            try {
                val event = JSON.parseObject(value, GreetingLikeCountEvent::class.java)
                EventBus.getDefault().postSticky(event)
            } catch (e: JSONException) {
            }
        }
        // Registers the bus subscriptions before the stored pin priorities are loaded; the
        // greeting handler only touches the greeting row's fields and the list, not priorities.
        subscribeEvents()
        loadPriorities()
    }

    /**
     * Reads the per-user JSON priority map; an empty value or a parse failure leaves priorities
     * null, which the fallback below turns into an empty map.
     */
    fun loadPriorities() {
        val value = PrefsUtils.getUserString(AppState.application, userId, "conversation_priority", "")
        if (value.isNotEmpty()) {
            try {
                priorities = JSON.parseObject(value, PriorityMapTypeRef())
            } catch (ignored: Exception) {
            }
        }
        // Ensures later code can rely on a map being present even on first run or after a corrupt
        // value.
        if (priorities == null) {
            priorities = hashMapOf()
        }
    }

    open fun onListChanged() = Unit

    /**
     * Writes the whole priority map back as JSON under the per-user key; called after every pin or
     * unpin so a restart restores the same order.
     */
    fun savePriorities() {
        priorities?.let {
            val object2JSONString = JSON.toJSONString(it)
            PrefsUtils.putUserString(AppState.application, userId, "conversation_priority", object2JSONString)
        }
    }

    /**
     * Expects at least one row and relies on the list being sorted, so index 0 holds the highest
     * priority; if the top row has priority 3, this row gets 4 and sorts above it.
     */
    fun pinConversation(model: Conversation) {
        // The row can be the current top row itself, in which case its priority just goes up by
        // one.
        model.priority = conversations[0].priority + 1
        priorities?.put(model.id, model.priority)
        savePriorities()
        sortConversations()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Priority 0 drops the row back to ordering by subPriority and timestamp; removing the id from
     * the map keeps it unpinned after the next load.
     */
    fun unpinConversation(model: Conversation) {
        model.priority = 0
        priorities?.remove(model.id)
        savePriorities()
        sortConversations()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Sorts in place, then rebuilds conversationIds in the new order so the index correspondence
     * with conversations holds again.
     */
    private fun sortConversations() {
        if (conversations.size > 0) {
            conversations.sortWith(ConversationComparator.defaultComparator)
            // The unread total is recomputed from scratch here; with an empty list this block is
            // skipped and the old total stays until refreshList clears it.
            unreadTotal = 0
            conversationIds.clear()
            conversations.forEach {
                unreadTotal += it.unreadCount
                conversationIds.add(it.id)
            }
        }
    }

    /**
     * Stops onNewMessages callbacks; the cached list and the bus subscriptions are left as they
     * are.
     */
    open fun unregisterListener() {
        TIMManager.getInstance().removeMessageListener(this)
    }

    /**
     * Rebuilds the list from the SDK's stored conversations right after subscribing, so rows that
     * changed while no listener was attached are picked up.
     */
    open fun registerListener() {
        TIMManager.getInstance().addMessageListener(this)
        loadConversations()
        refreshList()
    }

    /**
     * Central refresh step after any list change: sort, redraw, then tell the view whether there
     * is anything to show, then run the subclass hook.
     */
    fun refreshList() {
        sortConversations()
        adapter?.notifyDataSetChanged()
        if (conversations.size > 0) {
            view?.initData()
        } else {
            // An empty list skips the recount in sortConversations, so the total is reset here.
            view?.releaseResources()
            unreadTotal = 0
        }
        // Runs last, so overrides see the sorted list and the final unreadTotal.
        onListChanged()
    }

    /**
     * All three subscriptions are added to disposables and deliver on the main thread, where the
     * list and adapter are changed.
     */
    private fun subscribeEvents() {
        disposables.add(EventBus.getDefault().observe(TimLogonEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // 登录成功以后，重新加载会话列表和刷新列表
                    loadConversations()
                    refreshList()
                })
        // Requests the updated user's profile without checking profileCache, so the cached entry
        // and the matching row are always replaced with fresh data.
        disposables.add(EventBus.getDefault().observe(TimProfileUpdateEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateEvent -> fetchProfiles(arrayListOf(updateEvent.uid.toString())) })
        // Drives the greeting row: a null greet hides and removes it, otherwise its preview,
        // timestamp and unread count are rebuilt from the event and it is added if missing.
        disposables.add(EventBus.getDefault().observeSticky(GreetingLikeCountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Position of the greeting row in the parallel lists, or -1 if absent; it is
                    // used both for removal and to avoid adding a duplicate.
                    var index = conversationIds.indexOf(greetConversation.id)
                    val greet = it.greet
                    // isShow is cleared too, so the next loadConversations also leaves the row
                    // out.
                    if (greet == null) {
                        greetConversation.isShow = false
                        if (index in 0 until conversations.size) {
                            conversations.removeAt(index)
                            conversationIds.removeAt(index)
                        }
                    } else {
                        greetConversation.isShow = true
                        if (greet.latestIsAudio) {
                            greetConversation.content = "[语音]${greet.content}"
                            greetConversation.uname = greet.senderName
                        } else {
                            greetConversation.content = "有${it.staticGreetCount} 个人悄悄喜欢了你。"
                        }
                        greetConversation.timestamp = greet.createdTime * 1000
                        likeCount = it.staticGreetCount
                        // One unread is added for the whole group of likes; for example
                        // staticGreetCount 3 and audioGreetCount 2 give 3 unread, while
                        // staticGreetCount 0 and audioGreetCount 2 give 2.
                        if (it.staticGreetCount > 0) {
                            greetConversation.unreadCount = it.audioGreetCount + 1
                        } else {
                            greetConversation.unreadCount = it.audioGreetCount
                        }
                        ImCustomMessages.greetUnreadCount = greetConversation.unreadCount
                        // An existing row is already updated in place because it is the same
                        // object, so only a missing row needs adding; refreshList then re-sorts
                        // it.
                        if (index == -1) {
                            conversationIds.add(greetConversation.id)
                            conversations.add(greetConversation)
                        }
                    }
                    refreshList()
                })
    }

    /**
     * Rebuilds both lists from scratch without sorting; every caller follows with refreshList,
     * which sorts and recounts.
     */
    fun loadConversations() {
        val userIds = arrayListOf<String>()
        conversations.clear()
        conversationIds.clear()
        // The greeting row is not an SDK conversation, so it is re-added here by its flag, or it
        // would disappear on every reload.
        if (greetConversation.isShow) {
            conversations.add(greetConversation)
            conversationIds.add(greetConversation.id)
        }
        // Conversations with no last message are skipped; buildConversation may still drop others
        // by returning null, and rows whose type is 0 are left out.
        TIMManager.getInstance().conversationList.forEach { timConversation ->
            val lastMsg = timConversation.lastMsg
            if (lastMsg != null) {
                val conversation = buildConversation(timConversation, lastMsg, userIds)
                if (conversation != null && conversation.type != 0) {
                    // Applies the stored pin priority, so pinned rows keep their place across
                    // reloads.
                    conversation.priority = priorities?.get(conversation.id) ?: 0
                    conversationIds.add(conversation.id)
                    conversations.add(conversation)
                }
            }
        }
        // userIds holds peers whose profiles were not cached while building rows; the fetch fills
        // names and avatars on the rows afterwards.
        fetchProfiles(userIds)
    }

    /**
     * Any message from an invalid or system conversation, with an empty peer, or with a peer
     * matching the filtered patterns ends the whole batch at once, so messages after it are not
     * added and the list is not refreshed for that call.
     */
    override fun onNewMessages(messageList: List<TIMMessage>): Boolean {
        val userIds = arrayListOf<String>()
        messageList.forEach {
            // 无效、系统或空会话时直接返回false
            val type = it.conversation.type
            val peer = it.conversation.peer
            // Rows are keyed by peer, so an empty peer could not be matched against existing rows.
            if (type == TIMConversationType.Invalid || type == TIMConversationType.System || TextUtils.isEmpty(peer)) {
                return false
            }
            // The same peer filter is applied again inside buildConversation.
            if (peer.contains("live") || peer.endsWith("lk", true)) {
                return false
            }
            val conversation = buildConversation(it.conversation, it, userIds)
            if (conversation != null && conversation.type != 0) {
                // The message's peer becomes the row id, so this finds the existing row for the
                // same chat.
                var index = conversationIds.indexOf(conversation.id)
                if (index < 0) {
                    conversation.priority = priorities?.get(conversation.id) ?: 0
                    conversationIds.add(conversation.id)
                    conversations.add(conversation)
                } else {
                    // 已存在的会话，替换为新对象，保留之前会话的优先级别
                    conversation.priority = conversations[index].priority
                    // The new object replaces the old one at the same index, so conversationIds
                    // needs no change; the priority carried over above keeps a pinned row pinned.
                    conversations[index] = conversation
                }
            }
        }
        // Fetches profiles for peers that were not cached, then re-sorts so the updated chat moves
        // by its new timestamp.
        fetchProfiles(userIds)
        refreshList()
        return false
    }

    /**
     * Sends an analytics event with the greeting row's current unread count and preview text.
     */
    private fun trackDeleteHelloBox() {
        JSONObject().apply {
            put("msg_num", greetConversation.unreadCount)
            put("greeting_text", greetConversation.content)
            SensorsDataAPI.sharedInstance(AppState.application).track("deleteHelloBox", this)
        }
    }

    /**
     * Types 1, 3, 4 and 6 delete the one-to-one conversation and its local messages in the SDK,
     * type 2 deletes the group conversation, and type 5 only drops the greeting row locally; for
     * any other type nothing is removed, but refreshList still runs.
     */
    fun removeConversation(model: Conversation) {
        // Objects are removed by equality and ids by value, and both lists lose their entry in
        // each branch, which keeps them in step.
        when (model.type) {
            1, 3, 4 -> {
                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, model.uid)
                conversations.remove(model)
                conversationIds.remove(model.id)
            }
            2 -> {
                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.Group, model.uid)
                conversations.remove(model)
                conversationIds.remove(model.id)
            }
            // isShow is left as it is, so a later loadConversations adds the greeting row back
            // while isShow is true.
            5 -> {
                conversations.remove(model)
                conversationIds.remove(model.id)
                trackDeleteHelloBox()
            }
            6 -> {
                TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, model.uid)
                conversations.remove(model)
                conversationIds.remove(model.id)
                trackDeleteBox(model)
            }
        }
        // Re-sorts and recounts unread after the removal; an emptied list also makes the view
        // release its resources.
        refreshList()
    }

    /**
     * Opens the screen for the row's type, then clears the row's local unread count; the early
     * returns for a bad uid or a missing activity skip that clearing.
     */
    fun onConversationClick(model: Conversation, position: Int) {
        when (model.type) {
            1 -> {
                val contact = PWUserModel()
                try {
                    // Type 1 rows need a numeric uid for the chat contact; a non-numeric uid shows
                    // a toast and returns before navigating.
                    contact.userId = Integer.valueOf(model.uid)
                } catch (e: NumberFormatException) {
                    view?.showToast("无效会话")
                    return
                }
                contact.name = model.uname
                contact.avatar = model.avatar
                // The elvis return leaves the whole method when the view has no activity, so no
                // navigation happens and the unread count is kept.
                ARouter.getInstance().build("/im/ChatActivity")
                        .withParcelable("contact", contact)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation(view?.activity ?: return)
            }
            2 -> {
                val contact = ChatRoomInfo()
                contact.roomId = model.uid
                contact.name = model.uname
                contact.icon = model.avatar
                ARouter.getInstance().build("/im/ChatRoomActivity")
                        .withParcelable("roomModel", contact)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation(view?.activity ?: return)
            }
            3 -> {
                val contact = PWUserModel()
                try {
                    contact.userId = Integer.valueOf(model.uid)
                } catch (e: NumberFormatException) {
                    view?.showToast("无效会话")
                    return
                }
                contact.name = model.uname
                contact.avatar = model.avatar
                ARouter.getInstance().build("/im/SystemMessageActivity")
                        .withParcelable("contact", contact)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation(view?.activity ?: return)
            }
            5 -> {
                openGreetList(model)
            }
            6 -> {
                openMoments(model)
            }
        }
        // Only the local count shown in the row is reset; unreadTotal is not recounted until the
        // next refreshList.
        if (model.unreadCount > 0) {
            model.unreadCount = 0
            adapter?.notifyItemChanged(position)
        }
    }

    /**
     * Opens the moments screen and records the click with the row's unread count and preview text.
     */
    private fun openMoments(model: Conversation) {
        view?.activity?.navigate("/moments/MomentsDeliveryActivity")
        trackClickBox(model)
    }

    /**
     * The extras read model.unreadCount before onConversationClick sets it to 0, so the greeting
     * list gets the count the row showed.
     */
    private fun openGreetList(model: Conversation) {
        // Clears the shared greeting unread counter that the greeting event handler sets.
        ImCustomMessages.greetUnreadCount = 0
        view?.apply {
            Intent(context, GreetListActivity::class.java).apply {
                // Extras are added to the intent before startActivity, so the greeting list screen
                // receives all three values.
                putExtra("unread_count", model.unreadCount)
                putExtra("greeting_text", model.content)
                putExtra("like_count", likeCount)
                startActivity(this)
            }
        }
    }

    /**
     * Builds the analytics properties for a tap on the type 6 row and sends them as one tracked
     * event.
     */
    private fun trackClickBox(model: Conversation) {
        JSONObject().apply {
            put("msg_num", model.unreadCount)
            put("box_text", model.content)
            SensorsDataAPI.sharedInstance(AppState.application).track("clickFeedMessageBox", this)
        }
    }

    /**
     * Same properties as the click event, sent when the type 6 row is removed.
     */
    private fun trackDeleteBox(model: Conversation) {
        JSONObject().apply {
            put("msg_num", model.unreadCount)
            put("box_text", model.content)
            SensorsDataAPI.sharedInstance(AppState.application).track("deleteFeedMessageBox", this)
        }
    }

    /**
     * Batches all requested ids into one SDK profile call; failures are ignored, so rows keep
     * whatever name and avatar they already had.
     */
    private fun fetchProfiles(userIds: ArrayList<String>) {
        // Nothing to request, so the SDK call is skipped.
        if (userIds.isEmpty()) return
        TIMFriendshipManager.getInstance().getUsersProfile(userIds, false, object : TIMValueCallBack<List<TIMUserProfile>> {
            override fun onSuccess(profiles: List<TIMUserProfile>) {
                profiles.forEach {
                    // Keys the cache by the numeric identifier; buildConversation only queues
                    // peers that parse as Int.
                    profileCache.put(it.identifier.toInt(), it)
                    updateProfile(it)
                }
            }

            // Errors are ignored; a later build or a profile update event sends a new request.
            override fun onError(code: Int, desc: String) {
            }
        })
    }

    /**
     * Writes the profile onto the first row whose uid matches, with a stored remark taking
     * precedence over the nickname.
     */
    private fun updateProfile(profile: TIMUserProfile) {
        conversations.forEachIndexed { index, conversation ->
            if (profile.identifier == conversation.uid) {
                val userId = try {
                    val parseInt = conversation.uid.toInt()
                    parseInt
                } catch (e: NumberFormatException) {
                    0
                }
                val remark = SettingsStore.getRemark(userId)
                if (TextUtils.isEmpty(remark)) {
                    conversation.uname = profile.nickName
                } else {
                    conversation.uname = remark
                }
                conversation.avatar = profile.faceUrl
                // Adapter positions are the list index plus one, and the notify is sent only when
                // that position is below the adapter's item count; list index 2 refreshes adapter
                // item 3.
                val itemIndex = index + 1
                if (itemIndex < (adapter?.itemCount ?: 0)) {
                    adapter?.notifyItemChanged(itemIndex)
                }
                // Stops after the first matching row.
                return
            }
        }
    }

    /**
     * Returns null when a conversation must not be shown; otherwise the row's type is 1 or 3 or 6
     * for one-to-one chats and 2 for groups, with preview text, timestamp, unread count and
     * send-failure flag set.
     */
    private fun buildConversation(conv: TIMConversation?, latestMessage: TIMMessage?, userIds: ArrayList<String>): Conversation? {
        // Both the conversation and its latest message are needed to build a row.
        conv ?: return null
        latestMessage ?: return null
        val type = conv.type
        val peer = conv.peer
        // The same filter as in onNewMessages, so loadConversations also leaves out invalid,
        // system, empty and pattern-matched peers.
        if (type == TIMConversationType.Invalid || type == TIMConversationType.System
                || peer.isNullOrEmpty() || peer.contains("live")
                || peer.endsWith("lk", true)
        ) {
            return null
        }
        val conversation = Conversation()
        conversation.id = peer
        conversation.uid = peer
        // The SDK timestamp is scaled by 1000, so a message at 1,600,000,000 seconds gets
        // 1,600,000,000,000; the greeting row uses the same scale so the comparator can order
        // both.
        conversation.timestamp = latestMessage.timestamp() * 1000 // ms
        conversation.unreadCount = conv.unreadMessageNum
        conversation.isFail = latestMessage.status() == TIMMessageStatus.SendFail
        when (type) {
            TIMConversationType.C2C -> {
                conversation.type = 1
                // Peer "1" becomes type 3 and peer "4" type 6, which removeConversation and
                // onConversationClick handle separately; peer "2" is never shown.
                when (peer) {
                    "1" -> {
                        conversation.type = 3
                    }
                    "2" -> return null
                    "4" -> {
                        conversation.type = 6
                    }
                }
                // For one-to-one chats the first element that sets a preview ends the loop; other
                // element types are passed over and the next element is tried.
                loop@ for (msgIndex in 0 until latestMessage.elementCount) {
                    val elem = latestMessage.getElement(msgIndex.toInt())
                    val elemType = elem.type
                    try {
                        // The when uses reference equality on the SDK's element type objects.
                        when {
                            elemType === TIMElemType.Text -> {
                                conversation.content = (elem as TIMTextElem).text
                                break@loop
                            }
                            elemType === TIMElemType.Image -> {
                                conversation.content = "[图片]"
                                break@loop
                            }
                            elemType === TIMElemType.Sound -> {
                                conversation.content = "[语音]"
                                break@loop
                            }
                            elemType === TIMElemType.Face -> {
                                val data = (elem as TIMFaceElem).data
                                val content = String(data)
                                val jsonObject = JSONObject(content)
                                conversation.content = jsonObject.optString("desc", "[表情]")
                                break@loop
                            }
                            // Custom elements carry JSON; a dialog_type key selects the first code
                            // set, otherwise msgType selects the second, and unknown codes leave
                            // the preview unset.
                            elemType === TIMElemType.Custom -> {
                                val data = (elem as TIMCustomElem).data
                                val content = String(data)
                                val jsonObject = JSONObject(content)
                                when {
                                    // Codes 19 and 20 drop the whole conversation by returning
                                    // null from buildConversation.
                                    jsonObject.has("dialog_type") -> {
                                        val dialogType = jsonObject.optInt("dialog_type")
                                        when (dialogType) {
                                            13 -> {
                                                // 红包
                                                val packet = jsonObject.optJSONObject("packet")
                                                val msg = packet?.optString("msg", "我是红包快戳我") ?: "我是红包快戳我"
                                                conversation.content = "[红包]$msg"
                                            }
                                            18 -> {
                                                // 图片
                                                conversation.content = "[图片]"
                                            }
                                            14 -> {
                                                conversation.content = jsonObject.optString("title")
                                                if (conversation.content.isNullOrEmpty()) {
                                                    conversation.content = jsonObject.optString("msg")
                                                }
                                            }
                                            // finish_state 0 or 8 shows the call label with the
                                            // message's content, and any other value, including a
                                            // missing key read as 0, chooses between the two as
                                            // coded.
                                            1 -> {
                                                // 语音通话消息
                                                val callStatus = jsonObject.optInt("finish_state")
                                                // optInt returns 0 when the key is missing, so a
                                                // message without finish_state takes the first
                                                // branch.
                                                if (callStatus == 0 || callStatus == 8) {
                                                    conversation.content = "[语音通话]${jsonObject.optString("content")}"
                                                } else {
                                                    conversation.content = "[语音通话]未接通"
                                                }
                                            }
                                            6 -> {
                                                conversation.content = jsonObject.optString("content")
                                            }
                                            // Returning null here removes the row from the list in
                                            // both loadConversations and onNewMessages.
                                            19 -> {
                                                return null
                                            }
                                            20 -> {
                                                return null
                                            }
                                            21 -> {
                                                conversation.content = jsonObject.optString("source")
                                            }
                                        }
                                    }
                                    else -> {
                                        // A missing msgType reads as 0, which matches no case and
                                        // leaves the preview empty for the fallback below.
                                        when (jsonObject.optInt("msgType")) {
                                            5 -> {
                                                // 红包
                                                val packet = jsonObject.optJSONObject("packet")
                                                val msg = packet?.optString("content", "我是红包快戳我") ?: "我是红包快戳我"
                                                conversation.content = "[红包]$msg"
                                            }
                                            9 -> {
                                                // 图片
                                                conversation.content = "[图片]"
                                            }
                                            8 -> {
                                                conversation.content = jsonObject.optString("title")
                                                if (TextUtils.isEmpty(conversation.content)) {
                                                    conversation.content = jsonObject.optString("msg")
                                                }
                                            }
                                            6 -> {
                                                // 语音通话
                                                conversation.content = "[语音通话]${jsonObject.optString("content")}"
                                            }
                                            7 -> {
                                                conversation.content = jsonObject.optString("content")
                                            }
                                            10 -> {
                                                conversation.content = jsonObject.optString("source")
                                            }
                                            37 -> {
                                                conversation.content = "[红包]"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed element, such as invalid JSON or a failed cast, is logged
                        // and the loop goes on to the next element.
                        Logger.log(e.message)
                    }
                }
                // Used when no element produced a preview, for example an unknown custom code.
                if (conversation.content.isNullOrEmpty()) {
                    conversation.content = "你的版本不支持此消息"
                }
                // Non-numeric peers get no name or avatar here and are never queued for a profile
                // fetch.
                val userId: Int = try {
                    val parseInt = peer.toInt()
                    parseInt
                } catch (e: NumberFormatException) {
                    return conversation
                }
                // With no cached profile the peer is queued, and the caller's fetchProfiles later
                // fills the name through updateProfile.
                val profile = profileCache.get(userId)
                if (profile == null) {
                    userIds.add(peer)
                    return conversation
                }
                // A stored remark for this user is shown in place of the profile nickname.
                val remark = SettingsStore.getRemark(userId)
                if (TextUtils.isEmpty(remark)) {
                    conversation.uname = profile.nickName
                } else {
                    conversation.uname = remark
                }
                conversation.avatar = profile.faceUrl
            }
            // Unlike the one-to-one loop this one does not stop early, so each recognized element
            // overwrites the preview and the last one wins.
            TIMConversationType.Group -> {
                conversation.type = 2
                (0 until latestMessage.elementCount).forEach { msgIndex ->
                    val elem = latestMessage.getElement(msgIndex.toInt())
                    val elemType = elem.type
                    try {
                        when {
                            elemType === TIMElemType.Text -> {
                                conversation.content = (elem as TIMTextElem).text
                            }
                            elemType === TIMElemType.Image -> {
                                conversation.content = "[图片]"
                            }
                            elemType === TIMElemType.Sound -> {
                                conversation.content = "[语音]"
                            }
                            elemType === TIMElemType.Face -> {
                                val data = (elem as TIMFaceElem).data
                                val content = String(data)
                                val jsonObject = JSONObject(content)
                                conversation.content = jsonObject.optString("desc", "[表情]")
                            }
                            elemType === TIMElemType.Custom -> {
                                val data = (elem as TIMCustomElem).data
                                val content = String(data)
                                val jsonObject = JSONObject(content)
                                // A custom element without a room object makes buildConversation
                                // return null; the forEach is inline, so that return leaves the
                                // function, not just the lambda.
                                Logger.log("jsonObject = $jsonObject")
                                // room {'icon','name'}
                                val room = jsonObject.optJSONObject("room") ?: return null
                                // Group rows take their name and icon from the message's room
                                // object, not from profileCache.
                                conversation.uname = room.optString("name")
                                conversation.avatar = room.optString("icon")
                                when (jsonObject.optInt("msgType")) {
                                    5 -> {
                                        // 红包
                                        val packet = jsonObject.optJSONObject("packet")
                                        val msg = packet?.optString("content", "我是红包快戳我") ?: "我是红包快戳我"
                                        conversation.content = "[红包]$msg"
                                    }
                                    8 -> {
                                        conversation.content = jsonObject.optString("title")
                                        if (TextUtils.isEmpty(conversation.content)) {
                                            conversation.content = jsonObject.optString("msg")
                                        }
                                    }
                                    7 -> {
                                        conversation.content = jsonObject.optString("content")
                                    }
                                    37 -> {
                                        // 群聊红包
                                        conversation.content = "[红包]"
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Logger.log(e.message)
                    }
                }
                // Same fallback preview as for one-to-one chats.
                if (conversation.content.isNullOrEmpty()) {
                    conversation.content = "你的版本不支持此消息"
                }
            }
            else -> {}
        }

        // For conversation types not handled above the row keeps Conversation's own default type,
        // and callers keep it only if that type is not 0.
        return conversation
    }

    /**
     * Orders rows by priority descending, then subPriority descending, then newest timestamp
     * first; equal rows compare as 0, which a stable sort keeps in their existing order.
     */
    private class ConversationComparator : Comparator<Conversation> {

        companion object {
            val defaultComparator = ConversationComparator()
        }

        /**
         * Example: a pinned row with priority 4 is placed before any row with priority 0; between
         * two unpinned rows, the greeting row's subPriority of 1 puts it first if the other row's
         * subPriority is lower, and otherwise timestamps decide.
         */
        override fun compare(conversation: Conversation, other: Conversation): Int {
            if (conversation.priority > other.priority) {
                return -1
            }
            if (conversation.priority < other.priority) {
                return 1
            }
            if (conversation.subPriority > other.subPriority) {
                return -1
            }
            if (conversation.subPriority < other.subPriority) {
                return 1
            }
            if (conversation.timestamp > other.timestamp) {
                return -1
            }
            return if (conversation.timestamp < other.timestamp) {
                1
            } else 0
        }
    }

    /**
     * Subclassing TypeReference keeps the generic HashMap<String, Int> type at runtime, so the
     * parser returns a typed map instead of a raw JSON object.
     */
    private class PriorityMapTypeRef : TypeReference<HashMap<String, Int>>()
}
