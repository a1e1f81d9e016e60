/*
 * Runs one live voice room for either its owner or a guest. The room is read from the launching
 * intent; once the record-audio permission is granted, prepareRoom loads the current user, logs
 * into the IM service and calls initLiveRoom, which joins the Agora voice channel and the IM group
 * and starts polling the guest list. Incoming IM custom elements are decoded in onNewMessages and
 * dispatched by msgType to the handle methods. Outgoing ones are built by buildMessageJson and
 * sent through sendMessage or sendImMessage with the same msgType codes. Heartbeat, network,
 * relationship, share, charge and quit notices arrive as ILiveEvent objects and are routed by
 * handleLiveEvent. Timers and requests are registered in compositeDisposable so finishRoom,
 * reached from closeRoom, exitIfOpen and quitAsGuest, can release the channel, the groups and the
 * subscriptions together.
 */
package app.live.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.SparseArray

import app.base.BasePresenter
import app.core.AppConfig
import app.core.AppState
import app.core.CallState
import app.agora.events.AgoraEventListener
import app.agora.events.AgoraManager
import app.api.ApiClient
import app.api.UrlConstants
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.SilentObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.model.types.AudioRoute
import app.model.types.ChannelScene
import app.model.types.RelationType
import app.cache.user.GiftDao
import app.cache.user.UserDao
import app.im.tim.TimManager
import app.live.session.LiveSession
import app.device.monitor.BluetoothHeadsetEvents
import app.device.monitor.HeadsetEvents
import app.device.monitor.TelephoneEvents
import app.activitystack.navigate
import app.packet.CoreServiceConnector
import app.event.JsonRxTransformers
import app.event.EventBus
import app.util.FileManager
import app.util.HashUtil
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.compress.ImageCompressor
import app.drawable.LiveGiftConfig
import app.drawable.LiveState
import app.drawable.ClientPlatform
import app.live.R
import live.adapter.GiftPagerAdapter
import live.adapter.GuestAdapter
import live.adapter.LinkGuestAdapter
import live.adapter.LiveChatAdapter
import live.adapter.LiveGuestAdapter
import app.log.Logger

import com.alibaba.fastjson.JSON
import com.google.gson.JsonObject
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMMessagePriority
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import com.yalantis.ucrop.UCrop

import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.WalletActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.event.TcpConnectStateEvent
import me.zennerel.core.event.live.ILiveEvent
import me.zennerel.core.event.live.LiveQuitEvent
import me.zennerel.core.event.live.LiveStatus
import me.zennerel.core.event.live.ShareEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.gift.GiftCombo
import me.zennerel.core.model.gift.GiftMaterial
import me.zennerel.core.model.live.LiveGuest
import me.zennerel.core.model.live.LiveGuestList
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveRedEnvelope
import me.zennerel.core.model.live.LiveUser
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.event.LiveGiftRefreshEvent
import me.zennerel.live.event.LiveTimeRedEnvelopeEvent
import me.zennerel.live.model.GiftParams
import me.zennerel.live.model.LiveAirBorne
import me.zennerel.live.model.LiveGiftBroadcast
import me.zennerel.live.model.LiveMessage
import me.zennerel.live.model.LiveRedEnvelopeRecord

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements TIMMessageListener, so the presenter itself is registered with TIMManager in loginIm
 * and removed in destroyGroups. The LiveActivity is reached as the nullable view, which is why
 * nearly every UI call goes through ?.
 */
