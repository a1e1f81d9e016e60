/*
 * Drives a chat room member list screen: it reads the room and a mode value from the launching
 * intent, fetches the members from the API and lets an admin remove them. memberList keeps every
 * member the server returned, while filteredMembers is the list handed to the adapter, and a
 * search rebuilds it from memberList. init must run first, because it sets groupInfo, which both
 * requests read. A removal updates both lists, posts a group event, sends a custom room message
 * and sets changed, so that exit reports a result to the caller.
 */
package im.presenter

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.api.ApiClient
import app.base.BasePresenter
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.adapter.ChatRoomMemberAdapter
import app.net.observer.impl.ToastErrorObserver
import app.res.drawable.MemberRole
import app.client.im.R
import app.util.UiUtils
import io.reactivex.disposables.Disposable
import im.chatmessage.ImCustomMessages
import me.zennerel.core.event.im.GroupEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomMember
import me.zennerel.core.model.im.ChatRoomMemberList
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.im.activity.ChatRoomMemberListActivity
import org.json.JSONObject
import user.profile.UserProfileLauncher

class GroupMemberPresenter(private val activity: ChatRoomMemberListActivity) : BasePresenter<ChatRoomMemberListActivity>(activity) {
    /**
     * Set in init only after the roomId check passes, so using it before init, or after an early
     * finish, throws.
     */
    private lateinit var groupInfo: ChatRoomInfo
    private var adapter: ChatRoomMemberAdapter? = null
    /**
     * With 0 a click opens the member's profile, and with 104 the clicked member is returned as
     * the result; any other value makes clicks do nothing.
     */
    private var action: Int = 0
    private var targetUser: PWUserModel? = null
    /**
     * Becomes true after a successful removal and is read only by exit.
     */
    private var changed: Boolean = false
    private val memberList = arrayListOf<ChatRoomMember>()
    private val filteredMembers = arrayListOf<ChatRoomMember>()

    fun init() {
        val groupInfo = getView()?.intent?.getParcelableExtra<ChatRoomInfo>("roomModel")
        action = getView()?.intent?.getIntExtra("action", 0) ?: 0
        // A missing room or an empty roomId closes the screen before any state or adapter is set
        // up.
        if (groupInfo == null || groupInfo.roomId.isNullOrEmpty()) {
            getView()?.finish()
            return
        }

        this.groupInfo = groupInfo
        // action 104: the list is opened to pick a member, not to manage the group
        if (104 != action && groupInfo.memberType == MemberRole.ADMIN.level && groupInfo.memberTotal > 1) {
            getView()?.setEditable(true)
            getView()?.invalidateOptionsMenu()
        }
        adapter = ChatRoomMemberAdapter(getView()!!, filteredMembers, groupInfo)
        adapter?.setOnMemberActionListener(object : ChatRoomMemberAdapter.OnMemberActionListener {
            override fun onMemberClick(memberModel: ChatRoomMember) {
                // Entries with userId 0 ignore clicks in every mode.
                if (memberModel.userId == 0) return
                if (action == 0) {
                    UserProfileLauncher.fromActivity(activity).apply {
                        withTuid(memberModel.userId)
                        withGreetingSource("群组")
                        withFrom("group")
                        navigateFromActivity()
                    }
                } else if (action == 104) {
                    val intent = Intent()
                    intent.putExtra("roomMember", memberModel)
                    getView()?.setResult(Activity.RESULT_OK, intent)
                    getView()?.finish()
                }
            }

            override fun onDeleteMemberClick(memberModel: ChatRoomMember, position: Int) {
                getView()?.showKickDialog(memberModel, position)
            }
        })
        // The list setup and the member fetch wait for the current user, which is kept in
        // targetUser for the removal message. Until loadMembers answers, the headers show
        // groupInfo.memberTotal, not a counted list size.
        loadSelfUser { model ->
            targetUser = model
            getView()?.setupRecyclerView(adapter)
            getView()?.setMemberCount(getView()?.getString(R.string.members_with_counts, groupInfo.memberTotal))
            getView()?.setTitle(getView()?.getString(R.string.group_members_list, groupInfo.memberTotal))
            loadMembers()
        }
    }

    fun onSearchChanged(content: String) {
        // A blank or whitespace-only query restores the full list and shows the count label again.
        if (TextUtils.isEmpty(content.trim())) {
            filteredMembers.clear()
            filteredMembers.addAll(memberList)
            adapter?.notifyDataSetChanged()
            getView()?.showMemberCount()
        } else {
            filterMembers(content)
        }
    }

