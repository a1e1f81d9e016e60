/*
 * Runs the team matching screen: it reads the team id, song label and starting members from the
 * launching intent, listens for team custom messages on the IM SDK, joins the RTC voice channel
 * named after the team, and keeps the local member list in sync with the list adapter.
 * initFromIntent calls initialize, which logs in to IM, starts headset routing, joins the channel,
 * registers RTC callbacks and fetches members unless auto start was requested. The members list,
 * teamStatus and the timer flags are shared by the IM handlers, the RTC callbacks and the REST
 * callbacks. exit undoes the session setup and disposes every tracked subscription.
 */
package app.lark

import android.content.Intent
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener

import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler

import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import app.base.BasePresenter
import app.cache.user.UserDao
import app.core.AppState
import app.core.CallState
import app.core.SettingsStore
import app.util.PrefsUtils
import app.util.UiUtils
import app.model.types.AudioRoute
import app.model.types.ChannelScene
import app.packet.CoreServiceConnector
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.im.tim.TimManager
import app.event.EventBus
import app.event.JsonRxTransformers
import app.cache.user.RecentPlayerDao
import app.device.monitor.BluetoothHeadsetEvents
import app.device.monitor.HeadsetEvents
import app.agora.events.AgoraEventListener
import app.agora.events.AgoraManager
import app.prefs.LarkPrefs
import app.lark.list.MatchListAdapter
import me.zennerel.core.event.lark.LarkKickOutNotify
import me.zennerel.core.model.PwError
import me.zennerel.core.model.lark.LarkMatchModel
import me.zennerel.core.model.lark.LarkMembersReadyModel
import me.zennerel.core.model.lark.LarkTeamsModel
import me.zennerel.core.model.lark.MemberModel
import me.zennerel.core.model.lark.PlayerModel
import me.zennerel.core.model.lark.SongLabelModel
import me.zennerel.core.model.user.Brief
import me.zennerel.larkmodule.activity.LarkInviteActivity
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.larkmodule.fragment.LarkUserInfoDialogFragment
import me.zennerel.larkmodule.model.LarkInfoModel

import timber.log.Timber

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the IM message listener so onNewMessages receives pushed messages; the listener is
 * added in initIm and removed in exit.
 */
class LarkMatchPresenter(activity: LarkMatchActivity) : BasePresenter<LarkMatchActivity>(activity), TIMMessageListener {
    private val memberAdapter: MatchListAdapter
    /**
     * Read from the intent; when true, startSession starts the match timer and sends game status
     * 1, and initialize skips the first member fetch.
     */
    private var autoStart: Boolean = false
    /**
     * Last route computed by observeHeadsetState; applyAudioRoute only runs when this value
     * changes.
     */
    private var headsetMode = AudioRoute.DEFAULT
    /**
     * Stays false until joinRtcChannel, so headset changes seen before the join are only stored in
     * headsetMode and applied once the channel is joined.
     */
    private val audioRouteReady = AtomicBoolean(false)
    /**
     * Only read in the bluetooth branch of applyAudioRoute, where true turns the speakerphone off
     * and false turns it on.
     */
    private var bluetoothScoOn: Boolean = false
    private var teamId: String? = null
    private var songLabel: SongLabelModel? = SongLabelModel()

    /**
     * Last team status taken from a match update; 1 starts the timer there, and going from 1 to 0
     * is treated as a cancelled match. stopTimer and setGameStatus(0) reset it to 0.
     */
    private var teamStatus: Int = 0
    private var timerSubscription: Disposable? = null
    /**
     * Guards startTimer so a second call while counting does not restart the clock at 00:00.
     */
    private var timerRunning: Boolean = false
    private var userInfoDialog: LarkUserInfoDialogFragment? = null

    /**
     * Set by exit; once true, resumeSession does nothing, so the session is torn down at most once
     * through that path.
     */
    private var exiting: Boolean = false
    /**
     * Filled asynchronously by selectPartner; until it arrives, showUserInfo passes 0 as the
     * friend id and a null name.
     */
    private var partnerBrief: Brief? = null

    val memberCount: Int
        get() = members.size