class LiveRoomPresenter(activity: LiveActivity) : BasePresenter<LiveActivity>(activity),
    TIMMessageListener {
    companion object {
        /**
         * Request code passed to ActivityCompat.requestPermissions for RECORD_AUDIO;
         * onPermissionGranted and onPermissionDenied compare against it before acting.
         */
        private const val REQUEST_RECORD = 2307
    }

    /**
     * The current user's guest record, filled from fetchLiveGuests in enterLive. The owner path
     * never calls enterLive, so for the owner it stays null and every guest?. flag check reads as
     * not set.
     */
    private var guest: LiveGuest? = null
    /**
     * Set at the start of closeRoom; once true, onNewMessages, handleLiveEvent and loadGuestList
     * stop doing work.
     */
    private var isExiting = false // 是否正在退出直播间
    /**
     * Set by finishRoom; exitIfOpen checks it so that path does not run teardown a second time.
     */
    var isRoomClosed = false // 直播间是否已经关闭
        private set
    /**
     * Copied from each heartbeat status, 0 when there is no guard, and read by
     * activatePendingGuard, which does nothing while it is 0.
     */
    private var pendingGuardId = 0 // 当前的守护ID
    private var isShowingQuitDialog = false // 是否正在显示退出弹窗
    /**
     * Remembers the countdown envelope being shown; written by handleRedEnvelope and
     * onRedEnvelope.
     */
    private var currentRedEnvelope: LiveRedEnvelope? = null
    /**
     * Only one countdown runs at a time: startRedEnvelopeCountdown cancels the previous one
     * through cancelRedEnvelopeTimer before storing a new interval here.
     */
    private var redEnvelopeTimer: Disposable? = null // 红包倒计时
    /**
     * Decremented once per second by startRedEnvelopeCountdown and posted in a
     * LiveTimeRedEnvelopeEvent on every tick.
     */
    private var joinRtcChannel: Int = 0 // 红包剩余等待秒数
    /**
     * Incremented before each send in sendRedEnvelopeResult and written as the times field, so the
     * first result in a room carries 1; finishRoom resets it to 0.
     */
    private var redEnvelopeTimes = 0 // 红包消息发送次数

    /**
     * IM conversation for the room group. sendMessage and sendImMessage reach it through ?., so
     * anything sent while it is still null is dropped without error; createImGroup sets it for the
     * owner once the group exists.
     */
    var timConversation: TIMConversation? = null
    private var messageAdapter: LiveChatAdapter? = null // 消息列表适配器
    private var guestAvatarAdapter: GuestAdapter? = null //观众列表适配器
    private var linkGuestAdapter: LinkGuestAdapter? = null //连麦观众列表适配器
    private var giftReceiveAdapter: LiveGuestAdapter? = null // 礼物接收列表适配器
    private var delayDisposable: Disposable? = null
    private var audioRoute: AudioRoute = AudioRoute.DEFAULT // 音频输出路由方式
    /**
     * Pixel offset of the first visible guest item. It is captured once, on the first paged merge
     * in updateGuestLists, and reused on later merges to restore the scroll position; -1 means not
     * captured yet.
     */
    private var micPosition: Int = -1
    /**
     * Cursor sent to fetchLiveGuestsPaged: 0 requests the first page and rebuilds the lists, any
     * other value appends. After each response it takes the server's end value, and
     * loadNextGuestPage does nothing while it is 0.
     */
    private var guestPage: Int = 0 // 观众列表的分页位置
    /**
     * Held separately so scheduleGuestRefresh can dispose the pending refresh before starting the
     * next one, keeping at most one refresh timer.
     */
    private var guestRefreshDisposable: Disposable? = null // 观众列表定时刷新

    /**
     * The same list instance is handed to LiveChatAdapter in setupAdapters, so appendMessage and
     * deleteMessages change it in place and then notify the adapter instead of replacing it.
     */
    private val messages = ArrayList<LiveMessage>()
    /**
     * Kept apart from compositeDisposable so animateVoiceScore can clear only the score animation
     * when a new heartbeat arrives, without cancelling other timers.
     */
    private val disposables = CompositeDisposable() // 声优分数动画
    /**
     * Set true in onJoinChannelSuccess for this user's own uid and false in onLeaveChannel;
     * switchAudioRoute does nothing while it is false. It is written from Agora callbacks and read
     * from UI-thread code.
     */
    private var isSpeaking = AtomicBoolean(false) // 是否已加入语音频道
    /**
     * Cleared after the first one-argument sendMessage by a non-owner, which adds the billboard
     * guide message (type 904) once per room.
     */
    private var isFirstBillboard = true // 是否第一次发言
    /**
     * Score last passed to animateVoiceScore and used as the start of the next animation, so each
     * heartbeat animates only the increase.
     */
    private var lastVoiceScore = 0L
    /**
     * Rebuilt by updateBanWords from a comma-separated string on entry and on each heartbeat;
     * sendBanWord and removeBanWord edit it locally between heartbeats.
     */
    var banWords = ArrayList<String>() // 屏蔽的聊天内容
    /**
     * Incremented by voteLive and reported under the chat interaction type by
     * sendInteractionStats, which then resets it.
     */
    private var interactionCount = 0 // 聊天互动次数(发言)
    /**
     * Incremented by increaseLightingCount; sendInteractionStats reports it only when this user is
     * not the owner, and resets it either way.
     */
    private var lightingCount = 0 // 聊天互动次数(点亮)
    /**
     * Read from preferences in initLiveRoom. onNewMessages accepts messages from this group as
     * well as the room group, and destroyGroups quits it.
     */
    private var broomGroupId: String? = null // 全站广播群id
    /**
     * Chooses the direction of toggleSelectAllGuests: true clears the selection back to the first
     * receiver, false selects all. That method reads the flag but does not change it.
     */
    var isGuestMicOn = false // 礼物接收人是否已全选
    /**
     * Time of the last accepted applyForMic call in epoch milliseconds; 0 means no call yet.
     */
    private var lastApplyTime: Long = 0

    /**
     * Property initializers run before the init block, so this is already resolved when init
     * checks liveId.
     */
    val liveInfo: LiveInfo = LiveSession.getLiveInfoExtra(view?.intent ?: Intent()) ?: LiveInfo()
    /**
     * Replaced by the loaded model in prepareRoom. isOwner compares its userId with the owner's,
     * so ownership checks give their real answer only after that point.
     */
    var selfUser: PWUserModel = PWUserModel()
        private set

    init {
        // Without a liveId there is no channel or group to join, so the activity is finished at
        // once.
        if (liveInfo.liveId.isNullOrEmpty()) {
            view?.showToastText("参数错误")
            view?.finish()
        }
    }

    /**
     * 打开直播间榜单页
     */
    fun openRoomReport() {
        view?.showGuestBillBoard(UrlConstants.allRankUrl, liveInfo.liveId)
    }

    /**
     * Owners get the owner ranking page and everyone else the room ranking page; both pass the
     * room id.
     */
    fun showRoomReport() {
        if (isOwner()) {
            openLiveReport()
        } else {
            openRoomReport()
        }
    }

    /**
     * 打开房主的榜单页
     */
    fun openLiveReport() {
        view?.showGuestBillBoard(UrlConstants.newRankUrl, liveInfo.liveId)
    }

    /**
     * 查看房主资料
     */
    fun showLiveInfo() {
        // The owner's id appears twice, once as the room owner and once as the user whose profile
        // is opened; missing owner data falls back to 0.
        view?.showUserInfo(
            liveInfo.liveId, liveInfo.owner?.userId ?: 0, liveInfo.owner?.name,
            liveInfo.owner?.userId ?: 0, selfUser.userId, selfUser.name
        )
    }

    /**
     * 打开钱包页面
     */
    fun openWallet() {
        view?.startActivity(Intent(view, WalletActivity::class.java))
    }

    /**
     * 直播间互动数据上报
     */
    fun sendInteractionStats() {
        // Only counts gathered since the previous call are reported, because both counters are
        // zeroed at the end. The method runs each time a guest-list request is issued and again in
        // closeRoom.
        if (interactionCount > 0) {
            val properties = JSONObject()
            properties.put("live_id", liveInfo.liveId)
            properties.put("owner_uid", liveInfo.owner?.userId)
            properties.put("owner_name", liveInfo.owner?.name)
            properties.put("guest_id", selfUser.userId)
            properties.put("voice_level", liveInfo.owner?.level?.voice?.level)
            properties.put("main_label", liveInfo.label?.mainId)
            properties.put("sub_label", liveInfo.label?.subId)
            properties.put("interac_type", "chat")
            properties.put("interac_count", interactionCount)
            SensorsDataAPI.sharedInstance(view).track("liveRoomInteraction", properties)
        }
        // Lighting is reported only for guests; an owner's lighting count is still reset below
        // without being sent.
        if (lightingCount > 0 && !isOwner()) {
            val properties = JSONObject()
            properties.put("live_id", liveInfo.liveId)
            properties.put("owner_uid", liveInfo.owner?.userId)
            properties.put("owner_name", liveInfo.owner?.name)
            properties.put("guest_id", selfUser.userId)
            properties.put("voice_level", liveInfo.owner?.level?.voice?.level)
            properties.put("main_label", liveInfo.label?.mainId)
            properties.put("sub_label", liveInfo.label?.subId)
            properties.put("interac_type", "lighting")
            properties.put("interac_count", lightingCount)
            SensorsDataAPI.sharedInstance(view).track("liveRoomInteraction", properties)
        }
        interactionCount = 0
        lightingCount = 0
    }

    /**
     * 同步余额
     */
    fun queryBalance() {
        // Pushes the in-memory balance to UserDao; the result is not observed.
        UserDao.updateBalance(selfUser.balance).observeOn(AndroidSchedulers.mainThread()).subscribe()
    }

    /**
     * 加入声网语音频道
     */
    fun joinAgoraChannel() {
        // The channel profile and the audio profile are set before joining. The client role is
        // chosen beforehand by setBroadcasterRole, joinAsGuest or delayJoinAsBroadcaster.
        AgoraManager.agoraRtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        AgoraManager.agoraRtcEngine?.setAudioProfile(
            Constants.AudioProfile.getValue(Constants.AudioProfile.MUSIC_STANDARD),
            Constants.AudioScenario.getValue(Constants.AudioScenario.SHOWROOM)
        )
        // The room id is the channel name and the user id is the Agora uid, which is why the Agora
        // callbacks compare uid with selfUser.userId and with the owner's userId.
        AgoraManager.agoraRtcEngine?.joinChannel("YOUR_AGORA_CHANNEL_KEY", liveInfo.liveId, "i am ${selfUser.userId}", selfUser.userId)
        // Joining unmutes the local stream, so callers that must keep a muted mic
        // (delayJoinAsBroadcaster) mute it again afterwards.
        AgoraManager.agoraRtcEngine?.muteLocalAudioStream(false)
    }

    /**
     * 加入全站广播群
     */
    fun joinBroomGroup() {
        val manager = TIMGroupManager.getInstance()
        val groupId = broomGroupId
        // Skipped only when the preference lookup gave null; the callback ignores the result.
        if (groupId != null) {
            manager.applyJoinGroup(groupId, "join broom", IgnoreCallback)
        }
    }

    /**
     * 离开声网语音频道
     */
    fun leaveAgoraChannel() {
        AgoraManager.agoraRtcEngine?.leaveChannel()
    }

    /**
     * 点亮
     */
    fun increaseLightingCount() {
        // A light is counted, animated locally and broadcast as msgType 13, so every other client
        // plays the same animation from onNewMessages.
        lightingCount++
        AppState.lightNumber = AppState.lightNumber + 1
        showLightingAnimation()
        sendLiveRefresh()
    }

    /**
     * 监听电话状态，通话时暂停语音
     */
    private fun observePhoneState() {
        // Registered once in prepareRoom; the subscription lives until compositeDisposable is
        // disposed in finishRoom.
        compositeDisposable.add(
            TelephoneEvents.create(view!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { state ->
                    if (state == null || state != 2) {
                        if (state != null && state == 0) {
                            if (isOwner()) {
                                // The owner left the channel when state 2 arrived, so it has to
                                // rejoin as broadcaster; a guest only muted and is just unmuted.
                                delayJoinAsBroadcaster()
                            } else {
                                scheduleUnmuteCheck()
                            }
                        }
                    } else if (isOwner()) {
                        // The owner leaves the Agora channel entirely, while a guest stays
                        // connected but stops sending audio.
                        pauseOwnerAudio()
                    } else {
                        muteLocalAudio()
                    }
                })
    }

    /**
     * 退出直播间
     */
    private fun exitLiveRoom() {
        // Guests see the ended-room page with the owner's details; the owner goes straight to
        // closeRoom, whose quitLink path opens the statistics page.
        if (!isOwner()) {
            val data = Bundle()
            data.putInt("ownerId", liveInfo.owner?.userId ?: 0)
            data.putString("ownerName", liveInfo.owner?.name)
            data.putString("ownerAvatar", liveInfo.owner?.avatar)
            data.putString("backgroundUrl", liveInfo.background)
            view?.navigate("/live/LiveEndedActivity", data)
        }
        // quitLink true notifies the server (closeLive for the owner, unlink and clear for a
        // guest); refreshLiveList true asks the live list to reload after teardown.
        closeRoom(true, true)
    }

    fun loadNextGuestPage() {
        // 0 is also the value before any page has arrived, so paging cannot start until the first
        // load has stored the server's end value.
        if (guestPage == 0) {
            return
        }
        loadGuestList()
    }

    /**
     * 选择直播间背景
     */
    fun openAlbumForBackground() {
        // Request code 9001 is matched in handleActivityResult, which crops the first chosen image
        // and then uploads it.
        val albumIntent = Intent(view, AlbumCompatActivity::class.java)
        albumIntent.putExtra("choose", 1)
        albumIntent.putExtra("max_select", 1)
        albumIntent.putExtra("from", "live_background")
        view?.startActivityForResult(albumIntent, 9001)
    }

    /**
     * 显示直播暂停
     */
    private fun showLivePaused() {
        view?.showLivePausedView()
        view?.setBlurBackground(liveInfo.background)
    }

    /**
     * 点亮红地毯提示
     */
    fun voteLive() {
        // Every vote counts as an interaction, but the vote flag and its animation apply only once
        // and only for guests.
        interactionCount++
        if (!liveInfo.isVoted && !isOwner()) {
            liveInfo.isVoted = true
            view?.showVotedAnimation()
        }
    }

    fun exitIfOpen() {
        // Tears down without notifying the server and without setting isExiting, unlike closeRoom.
        if (!isRoomClosed) {
            CallState.setCallState(false, ChannelScene.DEFAULT, null)
            finishRoom()
        }
    }

    /**
     * 查看守护的资料
     */
    fun activatePendingGuard() {
        val guardId = pendingGuardId
        if (guardId == 0) {
            return
        }
        notifyGuestAvatar(guardId)
    }

    /**
     * 连麦结束的处理
     */
    fun onLinkEnded() {
        // Reached from a msgType 16 message naming this user and from handleLiveStatus when the
        // heartbeat no longer reports a link. It drops back to the audience role and refreshes the
        // audio route after 1.5 s.
        guest?.isLink = false
        view?.resetLinkButton()
        view?.hideLinkingView()
        switchToAudience()
        delayRefreshPage()
    }

    private fun hideLinkButton() {
        view?.showLinkRequests()
    }

    /**
     * 自动兑换
     */
    fun autoExchange() {
        // Shows loading while the setting is saved and hides it on success or error; the response
        // body is not used.
        val params = RequestParams.create()
        params.put("autoExchange", true)
        val body = params.toRequestBody()
        ApiClient.apiService.updateLiveSettings(body)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : PwErrorObserver<JSONObject>() {
                override fun onPwError(error: PwError) {
                    view?.dismissLoading()
                }

                override fun onNext(t: JSONObject) {
                    view?.dismissLoading()
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                    view?.showLoading(false)
                }
            })
    }

    /**
     * 延迟刷新音频输出
     */
    private fun delayRefreshPage() {
        // 1.5 s after a role or channel change, reapplies the speaker setting for the current
        // audio route.
        compositeDisposable.add(
            Observable.timer(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    switchAudioRoute()
                })
    }

    /**
     * 切换为主播角色并发布语音流
     */
    private fun setBroadcasterRole() {
        // The broadcaster role is set before joinAgoraChannel, then the linking view is shown.
        AgoraManager.agoraRtcEngine?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        joinAgoraChannel()
        view?.showLinkingView()
    }

    /**
     * 创建房间群聊
     */
    fun createImGroup() {
        // The group id is the room id, so guests join the same id in joinAudioChannel, and
        // onNewMessages matches messages by comparing the conversation peer with liveId.
        val param = TIMGroupManager.CreateGroupParam("AVChatRoom", liveInfo.liveId)
        param.setGroupId(liveInfo.liveId)
        TIMGroupManager.getInstance().createGroup(param, object : TIMValueCallBack<String> {
            // Once the group exists, the owner's conversation is opened, a local-only system
            // notice is shown and any countdown envelope pending for the room is fetched.
            override fun onSuccess(s: String) {
                timConversation = TIMManager.getInstance().getConversation(
                    TIMConversationType.Group,
                    liveInfo.liveId ?: ""
                )
                sendSystemMessage()
                onRedEnvelope(liveInfo.liveId)
            }

            override fun onError(i: Int, s: String) {
                // Error 10025 makes the owner apply to join the existing group through
                // JoinRoomCallback instead of creating it; other errors are ignored.
                if (i == 10025) {
                    TIMGroupManager.getInstance().applyJoinGroup(
                        liveInfo.liveId ?: "",
                        "owner rejoin live",
                        JoinRoomCallback(this@LiveRoomPresenter, true)
                    )
                }
            }
        })
    }

    private fun pauseOwnerAudio() {
        leaveAgoraChannel()
    }

    /**
     * 延迟后重新以主播身份加入语音，静音状态下保持静音
     */
    private fun delayJoinAsBroadcaster() {
        // Waits 500 ms, then rejoins as broadcaster. Because joinAgoraChannel unmutes, a mic that
        // the UI shows as muted is muted again right after.
        compositeDisposable.add(
            Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    setBroadcasterRole()
                    if (view?.isMicMuted() == true) {
                        view?.showMicMuted()
                        AgoraManager.agoraRtcEngine?.muteLocalAudioStream(true)
                    }
                })
    }

    /**
     * 释放群聊
     */
    fun destroyGroups() {
        // The listener is removed first, so no message handlers run while the groups are being
        // left.
        TIMManager.getInstance().removeMessageListener(this)
        // The owner deletes the room group and a guest only quits it; in both cases the local
        // conversation and its messages are deleted.
        if (isOwner()) {
            TIMGroupManager.getInstance().deleteGroup(liveInfo.liveId, DeleteGroupCallback)
        } else {
            TIMGroupManager.getInstance().quitGroup(liveInfo.liveId, QuitGroupCallback)
        }
        TIMManager.getInstance()
            .deleteConversationAndLocalMsgs(TIMConversationType.Group, liveInfo.liveId)
        val manager = TIMGroupManager.getInstance()
        val groupId = broomGroupId
        // The broadcast group is quit only when an id was read.
        if (groupId != null) {
            manager.quitGroup(groupId, QuitRoomCallback)
            TIMManager.getInstance()
                .deleteConversationAndLocalMsgs(TIMConversationType.Group, broomGroupId)
        }
    }

    /**
     * 恢复直播间背景
     */
    private fun resetLiveBackground() {
        view?.hideCoverView()
        // The room background is reapplied only when the view reports a non-empty background tag;
        // the tag is cleared either way.
        val tag: CharSequence? = view?.currentBackgroundTag()
        if (!tag.isNullOrEmpty()) {
            view?.setLiveBackground(liveInfo.background)
        }
        view?.setBackgroundTag(null)
    }

    /**
     * 发送随机点数消息 msgType=30
     */
    fun sendRandomGreeting() {
        // Random.nextInt(6) gives 0..5. Type 30 is a count type, so buildMessageJson puts the
        // value in the count field; a roll of 4 is sent as count "4".
        sendMessage(Random.nextInt(6).toString(), 30)
    }

    /**
     * 发送三个随机点数消息 msgType=31
     */
    fun sendRandomCheer() {
        // Type 31 carries three values, each 0..5, in countArray; the content stays empty.
        sendMessage("", 31, countArray = intArrayOf(Random.nextInt(6), Random.nextInt(6), Random.nextInt(6)))
    }

    /**
     * 发送随机数消息 msgType=33
     */
    fun sendRandomLike() {
        // Random.nextInt(3) yields 0, 1 or 2 as the count.
        sendMessage(Random.nextInt(3).toString(), 33)
    }

    /**
     * 提示关注了声优
     */
    private fun sendFollowedMessage() {
        // Guarded by a flag on liveInfo, so the followed notice is sent at most once per LiveInfo
        // instance even if the relationship event repeats.
        if (!liveInfo.isFollowMessageSent) {
            liveInfo.isFollowMessageSent = true
            // Names longer than 10 characters are cut by trimContent; a 12-character name becomes
            // its first 10 characters plus "...".
            sendMessage(trimContent(selfUser.name) + ": 喜欢了声优", 12)
        }
    }

    /**
     * 发送随机数消息 msgType=32
     */
    fun sendType32Message() {
        // Random.nextInt(2) yields 0 or 1.
        sendMessage(Random.nextInt(2).toString(), 32)
    }

    /**
     * 通知刷新 msgType=13
     */
    fun sendLiveRefresh() {
        val data = JSONObject()
        data.put("msgType", 13)
        // Sent at low priority and without a local copy; the sender already played the animation
        // in increaseLightingCount.
        sendImMessage(data.toString(), TIMMessagePriority.Low)
    }

    /**
     * 申请上麦
     */
    fun applyForMic() {
        // At most one application per 10 s. Applying at t=0 and again at t=4000 ms shows the
        // toast; at t=10000 ms the difference is not below 10000, so the request goes through.
        if (lastApplyTime > 0 && System.currentTimeMillis() - lastApplyTime < 10000) {
            view?.showToastText("上麦申请间隔不可小于10秒")
            return
        }
        // The time is recorded before the branch, so a manager's direct link also starts the 10 s
        // window.
        lastApplyTime = System.currentTimeMillis()
        // A manager who is not linked links directly through the server; everyone else posts a
        // style 1 system message asking to join the mic.
        if (guest?.isManager == true && guest?.isLink != true) { // 场控直接上麦
            sendLinkRequest(true)
            return
        }
        sendMessage(trimContent(selfUser.name) + " 想上麦聊一聊", 12, 1)
    }

    /**
     * 通知直播间背景已更新 msgType=18
     */
    private fun sendBackgroundUpdate() {
        val data = JSONObject()
        data.put("background", liveInfo.background)
        data.put("msgType", 18)
        // Receivers apply it in handleBackgroundUpdate only if the sender is the owner and the url
        // differs from theirs.
        sendImMessage(data.toString(), TIMMessagePriority.High)
    }

    /**
     * 发送空降消息
     */
    fun sendAirborneMessage() {
        // The notice is shown locally first, then broadcast as msgType 14 with the sender's levels
        // and flags; receivers show it through handleAirborne.
        val name = trimContent(selfUser.name)
        val content = "$name: 空降成功"
        val airBorne = LiveAirBorne()
        airBorne.content = content
        airBorne.user = guest
        view?.showAirborne(airBorne)
        val data = JSONObject()
        val user = JSONObject()
        user.put("userId", selfUser.userId)
        val userLevel = JSONObject()
        val krypton = JSONObject()
        krypton.put("score", guest?.level?.krypton?.score)
        krypton.put("level", guest?.level?.krypton?.level)
        userLevel.put("krypton", krypton)
        val voice = JSONObject()
        voice.put("score", guest?.level?.voice?.score)
        voice.put("level", guest?.level?.voice?.level)
        userLevel.put("voice", voice)
        user.put("level", userLevel)
        user.put("cpLevel", guest?.cpLevel)
        user.put("isFresh", guest?.isFresh)
        user.put("isGuard", guest?.isGuard)
        data.put("user", user)
        data.put("content", content)
        data.put("msgType", 14)
        sendImMessage(data.toString())
        // New users also announce themselves with msgType 20, which handleFreshGuide shows only to
        // the owner and managers.
        if (guest?.isFresh == true) {
            val freshObject = JSONObject()
            freshObject.put("userId", selfUser.userId)
            freshObject.put("content", view?.getString(R.string.live_message_guide_mengxin, name))
            freshObject.put("msgType", 20)
            sendImMessage(freshObject.toString())
        }
    }

    /**
     * 在本地显示一条系统消息
     */
    fun sendSystemMessage() {
        val activity = view
        if (activity != null) {
            val string = activity.getString(R.string.live_system_message)
            // Sent with localOnly, so only this device sees it.
            if (string != null) {
                sendMessage(string, 12, localOnly = true)
            }
        }
    }

    /**
     * 根据音频路由切换扬声器
     */
    private fun switchAudioRoute() {
        // Speaker changes are applied only after this user has joined the channel.
        if (!isSpeaking.get()) {
            return
        }
        when (audioRoute) {
            AudioRoute.EARPHONE -> {
                AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(false)
            }
            // With a Bluetooth headset, a linked guest turns the speakerphone off and an unlinked
            // guest turns it on; the owner's setting is left unchanged.
            AudioRoute.BLUETOOTH -> {
                if (!isOwner()) {
                    if (guest?.isLink == true) {
                        AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(false)
                    } else {
                        AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(true)
                    }
                }
                Logger.d("headset set isBluetoothScoOn = true startBluetoothSco")
            }
            else -> {
                AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(true)
                Logger.d("headset speaker phone")
            }
        }
    }

    fun onStartRecord() {
        requestRecordPermission()
    }

    override fun onNewMessages(messages: MutableList<TIMMessage>): Boolean {
        // During teardown every message is reported as handled without being processed.
        if (isExiting) {
            return true
        }
        for (message in messages) {
            val peer = message.conversation.peer
            // Only the room group and the site-wide broadcast group are handled; messages from any
            // other conversation are skipped.
            if (liveInfo.liveId != peer && broomGroupId != peer) {
                continue
            }
            val userId: Int
            try {
                // Senders are numeric user ids; a sender that does not parse as an Int is skipped
                // with all its elements.
                userId = message.sender.toInt()
            } catch (e: NumberFormatException) {
                Logger.d("wrt e: ${e.printStackTrace()} ---${e.message}")
                continue
            }
            var index = 0
            while (index < message.elementCount) {
                val element = message.getElement(index)
                // The index is advanced before the type check, so the continue statements below
                // cannot loop on the same element.
                index++
                if (element !is TIMCustomElem) {
                    continue
                }
                // Only custom elements carry the JSON payload; for msgType 1, handleChatMessage
                // reads the text element separately.
                val json = String(element.data, Charsets.UTF_8)
                Logger.d("wrt onNewMessages: $userId $json")
                val data: JSONObject
                try {
                    data = JSONObject(json)
                } catch (e: JSONException) {
                    Logger.d("wrt e111: ${e.printStackTrace()} ---${e.message}")
                    continue
                }
                // A missing msgType reads as 0 and, like any unknown type, matches no branch.
                // Handlers that touch views post to the UI thread themselves.
                when (data.optInt("msgType")) {
                    1 -> handleChatMessage(message, json, userId)
                    11 -> handleGiftCombo(json)
                    12 -> handleSystemMessage(json, userId)
                    13 -> view?.runOnUiThread { showLightingAnimation() }
                    14 -> handleAirborne(json)
                    15 -> handleInvite(data)
                    // A link-ended message goes to the whole room, so only the user it names
                    // reacts.
                    16 -> if (data.optInt("userId") == selfUser.userId) {
                        view?.runOnUiThread { onLinkEnded() }
                    }
                    17 -> handleInviteReject(data)
                    18 -> handleBackgroundUpdate(data.optString("background"), userId) //修改直播间背景
                    19 -> handleLevelUpdate(json, userId) //用户等级更新
                    20 -> handleFreshGuide(data)
                    21 -> handleVipGift(data, userId)
                    22 -> handleGiftBroadcast(data) //广播礼物消息
                    30, 31, 32, 33 -> handleCountMessage(json, userId)
                    34 -> handleRedEnvelope(json)
                    35 -> handleRedEnvelopeReply(json)
                }
            }
        }
        return true
    }

    fun requestRecordPermission() {
        // If the permission is already held, the room is prepared at once; otherwise the answer
        // arrives in onPermissionGranted or onPermissionDenied with REQUEST_RECORD.
        if (PermissionUtils.hasAllPermissions(view, "android.permission.RECORD_AUDIO")) {
            prepareRoom()
        } else {
            ActivityCompat.requestPermissions(
                view!!,
                arrayOf("android.permission.RECORD_AUDIO"),
                REQUEST_RECORD
            )
        }
    }

    /**
     * 初始化房间界面和列表
     */
    fun setupAdapters() {
        view?.setLiveBackground(liveInfo.background)
        liveInfo.owner?.let { owner ->
            view?.setOwnerAvatar(owner.avatar)
            view?.setOwnerGender(owner.gender)
            view?.setOwnerName(owner.name)
        }
        view?.setGuestNumber(formatGuestNumber())

        // Avatar taps in the guest, link and chat lists all open the tapped user's profile through
        // notifyGuestAvatar.
        guestAvatarAdapter = GuestAdapter(ArrayList(), view!!) { i: Int ->
            notifyGuestAvatar(i)
        }
        view?.setupGuestAvatarListView(guestAvatarAdapter)

        linkGuestAdapter = LinkGuestAdapter(ArrayList(), view!!) { i: Int ->
            notifyGuestAvatar(i)
        }
        view?.setupLinkGuestAvatarListView(linkGuestAdapter)

        // The chat adapter shares the messages list and gets callbacks for profile taps, message
        // removal (which runs guide actions in deleteMessages), kickGuest (limited to owner and
        // managers) and hideLinkButton.
        messageAdapter = LiveChatAdapter(
            messages,
            view!!, { i: Int -> notifyGuestAvatar(i) },
            { message: LiveMessage -> deleteMessages(message) },
            { i: Int -> kickGuest(i) },
            { hideLinkButton() }
        )
        messageAdapter?.setUserIds(selfUser.userId, liveInfo.owner?.userId)
        view?.setupTableViewChat(messageAdapter)

        // Only guests see the follow control; its state comes from the relationship stored in
        // liveInfo.
        if (!isOwner()) {
            if (isFriendRelation()) {
                view?.showFollowed()
            } else {
                view?.showFollowButton()
            }
        }
    }

    /**
     * 打开分享
     */
    fun showShareDialog() {
        view?.showShareDialog(liveInfo.liveId, isOwner(), liveInfo.owner?.name, liveInfo.owner?.avatar)
    }

    fun showCategoryDialog() {
        view?.showCategoryDialog(liveInfo.liveId, liveInfo.owner?.gender ?: 1)
    }

    /**
     * 打开礼物面板
     */
    fun setupGiftPager() {
        val activity = view
        // The first call builds the gift pager and the receiver adapter; later calls only refresh
        // the receivers and post LiveGiftRefreshEvent to the existing pages.
        if (activity != null && !activity.isGiftPanelReady()) { // 礼物面板未初始化
            val params = GiftParams()
            params.roomId = liveInfo.liveId
            params.ownerId = liveInfo.owner?.userId ?: 0
            params.userId = selfUser.userId
            params.name = selfUser.name
            params.avatar = selfUser.avatar
            view?.setGiftPagerAdapter(GiftPagerAdapter(3, view!!.supportFragmentManager!!, params))
            view?.showGiftPanel()
            val receiverView = view
            if (receiverView != null) {
                // The owner's id, or -1 when unknown, is passed to the receiver adapter; its
                // selection callback feeds updateMicState.
                giftReceiveAdapter = LiveGuestAdapter(receiverView, liveInfo.owner?.userId ?: -1) { s: Int, l: Int ->
                    updateMicState(s, l)
                }
                if (giftReceiveAdapter != null) {
                    view?.setReceiveGiftAvatarAdapter(giftReceiveAdapter!!)
                    refreshGiftReceivers()
                }
            }
        } else {
            refreshGiftReceivers()
            view?.showGiftPanel()
            EventBus.getDefault().post(LiveGiftRefreshEvent())
        }
        // The balance label is refreshed from selfUser.balance on every open.
        setBalance(selfUser.balance)
    }

    /**
     * 定时在消息列表中插入引导提示
     */
    fun scheduleGuideMessages() {
        // One check 30 s after entry. With gift value above 0, a follower gets the share hint if
        // sharing is enabled, and a non-follower gets the follow hint plus a share hint 30 s later
        // if they have followed by then. With no gift value, the gift hint is shown.
        compositeDisposable.add(Observable.timer(30L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (liveInfo.giftValue > 0L) {
                    if (isFriendRelation()) {
                        if (AppConfig.isShareEnabled) {
                            addGuideMessage(view?.getString(R.string.live_message_guide_share), 903)
                        }
                    } else {
                        addGuideMessage(view?.getString(R.string.live_message_guide_like), 901)
                        compositeDisposable.add(Observable.timer(30L, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                if (isFriendRelation() && AppConfig.isShareEnabled) {
                                    addGuideMessage(view?.getString(R.string.live_message_guide_share), 903)
                                }
                            })
                    }
                } else {
                    addGuideMessage(view?.getString(R.string.live_message_guide_gift), 902)
                }
            })
    }

    /**
     * 播放点亮动画
     */
    private fun showLightingAnimation() {
        // Plays the animation three times per light, using the owner's voice level and avatar.
        val level = liveInfo.owner?.level?.voice?.level ?: 0
        val avatar = liveInfo.owner?.avatar
        for (i in 0..2) {
            view?.playLightingAnimation(level, avatar)
        }
    }

    /**
     * 网络断开时的界面
     */
    fun updateLiveHeaderAfterNet() {
        view?.showNetworkErrorView()
        view?.setBlurBackground(liveInfo.background)
    }

    /**
     * 定时显示推广消息
     */
    fun setupLivePromotion() {
        // The promotion content is read again when the 60 s timer fires, so a change to
        // liveInfo.promotion in between is shown.
        val promotion = liveInfo.promotion
        if (promotion != null && promotion.enable) {
            compositeDisposable.add(Observable.timer(60L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    addGuideMessage(liveInfo.promotion?.content, 905)
                })
        }
    }

    fun openWebView() {
        view?.showGuestBillBoard(UrlConstants.monthRankUrl, liveInfo.liveId)
    }

    /**
     * 取消红包倒计时
     */
    private fun cancelRedEnvelopeTimer() {
        // Disposes only a running timer and clears the field in every case, so it can be called
        // when no countdown is active.
        if (redEnvelopeTimer != null && !redEnvelopeTimer!!.isDisposed) {
            redEnvelopeTimer?.dispose()
        }
        redEnvelopeTimer = null
    }

    /**
     * 切换自己的麦克风静音
     */
    fun toggleMute() {
        val isMute: Boolean
        // The UI mute state decides the direction: the button, the Agora stream and this user's
        // row in the link list are flipped together, then the new state is sent to the server.
        if (view?.isMicMuted() == true) {
            view?.showMicOpened()
            AgoraManager.agoraRtcEngine?.muteLocalAudioStream(false)
            isMute = false
        } else {
            view?.showMicMuted()
            AgoraManager.agoraRtcEngine?.muteLocalAudioStream(true)
            isMute = true
        }
        setMicMute(isMute)

        val params = RequestParams.create()
        params.put("isMute", isMute)
        val body = params.toRequestBody()
        val api = ApiClient.apiService
        api.setLiveGuestMic(liveInfo.liveId, selfUser.userId, body)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : PwErrorObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                // Server errors are ignored and the local mute state is kept.
                override fun onPwError(error: PwError) {
                }

                override fun onNext(t: JSONObject) {
                }
            })
    }

    private fun setMicMute(isMute: Boolean) {
        // Finds this user's row by userId and updates only that row; nothing happens if the user
        // is not in the link list.
        linkGuestAdapter?.let { adapter ->
            val size = adapter.getGuests().size
            for (i in 0 until size) {
                if (selfUser.userId == adapter.getGuests()[i].userId) {
                    adapter.getGuests()[i].isMute = isMute
                    adapter.notifyItemChanged(i)
                    break
                }
            }
        }
    }

    /**
     * 全选或取消全选礼物接收人
     */
    fun toggleSelectAllGuests() {
        giftReceiveAdapter?.let { pagerAdapter ->
            val guestsData = pagerAdapter.userInfoList
            // Clearing the selection keeps the first receiver selected, which is the owner when
            // the list comes from refreshGiftReceivers.
            if (isGuestMicOn) {
                view?.setAllSelected(false)
                for (guestData in guestsData) {
                    guestData.isSelected = false
                }
                giftReceiveAdapter?.clearSelectedGuests()
                guestsData[0].isSelected = true
                giftReceiveAdapter?.addSelectedGuest(guestsData[0])
            } else {
                view?.setAllSelected(true)
                for (guestData in guestsData) {
                    guestData.isSelected = true
                }
                giftReceiveAdapter?.setSelectedGuests(guestsData)
            }
            giftReceiveAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 初始化直播间
     */
    private fun initLiveRoom() {
        // Read before anything joins, so joinBroomGroup and onNewMessages see the broadcast group
        // id.
        broomGroupId = PrefsUtils.getString2(view, "liveBroadcastRoomId", "")
        view?.initRoomViews()
        // Ban words start from the room info; each heartbeat replaces them later.
        updateBanWords(liveInfo.banWords)
        if (isOwner()) {
            // Records that the user is in this room, as owner or guest; closeRoom and exitIfOpen
            // reset it to DEFAULT.
            CallState.setCallState(true, ChannelScene.LIVE_OWNER, liveInfo.liveId)
            view?.showOwnerViews()
            view?.showOwnerTools()
            // The owner can start at once; a guest first needs its guest record, so enterLive
            // fetches it and then calls startLive.
            startLive()
        } else {
            CallState.setCallState(true, ChannelScene.LIVE_GUEST, liveInfo.liveId)
            view?.showGuestViews()
            view?.showGuestTools()
            enterLive()
        }
        // The socket pings every 10 s while in the room. The heartbeat's status is delivered as
        // LiveStatus events through EventBus and handled by handleLiveStatus.
        CoreServiceConnector.setPingInterval(10L)
    }

    /**
     * 根据直播状态开始直播或观看
     */
    private fun startLive() {
        if (isOwner()) {
            // Rooms of the app platform type join voice. Rooms of the web type only set up lists
            // and IM groups, without registering the EventBus or Agora listeners.
            if (liveInfo.liveType == ClientPlatform.APP.value) {
                val state = liveInfo.state
                if (state == LiveState.CLOSED.value) {
                    exitLiveRoom()
                } else if (state == LiveState.ON_PAUSE.value) {
                    // A paused room rejoins after 500 ms through delayJoinAsBroadcaster, keeping a
                    // muted mic muted; the live branch below joins at once and starts the live
                    // timer.
                    setupAdapters()
                    registerEventListeners()
                    delayJoinAsBroadcaster()
                    createImGroup()
                    joinBroomGroup()
                    loadGuestList()
                } else {
                    setupAdapters()
                    registerEventListeners()
                    setBroadcasterRole()
                    createImGroup()
                    joinBroomGroup()
                    view?.startLiveTimer()
                    loadGuestList()
                }
            } else if (liveInfo.liveType == ClientPlatform.WEB.value) {
                if (liveInfo.state == LiveState.CLOSED.value) {
                    exitLiveRoom()
                } else {
                    setupAdapters()
                    createImGroup()
                    joinBroomGroup()
                    loadGuestList()
                }
            }
        } else {
            // For guests, CLOSED exits, while ON_PAUSE and ON_LIVE both enter, with the paused
            // view added for ON_PAUSE. Any other state only sets up the promotion.
            val state = liveInfo.state
            if (state == LiveState.CLOSED.value) {
                exitLiveRoom()
            } else if (state == LiveState.ON_PAUSE.value || state == LiveState.ON_LIVE.value) {
                setupAdapters()
                registerEventListeners()
                joinAsGuest()
                // Joins the room's IM group; joinAsGuest above joins the Agora channel.
                joinAudioChannel()
                joinBroomGroup()
                loadGuestList()
                scheduleGuideMessages()
                if (liveInfo.state == LiveState.ON_PAUSE.value) {
                    showLivePaused()
                }
            }
        }
        // Runs after every branch, including CLOSED once exit has started.
        setupLivePromotion()
    }

    /**
     * 获取到录音权限后进入房间
     */
    fun prepareRoom() {
        view?.showPreparing()
        // Everything below depends on selfUser, so listeners, IM login and room setup wait for the
        // loaded model.
        loadSelfUser { model: PWUserModel ->
            selfUser = model
            // The global light counter restarts at 0 for each room entry.
            AppState.lightNumber = 0
            observePhoneState()
            observeAudioRoute()
            loginIm()
            initLiveRoom()
        }
    }

    /**
     * 是否关注
     */
    private fun isFriendRelation(): Boolean {
        // Five relationship codes count as following, including the block variants.
        return liveInfo.relationship == RelationType.TYPE_FRIEND.code
                || liveInfo.relationship == RelationType.TYPE_FRIEND_BLOCK_INTER.code
                || liveInfo.relationship == RelationType.TYPE_FRIEND_BLOCK.code
                || liveInfo.relationship == RelationType.TYPE_FRIEND_BLOCKED.code
                || liveInfo.relationship == RelationType.TYPE_FAVORITE.code
    }

    /**
     * 当前用户是否是房主
     */
    fun isOwner(): Boolean {
        // The elvis operator binds tighter than ==, so a missing owner compares the user id
        // against -1.
        return selfUser.userId == liveInfo.owner?.userId ?: -1
    }

    /**
     * Only the record-audio request starts room preparation; other request codes are ignored here.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == REQUEST_RECORD) {
            prepareRoom()
        }
    }

    /**
     * 礼物连击消息
     */
    fun handleGiftCombo(json: String) {
        val combo: GiftCombo?
        try {
            // A malformed payload is dropped silently.
            combo = JSON.parseObject(json, GiftCombo::class.java)
        } catch (e: com.alibaba.fastjson.JSONException) {
            return
        }
        // A combo is played only when gift, sender and receiver are present; the receiver is
        // flagged as owner when its id matches the room owner's.
        if (combo?.gift != null && combo.sender != null) {
            val receiver = combo.receiver
            if (receiver != null) {
                receiver.isOwner = receiver.userId == liveInfo.owner?.userId
                view?.runOnUiThread {
                    view?.playGiftCombo(combo)
                }
            }
        }
    }

    /**
     * 查看用户资料
     */
    fun notifyGuestAvatar(i: Int) {
        view?.showUserInfo(
            liveInfo.liveId, liveInfo.owner?.userId ?: 0, liveInfo.owner?.name,
            i, selfUser.userId, selfUser.name
        )
    }

    /**
     * 登录腾讯云并监听消息
     */
    private fun loginIm() {
        // Logs in only when no IM user is logged in; the listener is added in both cases, so this
        // presenter receives room messages.
        if (TextUtils.isEmpty(TIMManager.getInstance().loginUser)) {
            TimManager.loginTim(selfUser.userId)
        } else {
            Logger.d("腾讯云已经连接上")
        }
        TIMManager.getInstance().addMessageListener(this)
    }

    /**
     * 监听耳机和蓝牙的状态
     */
    private fun observeAudioRoute() {
        val activity = view
        if (activity != null) {
            // combineLatest emits only after both the wired headset and the Bluetooth sources have
            // emitted once, then on every change of either; HeadsetRouteFunction merges the two
            // into one route.
            compositeDisposable.add(
                Observable.combineLatest(
                    HeadsetEvents.create(activity),
                    BluetoothHeadsetEvents.create(activity),
                    HeadsetRouteFunction
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { route: AudioRoute ->
                        if (route != audioRoute) {
                            // Only a change of route is stored and applied.
                            audioRoute = route
                            switchAudioRoute()
                        }
                    })
        }
    }

    fun registerEventListeners() {
        // Live events from EventBus are handled on the main thread through handleLiveEvent.
        compositeDisposable.add(
            EventBus.getDefault().observe(ILiveEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> handleLiveEvent(event) })

        AgoraManager.setAgoraEventListener(
            object : AgoraEventListener() {
                override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
                    isSpeaking.set(false)
                }

                override fun onUserJoined(uid: Int, elapsed: Int) {
                    val owner = liveInfo.owner
                    // The owner joining or rejoining restores the room background, and the owner
                    // going offline shows the paused view.
                    if (owner != null && uid == owner.userId) {
                        view?.runOnUiThread {
                            resetLiveBackground()
                        }
                    }
                }

                override fun onUserOffline(uid: Int, reason: Int) {
                    val owner = liveInfo.owner
                    if (owner != null && uid == owner.userId) {
                        view?.runOnUiThread {
                            showLivePaused()
                        }
                    }
                }

                override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                    // Only this user's own join marks it as speaking, but the audio route is
                    // refreshed after 1.5 s on any join success.
                    if (uid == selfUser.userId) {
                        isSpeaking.set(true)
                    }
                    delayRefreshPage()
                }

                override fun onRejoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                    val owner = liveInfo.owner
                    if (owner != null && uid == owner.userId) {
                        view?.runOnUiThread {
                            resetLiveBackground()
                        }
                    }
                }

                override fun onAudioVolumeIndication(
                    speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?,
                    totalVolume: Int
                ) {
                    // Empty batches are dropped before posting to the UI thread.
                    if (speakers != null && speakers.isNotEmpty()) {
                        view?.runOnUiThread {
                            handleVolumeInfo(speakers)
                        }
                    }
                }

                override fun onUserMuteAudio(uid: Int, muted: Boolean) {
                    super.onUserMuteAudio(uid, muted)
                    view?.runOnUiThread { updateGuestMute(uid, muted) }
                }

                override fun onConnectionLost() {
                }
            }
        )
    }

    /**
     * 加载观众列表
     */
    private fun loadGuestList() {
        val channelId = liveInfo.liveId
        if (!channelId.isNullOrEmpty() && !isExiting) {
            ApiClient.apiService.fetchLiveGuestsPaged(liveInfo.liveId, guestPage)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LiveGuestList>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    // Lists are merged while guestPage still holds the requested page, and only
                    // then is guestPage advanced; in the other order, updateGuestLists would treat
                    // the first page as a later one.
                    override fun onNext(t: LiveGuestList) {
                        view?.finishGuestRefresh()
                        updateGuestLists(t.guests, t.hasMore)
                        guestPage = t.end
                        // The server interval sets the next full refresh; 0 or less becomes 10 s
                        // in scheduleGuestRefresh.
                        scheduleGuestRefresh(t.interval.toLong())
                    }

                    override fun onPwError(error: PwError) {
                        // 40005 exits as for a closed room, and 40301 tears down without notifying
                        // the server; any other error retries after 10 s.
                        if (error.code == 40005) {
                            exitLiveRoom()
                        } else if (error.code == 40301) {
                            closeRoom(false) // 直播间关闭了
                        } else {
                            view?.finishGuestRefresh()
                            guestAvatarAdapter?.notifyDataSetChanged()
                            scheduleGuestRefresh(10L) // 10s 后再重试一次
                        }
                    }
                })
            // Stats are flushed each time a guest-list request is issued, whatever its outcome.
            sendInteractionStats()
        }
    }

    /**
     * 刷新礼物接收人列表
     */
    fun refreshGiftReceivers() {
        // Owner plus three linked guests, one with isBanGift, gives three receivers: the owner and
        // two guests.
        val guests = ArrayList<LiveGuest>()
        // 房主排在第一个
        val owner = LiveGuest()
        owner.userId = liveInfo.owner?.userId ?: 0
        owner.name = liveInfo.owner?.name
        owner.avatar = liveInfo.owner?.avatar
        guests.add(owner)
        val linkGuests: List<LiveGuest>? = linkGuestAdapter?.getGuests()
        if (linkGuests != null) {
            for (linkGuest in linkGuests) {
                // Linked guests flagged isBanGift cannot receive gifts. Every receiver left in the
                // list is shown; the adapter preselects the first one (the owner).
                if (!linkGuest.isBanGift) {
                    guests.add(linkGuest)
                }
            }
        }
        // The adapter is reset before refilling, so receivers from the previous list do not
        // remain.
        giftReceiveAdapter?.reset()
        giftReceiveAdapter?.addUserInfoList(guests)
        view?.setReceiverCount(guests.size)
    }

    /**
     * 更新余额
     */
    fun setBalance(balance: Int) {
        // Updates only the in-memory balance and the label; queryBalance is what writes it to
        // UserDao.
        selfUser.balance = balance
        view?.setBalanceText("余额:$balance")
    }

    fun sendUnmutedMessage(name: String?) {
        sendMessage("$name 被解除禁言", 12)
    }

    /**
     * Null until setupGiftPager has created the receiver adapter.
     */
    fun getSelectedReceivers(): ArrayList<LiveGuest>? {
        return giftReceiveAdapter?.selectedUserInfoList
    }

    /**
     * 切换为观众角色
     */
    fun switchToAudience() {
        AgoraManager.agoraRtcEngine?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
    }

    /**
     * 切换为主播角色
     */
    private fun switchToBroadcaster() {
        AgoraManager.agoraRtcEngine?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
    }

    /**
     * 以观众身份加入语音
     */
    fun joinAsGuest() {
        // The audience role is set before joinAgoraChannel, and the link controls are reset to
        // their unlinked state.
        AgoraManager.agoraRtcEngine?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        view?.resetLinkButton()
        view?.hideLinkingView()
        joinAgoraChannel()
    }

    /**
     * 观众进入直播间
     */
    fun enterLive() {
        ApiClient.apiService.fetchLiveGuests(liveInfo.liveId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : PwErrorObserver<LiveGuest>() {
                // The guest record is stored before startLive, since startLive and later message
                // handlers read guest flags such as isManager and isLink.
                override fun onNext(t: LiveGuest) {
                    guest = t
                    startLive()
                }

                override fun onPwError(error: PwError) {
                    val code = error.code
                    // 20005 goes through exitLiveRoom, which shows the ended page and notifies the
                    // server. 40301 shows the message in the quit dialog and any other code toasts
                    // it; both close without notifying the server.
                    if (code != 20005) {
                        if (code != 40301) {
                            view?.showToastText(error.msg)
                            closeRoom(false)
                        } else {
                            view?.showQuitDialog(error.msg)
                            closeRoom(false)
                        }
                    } else {
                        exitLiveRoom()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun getDefaultMessage(): String {
                    return "进入房间失败"
                }
            })
    }

    /**
     * 加入直播间群聊
     */
    fun joinAudioChannel() {
        // JoinRoomCallback receives false for a guest join; createImGroup passes true for an owner
        // rejoin.
        TIMGroupManager.getInstance().applyJoinGroup(
            liveInfo.liveId ?: "",
            "guest join live",
            JoinRoomCallback(this, false)
        )
    }

    /**
     * 关闭本地语音流
     */
    private fun muteLocalAudio() {
        AgoraManager.agoraRtcEngine?.muteLocalAudioStream(true)
    }

    /**
     * 延迟后未静音时恢复本地语音流
     */
    private fun scheduleUnmuteCheck() {
        // Waits 500 ms after state 0 and unmutes only if the UI does not show the mic as muted.
        compositeDisposable.add(
            Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (view?.isMicMuted() != true) {
                        AgoraManager.agoraRtcEngine?.muteLocalAudioStream(false)
                    }
                })
    }

    fun sendKickedMessage(duration: Int, guestName: String) {
        // Durations 1, 2 and 3 map to 5 minutes, 30 minutes and the rest of this live; any other
        // value leaves the time text empty.
        val time = when (duration) {
            1 -> "5分00秒"
            2 -> "30分00秒"
            3 -> "本次直播"
            else -> ""
        }
        // Names are shortened to 6 characters here; a 9-character name becomes its first 6
        // characters plus "...".
        sendMessage(trimContent(guestName, 6) + " 被踢出 " + time + " 不得进入", 12)
    }

    /**
     * The wording names who picked the user: a manager or the owner.
     */
    private fun sendLinkJoinedMessage(byManager: Boolean) {
        if (byManager) {
            sendMessage("场控钦点了 " + selfUser.name + " 参与连麦", 12)
        } else {
            sendMessage("声优钦点了 " + selfUser.name + " 参与连麦", 12)
        }
    }

    /**
     * 在本地插入一条引导消息
     */
    private fun addGuideMessage(content: String?, msgType: Int) {
        // Null or empty text, such as getString through a null view, adds nothing.
        if (content.isNullOrEmpty()) {
            return
        }
        val message = LiveMessage()
        message.msgType = msgType
        message.content = content
        appendMessage(message)
    }

    fun onChargeSuccess(price: Int) {
        // The ChargeEvent returns through handleLiveEvent and sets selfUser.balance to the posted
        // value, while UserDao is updated alongside.
        EventBus.getDefault().post(ChargeEvent(price))
        compositeDisposable.add(
            UserDao.updateBalance(price).observeOn(AndroidSchedulers.mainThread()).subscribe(IgnoreBooleanConsumer)
        )
    }

    /**
     * 房主的等级更新消息
     */
    fun handleLevelUpdate(json: String, userId: Int) {
        val owner = liveInfo.owner
        // Level updates are accepted only when the owner sends them; if an update concerns this
        // user, its krypton and voice levels are copied into guest.
        if (owner != null && userId == owner.userId) {
            try {
                val message = JSON.parseObject(json, LiveMessage::class.java) ?: return
                appendMessage(message)
                val user = message.user
                if (user != null && selfUser.userId == user.userId) {
                    message.user?.level?.krypton?.let { krypton ->
                        guest?.level?.krypton?.level = krypton.level
                        guest?.level?.krypton?.score = krypton.score
                    }
                    message.user?.level?.voice?.let { voice ->
                        guest?.level?.voice?.level = voice.level
                        guest?.level?.voice?.score = voice.score
                    }
                }
            } catch (e: com.alibaba.fastjson.JSONException) {
                Logger.e(e.message)
            }
        }
    }

    /**
     * Without the microphone permission the room is closed.
     */
    override fun onPermissionDenied(requestCode: Int) {
        if (requestCode == REQUEST_RECORD) {
            view?.finish()
        }
    }

    fun sendLinkQuitMessage(name: String?) {
        sendMessage("$name 终止了连麦", 12)
    }

    /**
     * 删除消息并执行引导消息对应的操作
     */
    private fun deleteMessages(message: LiveMessage) {
        // indexOf uses LiveMessage equality; a message that is no longer in the list is ignored.
        val indexOf = messages.indexOf(message)
        if (indexOf == -1) {
            return
        }
        messages.removeAt(indexOf)
        // Removal is notified first, then the rows after it are rebound so their positions stay
        // correct.
        messageAdapter?.notifyItemRemoved(indexOf)
        messageAdapter?.notifyItemRangeChanged(indexOf, messages.size - indexOf)
        // Removing a guide message runs its action: 20 invites that new user to the mic, 901
        // follows, 902 opens gifts, 903 shares, 904 opens the room ranking and 905 opens the
        // promotion.
        when (message.msgType) {
            20 -> message.user?.let { handleGuestBenefitGreeting(it.userId, it.name) }
            901 -> followOwner()
            902 -> setupGiftPager()
            903 -> showShareDialog()
            904 -> openRoomReport()
            905 -> view?.openPromotionPage(liveInfo.promotion?.url, liveInfo.liveId)
        }
    }

    /**
     * 通知邀请人已拒绝连麦 msgType=17
     */
    private fun sendInviteRejectMessage(inviterId: Int, inviterName: String?) {
        val data = JSONObject()
        val invitee = JSONObject()
        invitee.put("userId", selfUser.userId)
        invitee.put("userName", selfUser.name)
        data.put("invitee", invitee)
        val inviter = JSONObject()
        inviter.put("userId", inviterId)
        inviter.put("userName", inviterName)
        data.put("inviter", inviter)
        data.put("msgType", 17)
        sendImMessage(data.toString(), TIMMessagePriority.High)
    }

    /**
     * 从礼物广播进入其他直播间
     */
    fun enterBroadcastLive(liveId: String) {
        // The owner cannot leave the room through a gift broadcast.
        if (isOwner()) {
            return
        }
        switchLive(liveId, "gift_broadcast", 0)
    }

    /**
     * 关注房主
     */
    fun followOwner() {
        val owner = liveInfo.owner
        if (owner != null) {
            val params = RequestParams.create()
            // The source text names the owner's radio, with an empty name when unknown;
            // LikeUserObserver handles the result.
            params.put("source", "声优" + (owner.name ?: "") + "的电台")
            val body = params.toRequestBody()
            ApiClient.apiService.followUser(owner.userId, body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(LikeUserObserver(owner, this))
        }
    }

    /**
     * 红包消息
     */
    fun handleRedEnvelope(json: String) {
        try {
            val envelope = JSON.parseObject(json, LiveRedEnvelope::class.java)
            // Envelopes without a packet or a packager are ignored.
            if (envelope == null || envelope.packet == null || envelope.packager == null) {
                return
            }
            view?.runOnUiThread {
                // A countdown starts only when none is showing, so a second countdown envelope
                // arriving during one is not shown.
                if (envelope.packet.type == 3) { // 倒计时红包
                    val activity = view
                    if (activity != null && !activity.isRedEnvelopeCountdownShowing()) {
                        currentRedEnvelope = envelope
                        view?.showRedEnvelopeCountdown(envelope)
                        startRedEnvelopeCountdown(envelope)
                    }
                } else {
                    view?.showRedEnvelope(envelope)
                }
            }
        } catch (e: com.alibaba.fastjson.JSONException) {
            Logger.e(e.message)
        }
    }

    /**
     * 领取红包的消息
     */
    fun handleRedEnvelopeReply(json: String) {
        try {
            val message = JSON.parseObject(json, LiveMessage::class.java) ?: return
            // Replies without packet data are ignored.
            if (message.packet == null) {
                return
            }
            appendMessage(message)
        } catch (e: com.alibaba.fastjson.JSONException) {
            Logger.e(e.message)
        }
    }

    /**
     * 房主更新了直播间背景
     */
    fun handleBackgroundUpdate(background: String?, userId: Int) {
        val owner = liveInfo.owner
        // Only the owner's changes to a new, non-empty url are applied, and they are stored in
        // liveInfo as well.
        if (owner != null && userId == owner.userId
            && liveInfo.background != background && !background.isNullOrEmpty()
        ) {
            Logger.d("background changed refreshBackground url:$background")
            liveInfo.background = background
            view?.runOnUiThread {
                view?.setLiveBackground(background)
            }
        }
    }

    fun sendMutedMessage(name: String?) {
        sendMessage("$name 被迫禁言", 12)
    }

    /**
     * 显示屏蔽关键字
     */
    fun showBanWords(delay: Boolean) {
        // The delayed form waits 150 ms on the main thread before showing the list.
        if (delay) {
            compositeDisposable.add(Observable.timer(150L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view?.showBanWords(liveInfo.liveId, banWords)
                })
        } else {
            view?.showBanWords(liveInfo.liveId, banWords)
        }
    }

    fun removeBanWord(content: String) {
        banWords.remove(content)
    }

    fun trackDealHello(userId: Int) {
        val properties = JSONObject()
        properties.put("clickee_id", userId)
        properties.put("source", "live_owner")
        properties.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.application).track("dealHelloRequest", properties)
    }

    fun formatGuestNumber(): String {
        val num = liveInfo.guestNumber
        // 10000 shows as "9999+" and 9999 as "9999".
        return if (num > 9999) "9999+" else num.toString()
    }

    /**
     * 通知用户连麦已结束 msgType=16
     */
    fun sendLinkEndMessage(userId: Int) {
        val data = JSONObject()
        data.put("userId", userId)
        data.put("msgType", 16)
        sendImMessage(data.toString(), TIMMessagePriority.High)
    }

    fun getMessageCount(): Int {
        return messages.size
    }

    /**
     * 房主或场控查看用户资料
     */
    private fun kickGuest(guestUserId: Int) {
        // A user cannot act on their own row, and guests who are not managers are ignored.
        if (guestUserId != selfUser.userId) {
            if (!isOwner()) {
                if (guest?.isManager != true) {
                    return
                }
            }
            view?.showUserInfo(
                liveInfo.liveId, liveInfo.owner?.userId ?: 0, liveInfo.owner?.name,
                guestUserId, selfUser.userId, selfUser.name
            )
        }
    }

    /**
     * 获取礼物素材，本地文件不存在时删除其记录（下次同步时重新下载）并返回空
     */
    fun getGiftMaterial(giftId: Int): GiftMaterial? {
        var giftMaterial = LiveGiftConfig.giftMaterials[giftId]
        if (giftMaterial != null && !File(giftMaterial.jsonPath).exists()) {
            compositeDisposable.add(
                GiftDao.deleteGift(giftMaterial.jsonPath)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe()
            )
            giftMaterial = null
        }
        return giftMaterial
    }

    /**
     * 邀请用户上麦 msgType=15
     */
    fun sendGreetingTo(userId: Int, userName: String?) {
        val data = JSONObject()
        val invitee = JSONObject()
        invitee.put("userId", userId)
        invitee.put("userName", userName)
        data.put("invitee", invitee)
        val inviter = JSONObject()
        inviter.put("userId", selfUser.userId)
        inviter.put("userName", selfUser.name)
        data.put("inviter", inviter)
        data.put("msgType", 15)
        // The invite goes out at high priority; only the named invitee reacts to it in
        // handleInvite.
        sendImMessage(data.toString(), TIMMessagePriority.High)
        view?.showToastText("上麦邀请已发送")
    }

    /**
     * 空降消息
     */
    fun handleAirborne(json: String) {
        val airBorne: LiveAirBorne
        try {
            airBorne = JSON.parseObject(json, LiveAirBorne::class.java) ?: return
        } catch (e: com.alibaba.fastjson.JSONException) {
            return
        }
        view?.runOnUiThread {
            view?.showAirborne(airBorne)
        }
    }

    /**
     * 收到上麦邀请
     */
    fun handleInvite(data: JSONObject) {
        // Owners never act on invites, and other clients ignore invites addressed to someone else.
        if (isOwner()) {
            return
        }
        val inviter = data.optJSONObject("inviter") ?: return
        val invitee = data.optJSONObject("invitee") ?: return
        val inviterUserId = inviter.optInt("userId")
        val inviterUserName = inviter.optString("userName")
        if (invitee.optInt("userId") != selfUser.userId) {
            return
        }
        // The input and gift panels are closed before the invite prompt appears.
        view?.runOnUiThread {
            view?.hideInputPanel()
            view?.hideGiftPanel()
            view?.showLinkInvite(inviterUserId, inviterUserName)
        }
    }

    /**
     * 发送弹幕
     */
    fun sendMessage(content: String) {
        // This overload sends the raw content without building message JSON and without adding it
        // to the local list. Calls that pass a msgType resolve to the other sendMessage.
        sendImMessage(content, TIMMessagePriority.High)
        // A guest's first send adds the billboard guide once.
        if (isFirstBillboard && !isOwner()) {
            isFirstBillboard = false
            val activity = view
            if (activity != null) {
                val string = activity.getString(R.string.live_message_guide_billboard)
                if (string != null) {
                    addGuideMessage(string, 904)
                }
            }
        }
    }

    /**
     * Any permanently denied request closes the screen, whatever its request code.
     */
    override fun onPermissionDeniedForever(activity: Activity, requestCode: Int) {
        view?.finish()
    }

    /**
     * 筛选连麦中的用户
     */
    fun filterLinkedGuests(guests: List<LiveGuest>?): List<LiveGuest>? {
        // Null or empty input gives null, not an empty list.
        if (guests.isNullOrEmpty()) {
            return null
        }
        val result = ArrayList<LiveGuest>()
        for (item in guests) {
            if (item.isLink) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * 系统文本消息
     */
    fun handleSystemMessage(json: String, userId: Int) {
        try {
            val message = JSON.parseObject(json, LiveMessage::class.java) ?: return
            // The IM sender id replaces the id in the payload, but only when the payload has a
            // user object.
            message.user?.userId = userId
            appendMessage(message)
        } catch (e: com.alibaba.fastjson.JSONException) {
            Logger.e(e.message)
        }
    }

    fun updateGuestMute(uid: Int, isMute: Boolean) {
        val adapter = linkGuestAdapter
        if (adapter != null) {
            val size = adapter.getGuests().size
            for (i in 0 until size) {
                // Matches the Agora uid against the guest's userId, the same value
                // joinAgoraChannel uses as uid.
                if (uid == adapter.getGuests()[i].userId) {
                    adapter.getGuests()[i].isMute = isMute
                    adapter.notifyItemChanged(i)
                    return
                }
            }
        }
    }

    /**
     * 更新屏蔽关键字
     */
    fun updateBanWords(banString: String?) {
        banWords.clear()
        // "a,b" becomes [a, b] and "a" becomes [a]; null or empty leaves the list empty, because
        // it was cleared first.
        if (banString != null && banString.isNotEmpty()) {
            if (banString.contains(",")) {
                banWords.addAll(banString.split(","))
            } else {
                banWords.add(banString)
            }
        }
    }

    fun trackSayHello(userId: Int) {
        val properties = JSONObject()
        properties.put("clickee_id", userId)
        properties.put("source", "live_owner")
        properties.put("position_order_num", -1)
        properties.put("greeting_type", "62b")
        properties.put("greeting_text", "")
        properties.put("is_default_greeting", false)
        properties.put("greeting_duration", 0)
        properties.put("has_recognition", false)
        properties.put("recognition_type", "")
        properties.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.application).track("sayHello", properties)
    }

    /**
     * 被邀请人拒绝了连麦
     */
    fun handleInviteReject(data: JSONObject) {
        // Only the owner and managers learn of a rejection, and only when they sent the invite.
        if (!isOwner()) {
            if (guest?.isManager != true) {
                return
            }
        }
        val inviter = data.optJSONObject("inviter") ?: return
        val invitee = data.optJSONObject("invitee") ?: return
        val inviterUserId = inviter.optInt("userId")
        val inviteeUserName = invitee.optString("userName")
        if (inviterUserId == selfUser.userId) {
            view?.runOnUiThread {
                view?.showToastText("$inviteeUserName 拒绝了连麦互动")
            }
        }
    }

    /**
     * 裁剪
     */
    fun cropLiveBackground(path: String) {
        val activity = view ?: return
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setHideBottomControls(true)
        options.setToolbarColor(ContextCompat.getColor(activity, R.color.crop_toolbar_olor))
        options.setStatusBarColor(ContextCompat.getColor(activity, R.color.crop_status_bar_color))

        // The crop aspect ratio matches the screen size, and the output goes to a temp file named
        // by the md5 of the current time.
        val width = activity.resources.displayMetrics.widthPixels
        val height = activity.resources.displayMetrics.heightPixels
        UCrop.of(
            Uri.fromFile(File(path)),
            Uri.fromFile(
                File(
                    FileManager.getTempDir(),
                    HashUtil.md5String(System.currentTimeMillis().toString())
                )
            )
        )
            .withOptions(options)
            .withAspectRatio(width.toFloat(), height.toFloat())
            .start(activity)
    }

    /**
     * 按时长踢出用户
     */
    fun kickGuestOut(duration: Int, userId: Int, guestName: String) {
        val params = RequestParams.create()
        params.put("duration", duration)
        // The kick notice is sent only after the server accepts the kick; failures are silent.
        ApiClient.apiService.kickLiveGuest(liveInfo.liveId, userId, params.toRequestBody(true))
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : SilentObserver<JSONObject>() {
                override fun onNext(t: JSONObject) {
                    sendKickedMessage(duration, guestName)
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }
            })
    }

    fun parseLiveMessage(content: String): LiveMessage? {
        var message: LiveMessage? = null
        try {
            // Malformed JSON leaves the result null.
            message = JSON.parseObject(content, LiveMessage::class.java)
        } catch (e: com.alibaba.fastjson.JSONException) {
        }
        return message
    }

    /**
     * 释放资源并关闭页面
     */
    fun finishRoom(refreshLiveList: Boolean = true) {
        // The channel is left while the engine still exists, before AgoraManager.destroy below.
        redEnvelopeTimes = 0
        // Marks the room closed so exitIfOpen will not run teardown again.
        isRoomClosed = true
        leaveAgoraChannel()
        destroyGroups()
        view?.releaseViews()
        // Back to the default ping interval outside the room.
        CoreServiceConnector.resetPingInterval()
        AgoraManager.destroy()
        disposables.dispose()
        delayDisposable?.dispose()
        // An RxJava CompositeDisposable disposes anything added after dispose at once, so timers
        // or requests started during teardown never deliver.
        compositeDisposable.dispose()
        if (refreshLiveList) {
            // A plain string event tells the live list to reload.
            EventBus.getDefault().post("refresh--livelist")
        }
        view?.finish()
    }

    private fun handleVolumeInfo(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>) {
        for (speaker in speakers) {
            val owner = liveInfo.owner
            // Agora reports the local speaker as uid 0, so uid 0 counts as the owner only on the
            // owner's own device.
            if (owner != null && speaker.uid == owner.userId || speaker.uid == 0 && isOwner()) {
                view?.showOwnerSpeaking()
            } else {
                // With no linked guests the method returns, which also skips the rest of this
                // batch of speakers.
                if ((linkGuestAdapter?.itemCount ?: 0) == 0) {
                    return
                }
                view?.showGuestSpeaking(speaker, selfUser.userId)
            }
        }
    }

    /**
     * 获取直播间的倒计时红包
     */
    fun onRedEnvelope(liveId: String) {
        ApiClient.apiService.fetchLiveRedEnvelope(liveId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : PwErrorObserver<LiveRedEnvelope>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(t: LiveRedEnvelope) {
                    val packet = t.packet
                    // Only countdown envelopes (type 3) are resumed when the owner creates the
                    // group; other types are not shown here.
                    if (packet != null && packet.type == 3) {
                        val activity = view
                        if (activity != null && !activity.isRedEnvelopeCountdownShowing()) {
                            currentRedEnvelope = t
                            view?.showRedEnvelopeCountdown(t)
                            startRedEnvelopeCountdown(t)
                        }
                    }
                }

                override fun onPwError(error: PwError) {
                }
            })
    }

    private fun handleLiveEvent(event: ILiveEvent) {
        // Events arriving after closeRoom has started are ignored.
        if (isExiting) {
            return
        }
        when (event) {
            is LiveStatus -> handleLiveStatus(event)
            is TcpConnectStateEvent -> {
                // netType 0 shows the network error view; any other value restores the background.
                if (event.netType == 0) {
                    updateLiveHeaderAfterNet()
                } else {
                    resetLiveBackground()
                }
            }
            is RelationshipEvent -> {
                // Only this user's relationship to the owner matters, and only for guests;
                // localLike 1 also sends the followed notice.
                if (event.userId == selfUser.userId) {
                    val owner = liveInfo.owner
                    if (owner != null && event.friendId == owner.userId && !isOwner()) {
                        liveInfo.relationship = event.relationship
                        if (event.localLike == 1) {
                            sendFollowedMessage()
                        }
                        if (isFriendRelation()) {
                            view?.showFollowed()
                        } else {
                            view?.showFollowButton()
                        }
                    }
                }
            }
            is ShareEvent -> handleShareEvent(event)
            is ChargeEvent -> selfUser.balance = event.money
            is LiveQuitEvent -> {
                // The flag changes the farewell text in quitAsGuest. The room is then closed with
                // the server notified and, for the owner, without the statistics page.
                if (event.isShowDialog) {
                    isShowingQuitDialog = true
                    view?.showQuitDialog(event.msg)
                }
                closeRoom(true, false, false)
            }
        }
    }

    /**
     * 邀请用户上麦
     */
    fun handleGuestBenefitGreeting(userId: Int, userName: String?) {
        // The invite message is sent only after the server accepts the link request for that user.
        ApiClient.apiService.fetchLiveGuestLink(liveInfo.liveId, userId)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : SilentObserver<JSONObject>() {
                override fun onNext(t: JSONObject) {
                    sendGreetingTo(userId, userName)
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }
            })
    }

    /**
     * 新人进房提示，仅房主和场控可见
     */
    fun handleFreshGuide(data: JSONObject) {
        if (!isOwner()) {
            if (guest?.isManager != true) {
                return
            }
        }
        val userId = data.optInt("userId")
        // A missing userId reads as 0 and is ignored.
        if (userId == 0) {
            return
        }
        val message = LiveMessage()
        message.msgType = 20
        val user = LiveUser()
        user.userId = userId
        message.user = user
        message.content = data.optString("content")
        view?.runOnUiThread {
            appendMessage(message)
        }
    }

    /**
     * 点数类消息
     */
    fun handleCountMessage(json: String, userId: Int) {
        try {
            val message = JSON.parseObject(json, LiveMessage::class.java) ?: return
            message.user?.userId = userId
            val countArray = message.countArray
            if (countArray != null && countArray.isNotEmpty()) {
                countArray.map { if (it < 0 || it > 5) Random.nextInt(6) else it }
            }
            appendMessage(message)
        } catch (e: com.alibaba.fastjson.JSONException) {
            Logger.e(e.message)
        }
    }

    /**
     * 定时刷新观众列表
     */
    private fun scheduleGuestRefresh(interval: Long) {
        var seconds = interval
        if (seconds <= 0L) {
            seconds = 10L
        }
        // Any pending refresh is cancelled first, so there is at most one refresh timer.
        guestRefreshDisposable?.dispose()
        guestRefreshDisposable = Observable.timer(seconds, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val activity = view
                // The refresh reloads from the first page, but is skipped while the user is
                // touching the guest list.
                if (activity != null && !activity.isGuestListTouching()) {
                    guestPage = 0
                    loadGuestList()
                }
            }
    }

    /**
     * 观众退出直播间
     */
    fun quitAsGuest(refreshLiveList: Boolean) {
        // A linked guest unlinks and then clears its guest entry as one chain. The message says
        // the link was stopped when a quit dialog is showing, and that the guest ended it
        // otherwise.
        if (guest?.isLink == true) {
            val params = RequestParams.create()
            params.put("liveId", liveInfo.liveId)
            params.put("guestId", selfUser.userId)
            params.toRequestBody(true)
            ApiClient.apiService.unlinkLiveGuest(liveInfo.liveId, selfUser.userId, params.params)
                .flatMap { _: JsonObject ->
                    ApiClient.apiService.clearLiveGuests(liveInfo.liveId)
                }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(SilentObserver<JsonObject>())
            if (isShowingQuitDialog) {
                sendLinkStoppedMessage(selfUser.name, false)
            } else {
                sendLinkQuitMessage(selfUser.name)
            }
        } else if (guest?.isManager == true) {
            // Managers announce their departure before leaving.
            sendMessage("场控 " + selfUser.name + " 已离开", 12)
            ApiClient.apiService.clearLiveGuests(liveInfo.liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(SilentObserver<JsonObject>())
        } else {
            ApiClient.apiService.clearLiveGuests(liveInfo.liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(SilentObserver<JsonObject>())
        }
        // Teardown does not wait for the requests above to finish.
        finishRoom(refreshLiveList)
    }

    /**
     * 更新观众列表和连麦列表
     */
    private fun updateGuestLists(guests: List<LiveGuest>?, hasMore: Boolean) {
        if (guests.isNullOrEmpty()) {
            return
        }
        // On the first page both lists are rebuilt from this response; on later pages the new
        // guests are merged with the loaded ones.
        if (guestPage == 0) {
            linkGuestAdapter?.clearGuests()
            linkGuestAdapter?.addGuests(filterLinkedGuests(guests))
            guestAvatarAdapter?.clearGuests()
            guestAvatarAdapter?.addGuests(filterUnlinkedGuests(guests), hasMore)
        } else {
            // 按用户去重，保留加载顺序
            val distinctMap = SparseArray<LiveGuest>()
            // sortKey numbers guests in load order across both lists; a later duplicate overwrites
            // the earlier entry in the SparseArray and keeps its own, higher key.
            var sortKey = 0
            val loadedGuests = guestAvatarAdapter?.guests
            if (loadedGuests != null) {
                for (item in loadedGuests) {
                    sortKey++
                    item.sortKey = sortKey
                    distinctMap.put(item.userId, item)
                }
            }
            for (item in guests) {
                sortKey++
                item.sortKey = sortKey
                distinctMap.put(item.userId, item)
            }
            val distinctGuests = (0 until distinctMap.size()).mapTo(ArrayList<LiveGuest>()) {
                distinctMap.valueAt(it)
            }
            distinctMap.clear()
            // SparseArray iterates by ascending userId, so sorting by sortKey restores load order.
            // Loaded A(id 7), B(id 3) and new C(id 5), A'(id 7) get keys 1 to 4; the map keeps
            // B(2), C(3), A'(4), giving B, C, A'.
            distinctGuests.sortWith(Comparator { first, second -> first.sortKey - second.sortKey })
            // On later pages the link list is appended to, not cleared.
            linkGuestAdapter?.addGuests(filterLinkedGuests(distinctGuests))
            val firstVisible = view?.getFirstVisibleGuestPosition() ?: 0
            // The offset of the first visible item is captured only once and reused afterwards.
            if (micPosition == -1) {
                micPosition = view?.getGuestItemOffset(firstVisible) ?: 0
            }
            var lastIndex = 0
            if (guestAvatarAdapter?.itemCount != 0) {
                guestAvatarAdapter?.let { lastIndex = it.itemCount - 1 }
            }
            guestAvatarAdapter?.clearGuests()
            guestAvatarAdapter?.addGuests(filterUnlinkedGuests(distinctGuests), hasMore)
            // The scroll position is restored only if the previously loaded list reached the first
            // visible item.
            if (firstVisible >= 0 && lastIndex >= firstVisible) {
                view?.scrollGuestListTo(firstVisible, micPosition)
            }
            distinctGuests.clear()
        }
    }

    /**
     * 筛选未连麦的用户
     */
    fun filterUnlinkedGuests(guests: List<LiveGuest>?): List<LiveGuest>? {
        if (guests.isNullOrEmpty()) {
            return null
        }
        val result = ArrayList<LiveGuest>()
        for (item in guests) {
            if (!item.isLink) {
                result.add(item)
            }
        }
        return result
    }

    fun handleLiveStatus(status: LiveStatus) {
        // A closed status ends the room; the owner also sees the server's message when there is
        // one.
        if (status.code == LiveState.CLOSED.value) {
            if (isOwner() && !status.msg.isNullOrEmpty()) {
                view?.showToastText(status.msg)
            }
            exitLiveRoom()
            return
        }
        // 心跳中连麦状态已解除
        guest?.let {
            // This check must run before guest.isLink is overwritten below; otherwise the change
            // from linked to unlinked would never be seen.
            if (it.isLink && !status.isLinked) {
                onLinkEnded()
            }
        }
        pendingGuardId = status.guard?.userId ?: 0
        guest?.isLink = status.isLinked
        val statusGuard = status.guard
        // isGuard is true only when this user is the guard named in the status.
        guest?.isGuard = statusGuard != null && selfUser.userId == statusGuard.userId
        guest?.isManager = status.isManager
        guest?.cpLevel = status.cpLevel
        liveInfo.banWords = status.banWords
        liveInfo.guestNumber = status.guestNumber
        liveInfo.giftValue = status.giftValue
        liveInfo.owner?.level?.voice?.level = status.ownerVoiceLevel
        view?.updateOwnerLevel(status.ownerVoiceLevel, status.rankText)
        view?.setGuestNumber(formatGuestNumber())
        // 声优分数动画
        animateVoiceScore(lastVoiceScore, status.liveVoiceScore)
        updateBanWords(status.banWords)
        val guard = status.guard
        // A guard with userId 0 counts as no guard.
        if (guard != null && guard.userId != 0) {
            view?.showGuard(status.guard)
        } else {
            view?.hideGuard()
        }
    }

    /**
     * 在 8 秒内逐步显示声优分数
     */
    fun animateVoiceScore(from: Long, to: Long) {
        // The running animation is stopped and the target stored first, so an equal or lower score
        // returns without touching the display, and the next animation starts from this target.
        disposables.clear()
        lastVoiceScore = to
        val delta = to - from
        if (delta <= 0L) {
            return
        }
        // period = 8000 / delta ms, and step = delta / 100 above a delta of 100, else 1. From 100
        // to 140: period 200 ms, step 1, about 8 s in all. From 100 to 500: period 20 ms, step 4,
        // reaching 500 on the 100th tick after about 2 s.
        val period = 8000 / delta
        val step = if (delta > 100) delta / 100.0F else 1.0F
        Observable.interval(period, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: Long) {
                    emit(t)
                }

                fun emit(tick: Long) {
                    // tick starts at 0, so the first value shown is from + step; once past the
                    // target, the exact target is shown and the interval is cleared.
                    val current = from + step * (tick + 1L)
                    if (current <= to) {
                        view?.setVoiceScore(current.toLong())
                    } else {
                        view?.setVoiceScore(to)
                        disposables.clear()
                    }
                }

                override fun onError(e: Throwable) {
                    view?.setVoiceScore(to)
                    disposables.clear()
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * 更新全选按钮状态
     */
    private fun updateMicState(position: Int, index: Int) {
        // The select-all control is shown as selected exactly when the two values from the
        // receiver adapter are equal.
        if (index == position) {
            view?.setAllSelected(true)
        } else {
            view?.setAllSelected(false)
        }
    }

    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                UCrop.REQUEST_CROP -> {
                    if (data != null) {
                        // A missing crop output ends handling without a message.
                        uploadLiveBackground(UCrop.getOutput(data) ?: return)
                    } else {
                        view?.showToastText("裁剪失败")
                    }
                }

                9001 -> {
                    val imgList = data?.getStringArrayListExtra("album_result")
                    val count = imgList?.size ?: 0
                    if (count > 0) {
                        // Only the first chosen image is cropped.
                        cropLiveBackground(imgList?.get(0) ?: "")
                    }
                }

                // Request 9006 carries the red-envelope record.
                9006 -> // 红包发送结果
                    if (data != null) {
                        handleRedEnvelopeResult(data)
                    }
            }
        }
    }

    /**
     * 红包发送后的处理
     */
    fun handleRedEnvelopeResult(intent: Intent) {
        val liveRedEnvelopeRecord =
            intent.getParcelableExtra<LiveRedEnvelopeRecord>("redEnvelopeResult")
        if (liveRedEnvelopeRecord != null) {
            // The record's balance updates the wallet, then the result message is broadcast and
            // shown locally.
            onChargeSuccess(liveRedEnvelopeRecord.balance)
            sendRedEnvelopeResult(liveRedEnvelopeRecord)
        }
    }

    /**
     * 上传直播间背景
     */
    fun uploadLiveBackground(uri: Uri) {
        // The picked image is shown at once and then replaced by the compressed file. liveInfo
        // takes the new key before the server call, and on success msgType 18 tells the room.
        view?.setLiveBackground(uri)
        val destPath: String = FileManager.getSettingImageDir(selfUser.userId).absolutePath
        val destName = HashUtil.md5String(System.currentTimeMillis().toString())
        val compressor = ImageCompressor.Builder
        compressor.setDestPath(destPath)
        compressor.setFileName(destName)
        compressor.compressUriObservable(view!!, uri)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map(Function<File, File> { destinationFile ->
                view?.setLiveBackground(FileManager.toFileUrl(destinationFile.absolutePath))
                destinationFile
            })
            .observeOn(Schedulers.io())
            .flatMap(FilePathMapper)
            .flatMap { imageKey: String ->
                liveInfo.background = imageKey
                // liveInfo.background already holds the uploaded key when this request is built.
                val params = RequestParams.create()
                params.put("liveId", liveInfo.liveId)
                params.put("background", imageKey)
                ApiClient.apiService.updateLiveSettings(params.toRequestBody())
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : PwErrorObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(t: JSONObject) {
                    sendBackgroundUpdate()
                }

                override fun onPwError(error: PwError) {
                }
            })
    }

    /**
     * 添加屏蔽关键字
     */
    fun sendBanWord(content: String) {
        // The word is added to the local list only after the server accepts it; failures show a
        // toast with the default text.
        val params = RequestParams.create()
        params.put("banWords", content)
        val body = params.toRequestBody()
        ApiClient.apiService.updateLiveBanWords(liveInfo.liveId, body)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : ToastErrorObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(t: JSONObject) {
                    banWords.add(content)
                    view?.showBanWords(liveInfo.liveId, banWords)
                }

                override fun getDefaultMessage(): String {
                    return "添加屏蔽关键字失败"
                }
            })
    }

    /**
     * 上麦请求
     */
    fun sendLinkRequest(byManager: Boolean) {
        val params = RequestParams.create()
        params.put("liveId", liveInfo.liveId)
        params.put("guestId", selfUser.userId)
        ApiClient.apiService.linkLiveGuest(
            liveInfo.liveId,
            selfUser.userId,
            params.toRequestBody(true)
        ).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(object : SilentObserver<JSONObject>() {
            // On success the user becomes a broadcaster, the audio route is refreshed after 1.5 s
            // and the join is announced.
            override fun onNext(t: JSONObject) {
                guest?.isLink = true
                switchToBroadcaster()
                delayRefreshPage()
                sendLinkJoinedMessage(byManager)
                view?.showLinkingView()
                view?.showLinkSuccess()
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }
        })
    }

    /**
     * 拒绝上麦邀请
     */
    fun rejectLinkInvite(inviterId: Int, inviterName: String?) {
        // The rejection message goes out only after the server records it.
        ApiClient.apiService.refuseLiveGuestLink(liveInfo.liveId)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : SilentObserver<JSONObject>() {
                override fun onNext(t: JSONObject) {
                    sendInviteRejectMessage(inviterId, inviterName)
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }
            })
    }

    fun sendLinkStoppedMessage(name: String?, byManager: Boolean) {
        if (byManager) {
            sendMessage("场控终止与 $name 连麦", 12)
        } else {
            sendMessage("声优终止与 $name 连麦", 12)
        }
    }

    /**
     * 发送红包消息 msgType=35
     */
    fun sendRedEnvelopeResult(liveRedEnvelopeRecord: LiveRedEnvelopeRecord) {
        val data = JSONObject()
        val user = JSONObject()
        user.put("userId", selfUser.userId)
        user.put("name", selfUser.name)
        user.put("gender", selfUser.gender)
        val userLevel = JSONObject()
        val krypton = JSONObject()
        val voice = JSONObject()
        // Levels come from the owner record for the owner and from guest otherwise, with 0 for
        // missing values; the role flags below are read from guest in every case.
        val userData = if (isOwner()) liveInfo.owner else guest
        krypton.put("score", userData?.level?.krypton?.score ?: 0L)
        krypton.put("level", userData?.level?.krypton?.level ?: 0)
        voice.put("score", userData?.level?.voice?.score ?: 0L)
        voice.put("level", userData?.level?.voice?.level ?: 0)
        userLevel.put("krypton", krypton)
        userLevel.put("voice", voice)
        user.put("level", userLevel)
        user.put("isManager", guest?.isManager)
        user.put("isGuard", guest?.isGuard)
        user.put("isFresh", guest?.isFresh)
        user.put("cpLevel", guest?.cpLevel)

        val packet = JSONObject()
        packet.put("rpId", liveRedEnvelopeRecord.rpId)
        packet.put("total", liveRedEnvelopeRecord.total)
        packet.put("type", liveRedEnvelopeRecord.type)
        packet.put("waitTime", liveRedEnvelopeRecord.waitTime)
        redEnvelopeTimes++
        data.put("times", redEnvelopeTimes)
        data.put("packet", packet)
        data.put("user", user)
        data.put("msgType", 35)

        val content = data.toString()
        sendImMessage(content)
        // The same JSON is parsed back and added locally, so the sender sees its own envelope
        // message.
        val message = parseLiveMessage(content)
        if (message != null) {
            appendMessage(message)
        }
    }

    fun handleShareEvent(event: ShareEvent) {
        // Only result 0 is announced; categories 0 to 4 name the share target, and any other
        // category sends nothing.
        if (event.result == 0) {
            val content = when (event.category) {
                0 -> selfUser.name + " 分享了声优到微信"
                1 -> selfUser.name + " 分享了声优到朋友圈"
                2 -> selfUser.name + " 分享了声优到微博"
                3 -> selfUser.name + " 分享了声优到QQ空间"
                4 -> selfUser.name + " 分享了声优到QQ好友"
                else -> return
            }
            sendMessage(content, 12)
        }
    }

    /**
     * 切换到另一个直播间
     */
    fun switchLive(liveId: String, source: String?, position: Int) {
        view?.hideGiftBroadcast()
        // Switching to the current room does nothing beyond hiding the broadcast.
        if (liveId == liveInfo.liveId) {
            return
        }
        ApiClient.apiService.fetchLiveInfo(liveId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : SilentObserver<LiveInfo>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                // The next room is opened before this one is closed with the server notified.
                override fun onNext(t: LiveInfo) {
                    LiveSession.withLiveInfo(t)
                    LiveSession.withLivePosition(source)
                    LiveSession.withLivePositionOrderNum(position)
                    val activity = view
                    if (activity != null) {
                        LiveSession.openLiveRoom(activity)
                        closeRoom(true)
                    }
                }
            })
    }

    /**
     * 普通文本消息
     */
    fun handleChatMessage(message: TIMMessage, json: String, userId: Int) {
        try {
            val liveMessage = JSON.parseObject(json, LiveMessage::class.java)
            if (liveMessage != null) {
                var i = 0
                // The text element replaces the JSON content; sendMessage adds a text element only
                // for msgType 1.
                while (i < message.elementCount) {
                    val element = message.getElement(i)
                    if (element is TIMTextElem) {
                        liveMessage.content = element.text
                        break
                    }
                    i++
                }
                liveMessage.user?.userId = userId
                appendMessage(liveMessage)
            }
        } catch (e: com.alibaba.fastjson.JSONException) {
            Logger.e(e.message)
        }
    }

    /**
     * 其他直播间的礼物广播
     */
    fun handleGiftBroadcast(data: JSONObject) {
        val liveId = data.optString("liveId")
        // Broadcasts about this room are ignored; others are passed to showGiftBroadcast with that
        // room's id.
        if (liveId == liveInfo.liveId) {
            return
        }
        val broadcast = LiveGiftBroadcast()
        broadcast.liveId = liveId
        broadcast.imageUrl = data.optString("imageUrl")
        broadcast.content = data.optString("content")
        broadcast.type = data.optInt("type")
        view?.runOnUiThread {
            view?.showGiftBroadcast(broadcast)
        }
    }

    /**
     * vip礼物特效
     */
    fun handleVipGift(data: JSONObject, user: Int) {
        val owner = liveInfo.owner
        // Only the owner's VIP gifts with known material are played; sender and receiver are empty
        // User objects and the combo id is empty.
        if (owner != null && user == owner.userId) {
            val giftId = data.optInt("giftId")
            if (giftId == 0) {
                return
            }
            val material = LiveGiftConfig.giftMaterials[giftId]
            if (material != null) {
                val giftCombo = GiftCombo()
                val gift = giftCombo.Gift()
                gift.giftId = giftId
                gift.style = material.style
                giftCombo.gift = gift
                giftCombo.sender = giftCombo.User()
                giftCombo.receiver = giftCombo.User()
                giftCombo.isVipEffect = true
                giftCombo.comboId = ""
                view?.runOnUiThread {
                    view?.playGiftCombo(giftCombo)
                }
            }
        }
    }

    /**
     * 在消息列表中显示消息，超过 512 条时只保留最近的消息
     */
    private fun appendMessage(message: LiveMessage) {
        // The lock covers only the post to the UI thread; the list itself is changed on the UI
        // thread.
        synchronized(this) {
            view?.runOnUiThread {
                // Past 512 messages the list is cut to the last 200 plus the new one. At 513
                // messages, indices 313 to 512 are kept and the new message makes 201.
                if (messages.size > 512) {
                    val start = messages.size - 200
                    val newList = ArrayList<LiveMessage>(201)
                    for (i in start..(messages.size - 1)) {
                        newList.add(messages[i])
                    }
                    newList.add(message)
                    // The list is cleared and refilled rather than replaced, because the adapter
                    // holds this instance.
                    messages.clear()
                    messages.addAll(newList)
                    newList.clear()
                } else {
                    messages.add(message)
                }
                messageAdapter?.notifyDataSetChanged()
                // Scrolls to the bottom only when the adapter is enabled, so a user
                // reading older messages is not pulled down.
                if (messageAdapter?.enabled == true) {
                    view?.scrollChatToBottom(messages.size)
                }
            }
        }
    }

    /**
     * 生成消息的json
     */
    fun buildMessageJson(content: String, type: Int, style: Int, countArray: IntArray?): String? {
        // Returns null on a JSONException, which makes sendMessage do nothing.
        try {
            val data = JSONObject()
            val user = JSONObject()
            user.put("userId", selfUser.userId)
            user.put("name", selfUser.name)
            user.put("gender", selfUser.gender)
            val userLevel = JSONObject()
            val krypton = JSONObject()
            val voice = JSONObject()
            // Owners report the owner levels from liveInfo and guests their own from guest;
            // missing values become 0.
            if (isOwner()) {
                krypton.put("score", liveInfo.owner?.level?.krypton?.score ?: 0L)
                krypton.put("level", liveInfo.owner?.level?.krypton?.level ?: 0)
                voice.put("score", liveInfo.owner?.level?.voice?.score ?: 0L)
                voice.put("level", liveInfo.owner?.level?.voice?.level ?: 0)
            } else {
                krypton.put("score", guest?.level?.krypton?.score ?: 0L)
                krypton.put("level", guest?.level?.krypton?.level ?: 0)
                voice.put("score", guest?.level?.voice?.score ?: 0L)
                voice.put("level", guest?.level?.voice?.level ?: 0)
            }
            userLevel.put("krypton", krypton)
            userLevel.put("voice", voice)
            user.put("level", userLevel)
            // The role flags come from guest, so for the owner, whose guest is null, they carry no
            // value.
            user.put("isManager", guest?.isManager)
            user.put("isGuard", guest?.isGuard)
            user.put("isFresh", guest?.isFresh)
            user.put("cpLevel", guest?.cpLevel)
            data.put("user", user)
            data.put("msgType", type)

            // Type 31 sends the three values as countArray, types 30, 32 and 33 send the content
            // as count, and every other type sends it as content.
            if (type == 31) {
                data.put("countArray", JSONArray(countArray))
            } else if (isCountMsgType(type)) {
                data.put("count", content)
            } else {
                data.put("content", content)
            }
            data.put("style", style)
            return data.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Callers choose the priority: High for invites, link ends and background changes, Low for
     * light refreshes, Normal otherwise.
     */
    fun sendImMessage(imContent: String, priority: TIMMessagePriority = TIMMessagePriority.Normal) {
        val elem = TIMCustomElem()
        // The payload is UTF-8 JSON in a single custom element, the form onNewMessages decodes.
        elem.setData(imContent.toByteArray(Charsets.UTF_8))
        val message = TIMMessage()
        message.addElement(elem)
        message.setPriority(priority)
        timConversation?.sendMessage(message, SendCommandCallback(imContent))
    }

    /**
     * 发送消息并显示在本地，localOnly 为 true 时只显示不发送
     */
    fun sendMessage(
        content: String,
        msgType: Int,
        style: Int = 0,
        localOnly: Boolean = false,
        countArray: IntArray? = null
    ) {
        // The message is built, parsed back into a LiveMessage and shown locally first; a JSON
        // failure stops both display and sending.
        val json = buildMessageJson(content, msgType, style, countArray) ?: return
        val message = parseLiveMessage(json) ?: return
        appendMessage(message)
        if (localOnly) {
            return
        }
        val elem = TIMCustomElem()
        elem.setData(json.toByteArray(Charsets.UTF_8))
        val timMessage = TIMMessage()
        timMessage.addElement(elem)
        // Chat messages (type 1) also carry the raw text element that handleChatMessage reads on
        // the receiving side.
        if (msgType == 1) {
            val textElem = TIMTextElem()
            textElem.text = content
            timMessage.addElement(textElem)
        }
        timConversation?.sendMessage(timMessage, SendMessageCallback(content))
    }

    /**
     * 房主结束直播
     */
    fun stopLinkSession(refreshLiveList: Boolean, isOpenStatistic: Boolean) {
        // Closing is requested and teardown follows without waiting; the statistics page opens
        // only when asked for.
        ApiClient.apiService.closeLive(liveInfo.liveId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(SilentObserver<JsonObject>())
        finishRoom(refreshLiveList)
        if (isOpenStatistic) {
            val data = Bundle()
            data.putString("liveId", liveInfo.liveId)
            data.putString("ownerName", liveInfo.owner?.name)
            data.putString("backgroundUrl", liveInfo.background)
            view?.navigate("/live/LiveStatisticActivity", data)
            view?.finish()
        }
    }

    /**
     * 关闭直播间
     * @param quitLink 是否同时通知服务端离开直播间
     */
    fun closeRoom(quitLink: Boolean, refreshLiveList: Boolean = false, openStatistic: Boolean = true) {
        // Set first, so messages and events arriving during teardown are ignored.
        isExiting = true
        CallState.setCallState(false, ChannelScene.DEFAULT, null)
        queryBalance()
        sendInteractionStats()
        // quitLink notifies the server: the owner path passes true for the live-list refresh, and
        // a guest passes refreshLiveList through. Without quitLink the room is torn down locally.
        if (quitLink) {
            if (isOwner()) {
                stopLinkSession(true, openStatistic)
            } else {
                quitAsGuest(refreshLiveList)
            }
        } else {
            finishRoom(refreshLiveList)
        }
    }

    /**
     * 超过长度时截断并加上省略号
     */
    fun trimContent(content: String?, maxLength: Int = 10): String {
        if (content == null) {
            return ""
        }
        // "abcdefghijkl" with maxLength 10 becomes "abcdefghij...", and null becomes empty.
        if (content.length > maxLength) {
            return content.substring(0, maxLength) + "..."
        }
        return content
    }

    /**
     * 红包倒计时
     */
    private fun startRedEnvelopeCountdown(envelope: LiveRedEnvelope) {
        // The remaining seconds come from the packet; any running countdown is cancelled before
        // the new one starts.
        joinRtcChannel = envelope.packet.waitTime // 红包等待时间
        cancelRedEnvelopeTimer()
        redEnvelopeTimer = Observable.interval(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Each second the counter drops by one and is shown as mm:ss; the tick after it
                // reaches 0 hides the countdown and shows the envelope. waitTime 90 shows 01:29
                // after one second; waitTime 2 shows 00:01, then 00:00, then the envelope on the
                // third tick.
                if (joinRtcChannel > 0) {
                    joinRtcChannel--
                    view?.let {
                        val timeString = String.format(
                            "%02d:%02d",
                            joinRtcChannel / 60,
                            joinRtcChannel % 60
                        )
                        it.setRedEnvelopeCountdown(timeString)
                    }
                } else {
                    cancelRedEnvelopeTimer()
                    view?.hideRedEnvelopeCountdown()
                    view?.showRedEnvelope(envelope)
                }
                // The remaining seconds are posted on every tick, including the final 0.
                EventBus.getDefault().post(LiveTimeRedEnvelopeEvent(joinRtcChannel))
            }, { })
        // Also added to compositeDisposable, so finishRoom stops it.
        compositeDisposable.add(redEnvelopeTimer!!)
    }

    /**
     * 是否是只带数字的消息类型
     */
    fun isCountMsgType(type: Int): Boolean {
        // Type 31 is outside this set because it carries an array instead of a single count.
        return type == 30 || type == 32 || type == 33
    }

    fun setRedEnvelopeRecord(record: LiveRedEnvelopeRecord) {
    }
}