    private fun loadMembers() {
        ApiClient.apiService.fetchChatRoomMembers(groupInfo.roomId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<ChatRoomMemberList>() {
                    override fun onNext(memberSet: ChatRoomMemberList) {
                        // An empty or null member set returns here and leaves both lists as they
                        // were.
                        if (memberSet.members.isNullOrEmpty()) return
                        memberList.clear()
                        memberList.addAll(memberSet.members)
                        filteredMembers.addAll(memberSet.members)
                        getView()?.dismissLoading()
                        adapter?.notifyDataSetChanged()
                        // Once loaded, the headers switch from the room's stored total to the
                        // number of members actually returned.
                        getView()?.setMemberCount(getView()?.getString(R.string.members_with_counts, memberList.size))
                        getView()?.setTitle(getView()?.getString(R.string.group_members_list, memberList.size))
                    }

                    override fun onPwError(error: PwError) {
                        getView()?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        // The subscription joins compositeDisposable next to the removal requests.
                        compositeDisposable.add(d)
                        getView()?.showLoading(false)
                    }

                    override fun getDefaultMessage(): String = "加载失败"
                })
    }

    fun exit() {
        // A result is sent only in management mode, because pick mode already sets its own result
        // in onMemberClick.
        if (changed && 104 != action) {
            getView()?.setResult(Activity.RESULT_OK)
        }
        getView()?.finish()
    }

    fun removeMember(model: ChatRoomMember, position: Int) {
        ApiClient.apiService.removeChatRoomMember(groupInfo.roomId, model.userId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<org.json.JSONObject>() {
                    override fun onNext(jsonObject: org.json.JSONObject) {
                        getView()?.dismissLoading()
                        // The local total drops by one, for example from 10 to 9, and that number
                        // goes into the event, the room message and the count label, while the
                        // title uses memberList.size.
                        groupInfo.memberTotal -= 1
                        // 105: member count of the group changed
                        val event = GroupEvent(105)
                        event.memberSize = groupInfo.memberTotal
                        EventBus.getDefault().post(event)
                        // The notice names the removed member by nickname and the current user by
                        // name, and the 3 passed below marks it as a removal message.
                        val content = getView()?.getString(R.string.kickout_person_with_username, model.nickname, targetUser?.name)
                        // 3: a member was removed from the group
                        ImCustomMessages.sendRoomInviteMessage(groupInfo.roomId, groupInfo.name,
                                groupInfo.icon, targetUser?.userId ?: 0, content, 3,
                                groupInfo.memberTotal)
                        changed = true
                        memberList.remove(model)
                        filteredMembers.remove(model)
                        adapter?.notifyDataSetChanged()
                        getView()?.setMemberCount(getView()?.getString(R.string.members_with_counts, groupInfo.memberTotal))
                        getView()?.setTitle(getView()?.getString(R.string.group_members_list, memberList.size))
                    }

                    // Overridden with an empty body, so completion adds nothing after onNext.
                    override fun onComplete() {

                    }

                    override fun onPwError(error: PwError) {
                        getView()?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                        getView()?.showLoading(false)
                    }

                    override fun getDefaultMessage(): String = "操作失败"
                })
    }

    fun setSelectionMode(selectionMode: Boolean) {
        // Switches the adapter into or out of admin mode and redraws every row.
        adapter?.adminMode = selectionMode
        adapter?.notifyDataSetChanged()
    }

    private fun filterMembers(result: String) {
        // The query and each member name both go through UiUtils.transformChars and are
        // lowercased, so they are compared as substrings on the same terms. If the query
        // transforms to an empty string, the current filter stays as it is.
        val pingyin = UiUtils.transformChars(result)
                .toLowerCase()
        if (TextUtils.isEmpty(pingyin)) return
        // The count label stays hidden while a filtered subset is shown, and onSearchChanged shows
        // it again when the query is cleared.
        getView()?.hideMemberCount()
        filteredMembers.clear()
        memberList.forEach { model ->
            val py = UiUtils.transformChars(model.name).toLowerCase()
            if (py.contains(pingyin)) {
                filteredMembers.add(model)
            }
        }
        adapter?.notifyDataSetChanged()
    }
}