    /**
     * The adapter is handed this same list through setMembers, so updates replace its contents in
     * place with clear and addAll instead of assigning a new list.
     */
    private var members = ArrayList<MemberModel>()


    /**
     * Returns the role of the signed-in user, or 0 when that user is not in the list; role 1 gets
     * the owner views and the quick start text.
     */
    val myRole: Int
        get() {
            var role = 0
            for (i in members.indices) {
                if (members[i].userId == SettingsStore.userId) {
                    role = members[i].role
                    break
                }
            }
            return role
        }

    init {
        memberAdapter = MatchListAdapter(activity, this)
    }

    /**
     * The adapter row is removed before the list entry, and both use the same position, so the
     * position must be valid for both.
     */
    fun removeMember(position: Int) {
        memberAdapter.removeMember(position)
        members.removeAt(position)
    }

    /**
     * Logs in only when the IM SDK has no login user; the listener is added in both cases.
     */
    fun initIm() {
        if (TextUtils.isEmpty(TIMManager.getInstance().loginUser)) {
            TimManager.loginTim(SettingsStore.userId, back = null)
        } else {
            Timber.d("腾讯云已经连接上")
        }
        // 添加消息监听
        TIMManager.getInstance().addMessageListener(this)
    }

    /**
     * startSession must follow initIm and observeHeadsetState: it may call exit, which removes the
     * IM listener and disposes the headset subscription.
     */
    fun initialize() {
        initIm()
        observeHeadsetState()
        startSession()
        registerAgoraListener()
        if (!autoStart) {
            fetchTeamMembers()
        }
    }

    /**
     * Returns without subscribing when there is no view. combineLatest emits only after both
     * sources have emitted once, and a wired headset wins over bluetooth, so wired true with
     * bluetooth true gives EARPHONE.
     */
    fun observeHeadsetState() {
        val context = view ?: return
        val disposable = Observable.combineLatest(HeadsetEvents.create(context), BluetoothHeadsetEvents.create(context),
            BiFunction<Boolean, Boolean, AudioRoute> { earphoneHeadset, bluetoothHeadset ->
                if (earphoneHeadset) {
                    AudioRoute.EARPHONE
                } else if (bluetoothHeadset) {
                    AudioRoute.BLUETOOTH
                } else {
                    AudioRoute.DEFAULT
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { mode ->
            if (mode != this@LarkMatchPresenter.headsetMode) {
                this@LarkMatchPresenter.headsetMode = mode
                applyAudioRoute()
            }
        })
        // Tracking the subscription lets the dispose call in exit stop headset monitoring.
        disposables.add(disposable)
    }

    /**
     * Reads the signed-in user's brief from the local cache and hands it over on the main thread.
     */
    fun selectPartner(onBrief: (Brief) -> Unit) {
        // Errors are only logged, so on failure the callback never runs and partnerBrief stays
        // null.
        disposables.add(UserDao.getBrief().observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { onBrief(it) }, Consumer { Timber.e(it) }))
    }

    /**
     * position indexes the local members list and must be in range.
     */
    fun showUserInfo(position: Int) {
        val userId = members[position].userId
        val friendId = partnerBrief?.userId ?: 0
        userInfoDialog = LarkUserInfoDialogFragment.newInstance(userId, friendId, partnerBrief?.name)
        view?.showDialog(userInfoDialog)

    }

    /**
     * Returns true for an empty list; any member with gameStatus 0 makes it false, so statuses 1,
     * 0, 1 give false.
     */
    fun allMembersReady(): Boolean {
        var ready = true
        val n = members.size
        for (i in 0 until n) {
            if (members[i].gameStatus == 0) {
                ready = false
                break
            }
        }
        return ready
    }

    /**
     * The mute button state decides the action. With no view the check is false, so the else
     * branch runs and mutes the local audio stream.
     */
    fun toggleMicrophone() {
        if (view?.isMuteSelected() == true) {
            this@LarkMatchPresenter.view?.setUnmuted()
            val engine = AgoraManager.agoraRtcEngine
            engine?.muteLocalAudioStream(false)
        } else {
            this@LarkMatchPresenter.view?.setMuted()
            val engine = AgoraManager.agoraRtcEngine
            engine?.muteLocalAudioStream(true)
        }
    }

    /**
     * Tears down the session without removing the member on the server and without finishing the
     * page.
     */
    fun resumeSession() {
        if (exiting) {
            return
        }
        exit(refreshTeam = false, quit = false)
    }

    /**
     * 设置音量路由
     */
    fun applyAudioRoute() {
        // Before joinRtcChannel has run there is no joined channel, so the stored route is applied
        // later by joinRtcChannel.
        if (!audioRouteReady.get()) {
            return
        }
        when (headsetMode) {
            AudioRoute.EARPHONE -> {
                // 耳机
                val engine = AgoraManager.agoraRtcEngine
                engine?.setEnableSpeakerphone(false)
            }
            AudioRoute.BLUETOOTH -> {
                // 蓝牙模式
                if (!bluetoothScoOn) {
                    val engine2 = AgoraManager.agoraRtcEngine
                    engine2?.setEnableSpeakerphone(true)
                } else {
                    val engine2 = AgoraManager.agoraRtcEngine
                    engine2?.setEnableSpeakerphone(false)
                }
                Timber.d("headset set isBluetoothScoOn = true startBluetoothSco")
            }
            else -> {
                // 外放模式
                val engine = AgoraManager.agoraRtcEngine
                engine?.setEnableSpeakerphone(true)
                Timber.d("headset speaker phone")
            }
        }
    }

    /**
     * Reads the team id, song label, member list and auto start flag from the intent, fills the
     * list and adapter, sets the start text by role and then calls initialize.
     */
    fun initFromIntent() {
        teamId = view?.intent?.getStringExtra("team_id") ?: ""
        songLabel = view?.intent?.getParcelableExtra("audio_store")
        val members = view?.intent?.getParcelableArrayListExtra<MemberModel>("members")
        autoStart = view?.intent?.getBooleanExtra("auto_start", false) ?: false
        if (teamId == null) {
            view?.finish()
        } else {
            // The brief arrives later on the main thread, so code that runs right after this call
            // cannot rely on partnerBrief.
            selectPartner {
                partnerBrief = it
            }
            LarkPrefs.setLarkTeamId(teamId)
            view?.setTitle2(songLabel?.labelName)
            view?.setUserListAdapter(memberAdapter)
            // An empty or missing member extra leaves the list empty until fetchTeamMembers or a
            // match update fills it.
            if (members != null && members.size > 0) {
                this.members.addAll(members)
                memberAdapter.setMembers(this.members)
            }
            if (myRole == 1) {
                view?.setStartText("快速开始")
            } else {
                view?.setStartText("准备")
            }
            initialize()
        }
        // On a kick-out notice the page shows its text and exits with quit true and refreshTeam
        // false, so the page finishes without a server removal request.
        disposables.add(EventBus.getDefault().observe(LarkKickOutNotify::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { larkKickOutNotify ->
            view?.showToastText(larkKickOutNotify.content)
            exit(false, true)
        }, KickOutErrorConsumer))
        // A per-user flag makes the help dialog show only once for each signed-in user.
        if (!PrefsUtils.getUserBoolean(AppState.application, SettingsStore.userId, "show_help_dialog", false)) {
            view?.showHelpDialog()
            PrefsUtils.putUserBoolean(AppState.application, SettingsStore.userId, "show_help_dialog", true)
        }
    }

    /**
     * Returns false and skips the rest of the batch as soon as a message's conversation peer
     * differs from teamId; otherwise it returns true. Only custom elements that hold non-empty
     * JSON from sender "5" are handled.
     */
    override fun onNewMessages(messages: List<TIMMessage>): Boolean {
        for (message in messages) {
            val conversation = message.conversation
            val conversationId = conversation.peer
            if (teamId != conversationId) {
                return false
            }

            for (i in 0 until message.elementCount.toInt()) {
                val element = message.getElement(i)
                if (element !is TIMCustomElem) {
                    continue
                }
                val bytes = element.data
                // Decodes the payload with the platform default charset, which is UTF-8 on
                // Android.
                val jsonContent = String(bytes)
                if (TextUtils.isEmpty(jsonContent)) {
                    continue
                }
                val jsonObject = try {
                    JSONObject(jsonContent)

                } catch (e: JSONException) {
                    continue
                }
                Timber.e("larkMatch onNewMessages jsonContent = $jsonObject  message.sender = ${message.sender}")
                // optInt gives 0 when msgType is missing, which falls into the empty else branch.
                val msgType = jsonObject.optInt("msgType")
                if (message.sender != "5") {
                    continue
                }
                // Type 23 updates from the message and then refetches the full member list from
                // the server; type 24 is handed to handleGameInfo.
                when (msgType) {
                    23 -> {
                        handleMatchUpdate(jsonContent)
                        fetchTeamMembers()
                    }
                    24 -> handleGameInfo(jsonContent)
                    else -> {
                    }
                }
            }
        }
        return true
    }

    /**
     * Sets the channel profile, client role and audio profile before joining. The channel is named
     * after teamId and the local uid is the user id, so uids in the volume and mute callbacks can
     * be matched against members' userId.
     */
    fun joinRtcChannel() {
        val engine = AgoraManager.agoraRtcEngine
        engine?.setChannelProfile(1)
        val engine2 = AgoraManager.agoraRtcEngine

        engine2?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        val engine3 = AgoraManager.agoraRtcEngine

        engine3?.setAudioProfile(
            Constants.AudioProfile.getValue(Constants.AudioProfile.MUSIC_STANDARD),
            Constants.AudioScenario.getValue(Constants.AudioScenario.SHOWROOM)
        )
        val engine4 = AgoraManager.agoraRtcEngine
        engine4?.joinChannel("YOUR_AGORA_APP_ID", teamId, "i am " + SettingsStore.userId, SettingsStore.userId)
        val engine5 = AgoraManager.agoraRtcEngine
        engine5?.muteLocalAudioStream(false)
        // Marks routing as ready only after the join, then applies whatever headsetMode was
        // recorded before it.
        audioRouteReady.set(true)
        applyAudioRoute()
    }

    /**
     * A null or empty teamId exits with quit true, which finishes the page. Otherwise it marks a
     * call as active, joins the channel and, for auto start, begins matching.
     */
    fun startSession() {
        if (teamId.isNullOrEmpty()) {
            exit(refreshTeam = false, quit = true)
            return
        }
        CallState.setCallState(true, ChannelScene.LARK_TEAM, null)
        joinRtcChannel()
        if (autoStart) {
            startTimer()
            setGameStatus(1)
        }
        CoreServiceConnector.setPingInterval(10L)
    }

    fun inviteMember() {
        // Six members is treated as a full room; invites open only below that.
        if (members.size == 6) {
            view?.showToastText("房间人数已满")
        } else {
            view?.startActivity(Intent(view, LarkInviteActivity::class.java).putExtra("team_id", teamId))
        }

    }

    fun leaveRtcChannel() {
        val engine = AgoraManager.agoraRtcEngine
        engine?.leaveChannel()
    }

    /**
     * Only one listener is held by the manager and exit clears it. Both callbacks are posted to
     * the UI thread before touching members or the adapter, and empty speaker arrays are dropped.
     */
    fun registerAgoraListener() {
        AgoraManager.setAgoraEventListener(object : AgoraEventListener() {
            override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
                if (speakers != null && speakers.isNotEmpty()) {
                    view?. runOnUiThread(Runnable {
                        updateSpeakingStatus(speakers)
                    })
                }
            }

            override fun onUserMuteAudio(uid: Int, muted: Boolean) {
                super.onUserMuteAudio(uid, muted)
                view?. runOnUiThread (Runnable {
                    updateMuteStatus(uid, muted)
                })
            }
        })
    }

    /**
     * Parses a match update, ignores parse failures and updates with no members, works out who
     * cancelled the match, replaces the member list and then refreshes the timer, toasts and start
     * text on the UI thread.
     */
    fun handleMatchUpdate(content: String) {
        val model: LarkMatchModel?
        model = try {
            JSON.parseObject(content, LarkMatchModel::class.java)
        } catch (ex: com.alibaba.fastjson.JSONException) {
            return
        }
        if (model == null || model.members == null || model.members.size == 0) {
            return
        }

        // 如果有人取消了匹配 提示
        var lastCancel = ""
        val members = this.members
        // Computed on the old list before it is replaced, so it says whether everyone was ready
        // before this update.
        val hasAllReady = allMembersReady()
        // A cancel is detected only when the old status is 1 and the new one is 0. If everyone was
        // ready, the name taken is the new owner's (role 1); otherwise it is the first member with
        // gameStatus 0.
        if (teamStatus == 1) {
            if (model.teamStatus == 0) {
                // 获取取消匹配的人的昵称
                for (member in model.members) {
                    if (hasAllReady) {
                        if (member.role == 1) {
                            lastCancel = member.name
                            break
                        }
                    } else {
                        if (member.gameStatus == 0) {
                            lastCancel = member.name
                            break
                        }
                    }
                }
            }
        }

        // Cleared and refilled in place so the adapter's reference stays valid.
        members.clear()
        members.addAll(model.members!!)

        view?.runOnUiThread(Runnable {
            // 匹配计时
            if (model.teamStatus == 1) {
                startTimer()
            } else {
                stopTimer()
            }

            for (i in model.members!!.indices) {
                // teamStatus is still the old value here, because it is updated only after this
                // loop, so the cancel check compares the old and new status.
                if (teamStatus == 1 && model.teamStatus == 0) {
                    if (hasAllReady) {
                        if (model.members!![i].role == 1) {
                            view?.showToastText("已取消匹配")
                        } else {
                            view?.showToastText("$lastCancel 取消了匹配")
                        }
                    } else {
                        if (model.members!![i].gameStatus == 0) {
                            view?.showToastText("已取消匹配")
                            lastCancel = model.members!![i].name
                        } else {
                            view?.showToastText("$lastCancel 取消了匹配")
                        }
                    }
                }

                // Only the row of the signed-in user sets the owner views, the guide popup (shown
                // if its per-user flag is unset and the window has focus) and the start text.
                if (model.members!![i].userId == SettingsStore.userId) {
                    if (model.members!![i].role == 1) {
                        view?.showOwnerViews()
                        if (!PrefsUtils.getUserBoolean(view, SettingsStore.userId, "show_lark_match_guide_popup_window_role", false)) {
                            if (view != null && view!!.isWindowFocused()) {
                                view?.showGuidePopup(true)
                            }
                        }
                        view?.let {
                            if (model.teamStatus == 0) {
                                it.setStartText("快速开始")
                            } else if (model.teamStatus == 1) {
                                it.setStartText("匹配中")
                            }
                        }
                    } else {
                        view?.let {
                            // For a non-owner, any non-zero team status shows the matching text;
                            // otherwise the text depends on that member's own gameStatus.
                            if (model.teamStatus != 0) {
                                it.setStartText("匹配中")
                            } else if (model.members!![i].gameStatus == 1) {
                                it.setStartText("取消准备")
                            } else {
                                it.setStartText("准备")
                            }
                        }
                    }
                }
            }
            // Runs after startTimer or stopTimer above, so the value from the update overrides the
            // 0 that stopTimer writes.
            teamStatus = model.teamStatus

            memberAdapter.setMembers(this.members)
        })
    }

    /**
     * Keeps only real players other than the signed-in user. For example, players me, A (real) and
     * B (not real) save only A's id; the result goes to BooleanObserver, which ignores it.
     */
    fun saveRecentPlayers(members: ArrayList<PlayerModel>?) {
        if (members == null || members.isEmpty()) {
            return
        }
        val profileIds = ArrayList<Int>()
        val mine = SettingsStore.userId
        for (m in members) {
            if (m?.userId == mine) {
                continue
            }
            if (m!!.isReal) {
                profileIds.add(m.userId)
            }
        }
        if (!profileIds.isEmpty()) {
            RecentPlayerDao.saveRecentPlayers(profileIds).observeOn(AndroidSchedulers.mainThread()).subscribe(BooleanObserver())
        }
    }

    fun handleGameInfo(content: String) {
        val model: LarkInfoModel?
        try {
            model = JSON.parseObject(content, LarkInfoModel::class.java)
        } catch (ex: JSONException) {
            return
        }

        // Updates without players are dropped before any UI work is posted.
        if (model == null || model.players == null || model.players!!.size == 0) {
            return
        }
        view?.runOnUiThread (Runnable {
            // Only a game info with songs ends this screen's session. exit runs with finishPage
            // false, so the page stays open while the jump to the game screen is made.
            if (model.songs != null && model.songs!!.size != 0) {
                exit(refreshTeam = false, quit = true, caller = 0, finishPage = false)
                // exit does not clear members, so this count is the team size at the moment the
                // game starts.
                model.teamMemberCount = members.size
                saveRecentPlayers(model.players)
                view?.jumpToLark(model)
            }
        })
    }

    /**
     * Clears the clipboard and the call state, resets the ping interval, and drops the RTC
     * listener, the channel and the IM listener. It then optionally asks the server to remove a
     * member, disposes tracked subscriptions, and finishes the page only when quit and finishPage
     * are both true.
     */
    fun exit(refreshTeam: Boolean, quit: Boolean, caller: Int = 0, finishPage: Boolean = true) {
        UiUtils.setClipboardText("")
        exiting = true
        CallState.setCallState(false, ChannelScene.DEFAULT, null)
        CoreServiceConnector.resetPingInterval()
        AgoraManager.clearAgoraEventListener()
        leaveRtcChannel()
        TIMManager.getInstance().removeMessageListener(this)
        if (refreshTeam) {
            // This request's subscription is not added to disposables, so the dispose call below
            // does not cancel it.
            removeTeamMember(quit, caller)
        }
        dispose()
        if (quit && finishPage) {
            view?.finish()
        }
    }

    /**
     * Accepts a single result and ignores success, error and the subscription.
     */
    internal inner class BooleanObserver : SingleObserver<Boolean> {

        override fun onSubscribe(d: Disposable) {

        }

        override fun onSuccess(t: Boolean) {
        }

        override fun onError(e: Throwable) {}
    }

    /**
     * With quit the signed-in user is removed; otherwise the member at index caller is removed,
     * and the method returns when caller is out of range, so caller 2 with two members sends
     * nothing.
     */
    fun removeTeamMember(quit: Boolean, caller: Int) {
        val userId: Int
        if (quit) {
            userId = SettingsStore.userId
        } else {
            if (caller >= members.size) {
                return
            }
            userId = members.get(caller).userId
        }

        val apiService = ApiClient.apiService
        teamId?.let {
            apiService.removeLarkTeamMember(it, userId).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : PwErrorObserver<JSONObject>() {

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(userJson: JSONObject) {

                }

                override fun onPwError(error: PwError) {
                    // A failure toast is shown only when removing someone else, not when leaving.
                    if (!quit) {
                        view?.showToastText("踢人失败")
                    }
                }
            })
        }

    }

    /**
     * Sends the member game status to the server. A status of 0 resets teamStatus locally before
     * the request, and a loading view is shown on subscribe and dismissed on success or error.
     */
    fun setGameStatus(status: Int) {
        if (status == 0) {
            this.teamStatus = 0
        }
        val params = RequestParams.create()
        params.put("gameStatus", status)
        val body = params.toRequestBody()

        val apiService = ApiClient.apiService
        teamId?.let {
            apiService.markLarkMembersReady(it, body).compose(JsonRxTransformers.ioToMain<LarkMembersReadyModel>()).subscribe(object : PwErrorObserver<LarkMembersReadyModel>() {

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    view?.showLoading(false)
                }

                override fun onNext(larkMembersReadyModel: LarkMembersReadyModel) {
                    view?.dismissLoading()
                }

                // On error an owner's timer is stopped. For others the ready UI goes back to the
                // state before the request, so a failed status 1 shows not ready again.
                override fun onPwError(error: PwError) {
                    if (myRole == 1) {
                        stopTimer()
                    } else  if (status == 1) {
                        view?.setReady(false)
                        view?.setStartText("准备")
                    } else {
                        view?.setReady(true)
                        view?.setStartText("取消准备")
                    }
                    view?.dismissLoading()
                }
            })
        }

    }


    /**
     * Stops at the first entry whose uid is 0 or the user's own id, so later entries in that array
     * are not processed. A volume of 0 clears a member's speaking flag; a non-zero volume sets it
     * unless that member is muted, and only the changed row is redrawn.
     */
    fun updateSpeakingStatus(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>) {
        for (speaker in speakers) {
            if (speaker.uid == 0 || speaker.uid == SettingsStore.userId) { // 自己不修改麦上状态
                break
            } else {
                if (speaker.volume == 0) {
                    for (j in members.indices) {
                        if (speaker.uid == members[j].userId && members[j].isSpeaker) {
                            members[j].isSpeaker = false
                            memberAdapter.notifyItemChanged(j)
                            break
                        }
                    }
                } else {
                    for (j in members.indices) {
                        if (speaker.uid == members[j].userId && !members[j].isSpeaker && !members[j].isMuteAudio) {
                            members[j].isSpeaker = true
                            memberAdapter.notifyItemChanged(j)
                            break
                        }
                    }
                }
            }
        }
    }

    fun updateMuteStatus(uid: Int, mute: Boolean) {
        for (j in members.indices) {
            // Only the row for uid is changed and redrawn. Other members keep their mute state.
            if (uid == members[j].userId && mute) {
                // Muting also clears the speaking flag; unmuting leaves it until the next volume
                // report sets it.
                members[j].isSpeaker = false
                members[j].isMuteAudio = true
                memberAdapter.notifyItemChanged(j)
            } else if (uid == members[j].userId) {
                members[j].isMuteAudio = false
                memberAdapter.notifyItemChanged(j)
            }
        }
    }

    /**
     * Passes the name and the list position to the kick dialog.
     */
    fun confirmKickMember(position: Int) {
        val man = members[position]
        view?.showKickDialog(man.name, position)
    }

    /**
     * Logs errors from the kick-out event stream.
     */
    object KickOutErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            Timber.e("LarkKickOutNotify error = $throwable")
        }
    }

    /**
     * An empty or missing member list in the response is ignored and keeps the current members.
     * While matching is active (teamStatus 1), the adapter is locked after the refresh.
     */
    fun fetchTeamMembers() {
        val apiService = ApiClient.apiService
        teamId?.let {
            apiService.fetchLarkTeamMembers(it).compose(JsonRxTransformers.ioToMain<LarkTeamsModel>()).subscribe(object : ToastErrorObserver<LarkTeamsModel>() {

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(larkTeamsModel: LarkTeamsModel) {
                    if (larkTeamsModel.members == null || larkTeamsModel.members!!.size == 0) {
                        return
                    }
                    this@LarkMatchPresenter.members.clear()
                    this@LarkMatchPresenter.members.addAll(larkTeamsModel.members!!)
                    this@LarkMatchPresenter.memberAdapter.setMembers(this@LarkMatchPresenter.members)

                    if (this@LarkMatchPresenter.teamStatus == 1) {
                        this@LarkMatchPresenter.memberAdapter.isLocked = true
                    }
                }
            })

        }

    }


    /**
     * Returns if the timer is already running. The interval emits 0 after the first second and
     * counts up, so 125 is shown as 02:05. The adapter stays locked while the clock runs.
     */
    fun startTimer() {
        if (timerRunning) {
            return
        }
        view?.showMatching()
        view?.startAnimations()
        timerSubscription?.dispose()
        timerSubscription = null
        view?.setCountDown("00:00")
        timerSubscription = Observable.interval(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { seconds ->
            view?.setCountDown(String.format("%02d:%02d", seconds / 60, seconds % 60))
        })
        memberAdapter.isLocked = true
        timerRunning = true
    }

    /**
     * Also resets teamStatus to 0 and unlocks the adapter, so stopTimer marks the team as no
     * longer matching.
     */
    fun stopTimer() {
        teamStatus = 0
        view?.resetMatchUi()
        view?.setCountDown("00:00")
        view?.stopAnimations()
        memberAdapter.isLocked = false
        timerSubscription?.dispose()
        timerSubscription = null
        timerRunning = false
    }


}
