/*
 * Runs one singing-game room screen. It joins a live-broadcast voice channel, a group IM
 * conversation and a humming recognizer, then reacts to custom IM messages that move the game
 * stage forward, choose who sings and report each round's result. onNewMessages routes each
 * incoming message by its msgType to a handler, and the handlers share the players list,
 * roomInfo.stage and currentPlayer while they run timed UI sequences on Rx intervals. The setup
 * order is fixed: initRoomInfo, then the record-audio permission check, then initRoom, which waits
 * for the self user before it joins the conversation and the channel. release tears everything
 * down and is reached from leave, from permission denial and after the final result.
 */
package app.lark

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.util.Base64
import android.util.SparseIntArray

import com.acrcloud.rec.ACRCloudClient
import com.acrcloud.rec.ACRCloudConfig
import com.acrcloud.rec.utils.ACRCloudLogger
import com.alibaba.fastjson.JSON
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack

import io.agora.rtc.Constants
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import app.base.BasePresenter
import app.prefs.DrawableIds
import app.prefs.LarkStringIds
import app.prefs.StringIds
import app.lark.list.ChatAdapter
import app.lark.list.PlayerListAdapter
import app.model.types.AudioRoute
import app.model.types.ChannelScene
import app.callmap.AudioPlayer
import app.core.AppConfig
import app.core.AppState
import app.core.CallState
import app.packet.CoreServiceConnector
import app.api.ApiClient
import app.im.tim.TimManager
import app.log.Logger
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.SilentObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.util.FileUtils
import app.util.PermissionUtils
import app.agora.events.AgoraManager
import app.device.monitor.BluetoothHeadsetEvents
import app.device.monitor.HeadsetEvents

import me.zennerel.core.model.PwError
import me.zennerel.core.model.gift.Gift
import me.zennerel.core.model.gift.GiftCombo
import me.zennerel.core.model.gift.SendGiftResult
import me.zennerel.core.model.lark.LarkGiftList
import me.zennerel.core.model.lark.PlayerModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.larkmodule.activity.LarkActivity
import me.zennerel.larkmodule.activity.LarkRankActivity
import me.zennerel.larkmodule.event.LarkStatusEvent
import me.zennerel.larkmodule.model.LarkInfoModel
import me.zennerel.larkmodule.model.LarkMessageModel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LarkRoomPresenter(activity: LarkActivity) : BasePresenter<LarkActivity>(activity), TIMMessageListener {

    /**
     * Parcelable room data read from the intent. updateStage rewrites its stage field, and the
     * code indexes songs with stage - 1 throughout.
     */
    private var roomInfo: LarkInfoModel? = null
    /**
     * Set only inside the loadSelfUser callback, so until then every selfUser?.userId comparison
     * compares against null.
     */
    private var selfUser: PWUserModel? = null
    /**
     * The player named by the latest vie result. showStageOutcome clears it, and while it is set
     * handleStageStart ignores further vie notices.
     */
    private var currentPlayer: PlayerModel? = null
    /**
     * Recomputed by updateStage as true when the self entry has zero energy. When true it blocks
     * notifyStageStart, submitScore and the vie countdown in hideAside.
     */
    private var eliminated = false //是否在本季淘汰
    private var selectedGift: Gift? = null
    /**
     * Incremented only by non-system sendChatMessage calls and reported by trackRoomLeave.
     */
    private var interactionCount = 0 //大家唱区交互次数
    /**
     * Grows by one on every odd tick after tick 3 of showRoundResult, which is about once per
     * second of singing. For example, stopping at tick 20 counts ticks 5, 7, …, 19, giving 8, so
     * finishSinging shows no warning.
     */
    private var singProgress = 0
    /**
     * Mirrors the RTC client role so updateAudioRoute can choose the speaker for Bluetooth output.
     */
    private var isBroadcaster = false
    /**
     * Null until initTimConversation runs. While it is null, every send through ?. is silently
     * dropped.
     */
    private var chatConversation: TIMConversation? = null
    private var acrRecognizer: ACRCloudClient? = null
    /**
     * Set by release so that a later leave does not tear down a second time.
     */
    private var released = false
    /**
     * True only between startSinging and finishSinging. Ticks 35 and 39 of the turn timer act only
     * while it holds.
     */
    private var singing = false
    /**
     * Keeps finishSinging from starting a second recognition after tick 35 has already started
     * one.
     */
    private var recognized = false
    /**
     * lastStageMessageTime and lastVieMessageTime hold the arrival times used to drop repeat
     * result messages within 1000 ms.
     */
    private var lastStageMessageTime: Long = 0
    private var lastVieMessageTime: Long = 0
    /**
     * Public, and set from the banned-players response in checkBanned. It stays false if that
     * request fails.
     */
    var isBanned = false

    /**
     * Subscription of the current singing turn. updateStage disposes it so a new stage cuts off
     * the old turn.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * Subscription of the vie countdown started in hideAside, disposed the same way.
     */
    private var stageDisposable: Disposable? = null

    /**
     * Backing lists owned by the two adapters. They are changed only on the main thread and
     * followed by a notify call.
     */
    private val players = arrayListOf<PlayerModel>()
    private val messages = arrayListOf<LarkMessageModel>()
    /**
     * A tap on a chat row or player row opens that user's info through showEnergy.
     */
    private val chatAdapter: ChatAdapter = ChatAdapter(messages, activity) {
        showEnergy(it)
    }
    private val playerAdapter = PlayerListAdapter(players, activity) {
        showEnergy(it)
    }
    private val musicPlayer = AudioPlayer.instance
    /**
     * Plays at most two overlapping effects on the music stream.
     */
    private val soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
    /**
     * Keys 1 to 8 map to the sound ids loaded in init, in that order. Every soundIds.get call in
     * this class uses those keys.
     */
    private val soundIds = SparseIntArray()
    private var audioRoute = AudioRoute.DEFAULT
    /**
     * Stays false until setupRtc completes, so headset changes seen earlier only record the route
     * and do not touch the engine.
     */
    private val audioEnabled = AtomicBoolean(false)
    /**
     * Replaced on each startRecording. recognizeSong and deleteRecording read it later, so they
     * act on the latest turn's file.
     */
    private var recordPath = ""

    /**
     * Three frames chosen by t / 2 during the first six ticks of the vie window.
     */
    private val prepareStringIds = arrayOf(
            DrawableIds.lark_game_vie_prepare_3,
            DrawableIds.lark_game_vie_prepare_2,
            DrawableIds.lark_game_vie_prepare_1
    )
    /**
     * Four frames shown on seconds 0 to 3 of the opening countdown, with the last one being the go
     * frame.
     */
    private val startStringIds = arrayOf(
            DrawableIds.lark_game_start_3,
            DrawableIds.lark_game_start_2,
            DrawableIds.lark_game_start_1,
            DrawableIds.lark_game_start_go
    )

    /**
     * SoundPool loads asynchronously, so a play issued before a sound finishes loading can be
     * silent.
     */
    init {
        soundIds.put(1, soundPool.load(view, LarkStringIds.lark_countdown, 1))
        soundIds.put(2, soundPool.load(view, LarkStringIds.lark_vie, 1))
        soundIds.put(3, soundPool.load(view, LarkStringIds.lark_vie_success, 1))
        soundIds.put(4, soundPool.load(view, LarkStringIds.lark_stage_success, 1))
        soundIds.put(5, soundPool.load(view, LarkStringIds.lark_stage_failed, 1))
        soundIds.put(6, soundPool.load(view, LarkStringIds.lark_stage_ace, 1))
        soundIds.put(7, soundPool.load(view, LarkStringIds.lark_knock_out, 1))
        soundIds.put(8, soundPool.load(view, LarkStringIds.lark_next_round, 1))
    }

    /**
     * A permanent denial releases the screen without telling the server to clear players.
     */
    override fun onPermissionDeniedForever(activity: Activity, requestCode: Int) {
        release(false)
    }

    /**
     * forEach is inline, so return false exits the whole callback: one message for another peer
     * stops processing of the rest of the batch. Chat messages have several elements and go to
     * addTimMessage. Single-element messages are game events carried as JSON in a custom element.
     */
    override fun onNewMessages(messages: MutableList<TIMMessage>): Boolean {
        messages.forEach {
            val conversation = it.conversation
            if (roomInfo?.roomId != conversation.peer) {
                return false
            }
            // sendChatMessage builds a text element plus a gender custom element, and that element
            // count is what separates chat from game events here.
            if (it.elementCount > 1) {
                addTimMessage(it)
            } else {
                for (i in 0 until it.elementCount) {
                    val element = it.getElement(i.toInt())
                    if (element is TIMCustomElem) {
                        val data = element.data
                        val str = String(data)
                        if (TextUtils.isEmpty(str)) {
                            continue
                        }
                        Logger.i("onNewMessages: ${it.sender} $str")
                        var json: JSONObject
                        try {
                            json = JSONObject(str)
                        } catch (e: JSONException) {
                            continue
                        }
                        // optInt returns 0 when msgType is missing, and 0 matches no branch below,
                        // so the message is ignored.
                        val msgType: Int = json.optInt("msgType")
                        var userId: Int = 0
                        // A non-numeric sender leaves userId at 0, which fails every check below
                        // that requires sender 5.
                        try {
                            userId = it.sender.toInt()
                        } catch (ignore: NumberFormatException) { }
                        // 11 is built by sendGiftMessage, 27 by notifyStageStart and 28 by
                        // finishSinging. Types 25, 26 and 29 carry results, and 29 also opens the
                        // ranking screen.
                        when (msgType) {
                            11 -> {
                                handleGiftCombo(json.toString())
                            }
                            27 -> {
                                handleStageStart(json, userId)
                            }
                            28 -> {
                                handleSingStop(json, userId)
                            }
                            26 -> {
                                handleStageResult(str, userId, false)
                            }
                            29 -> {
                                handleStageResult(str, userId, true)
                                openRankAfterDelay()
                            }
                            25 -> {
                                handleVieResult(json, userId)
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Waits two seconds after the final result so the outcome sequence can start. It then releases
     * with exit code 0, finishing the activity, and starts the rank screen for the same room.
     */
    private fun openRankAfterDelay() {
        disposables.add(Observable.timer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    release(false, true, 0)
                    val intent = Intent(view, LarkRankActivity::class.java)
                    intent.putExtra("room_id", roomInfo?.roomId)
                    view?.startActivity(intent)
                })
    }

    /**
     * Resets shared per-stage state: it cancels the vie and singing timers, stops the lead song,
     * drops back to audience and unmutes remote audio. A null or empty list keeps the current
     * players, as handleVieResult relies on; otherwise the list is replaced and eliminated plus
     * the HP text are refreshed from the self entry.
     */
    private fun updateStage(stage: Int, newPlayers: ArrayList<PlayerModel>?) {
        stageDisposable?.dispose()
        countdownDisposable?.dispose()
        musicPlayer.stop()
        setAudience()
        unmuteRemoteAudio()
        roomInfo?.stage = stage
        if (!newPlayers.isNullOrEmpty()) {
            players.clear()
            newPlayers.forEach {
                if (it.userId == selfUser?.userId) {
                    view?.setHpText(it.energy)
                    eliminated = it.energy == 0
                }
                players.add(it)
            }
            playerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Local echo of a gift this user just sent. Malformed or null JSON is ignored without showing
     * anything.
     */
    private fun showLocalGiftCombo(json: String) {
        val gift = try {
            JSON.parseObject(json, GiftCombo::class.java)
        } catch (e: com.alibaba.fastjson.JSONException) {
            return
        } ?: return
        view?.playGift(gift)
    }

    /**
     * Drops a result that arrives within 1000 ms of the previous one. For example, one at 10 000
     * ms followed by one at 10 500 ms gives an interval of 500, and the second is dropped.
     * updateStage runs before any sender check, so a result from any sender still updates the
     * stage and players. Only results from sender 5 show an outcome, and codes other than 1, 2 and
     * 3 show none.
     */
    private fun handleStageResult(json: String, userId: Int, isMax: Boolean) {
        val interval = System.currentTimeMillis() - lastStageMessageTime
        if (interval <= 1000) {
            Logger.e("receive same game stage message")
            return
        }
        lastStageMessageTime = System.currentTimeMillis()
        val result = try {
            JSON.parseObject(json, LarkStatusEvent::class.java)
        } catch (e: com.alibaba.fastjson.JSONException) {
            Logger.e(e.message)
            return
        } ?: return
        updateStage(result.stage, result.players)
        when (result.result) {
            3 -> {
                if (userId != 5) return
                view?.hideAllPanels(false)
                showStageOutcome(DrawableIds.lark_game_stage_ace,
                        soundIds.get(6), isMax)
            }
            2 -> {
                if (userId != 5) return
                // Compares against 0 when selfUser is null. When currentPlayer is null the left
                // side is null, so isSelf is false.
                val isSelf = currentPlayer?.userId == (selfUser?.userId ?: 0)
                view?.hideAllPanels(isSelf)
                showStageOutcome(DrawableIds.lark_game_stage_success,
                        soundIds.get(4), isMax)
            }
            1 -> {
                if (userId != 5) return
                val isSelf = currentPlayer?.userId == (selfUser?.userId ?: 0)
                var tipStringId = DrawableIds.lark_game_stage_fail
                var soundId = soundIds.get(5)
                // Uses the players list that updateStage just replaced. If the current singer's
                // entry has zero energy, the fail sound and image switch to key 7 and the self or
                // other knock-out image.
                for (player in players) {
                    if (player.userId == currentPlayer?.userId
                            && player.energy == 0) {
                        soundId = soundIds.get(7)
                        tipStringId = if (isSelf) {
                            DrawableIds.lark_game_knock_out_self
                        } else {
                            DrawableIds.lark_game_knock_out_other
                        }
                    }
                }

                view?.hideAllPanels(isSelf)
                // Only the knocked-out or failed singer sees the HP float.
                if (isSelf) {
                    view?.showHpFloat()
                }
                showStageOutcome(tipStringId, soundId, isMax)
            }
        }
    }

    /**
     * Clears the turn state, then runs eleven 500 ms ticks. Tick 0 plays the sound and shows the
     * image, and tick 3 hides it. A final result (isMax) stops there. Otherwise tick 5 announces
     * the next round, tick 8 slides it out, and tick 10 (about 5.5 s in) calls hideAside, which
     * starts the next vie window.
     */
    private fun showStageOutcome(stringId: Int, soundId: Int, isMax: Boolean) {
        currentPlayer = null
        singProgress = 0
        singing = false
        recognized = false
        disposables.add(Observable.interval(500, TimeUnit.MILLISECONDS).take(11)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it == 0L) {
                        soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
                        view?.showAsideContentAnimated(stringId)
                    }
                    if (it == 3L) {
                        view?.hideAsideAnimated()
                    }
                    if (isMax) return@subscribe

                    if (it == 5L) {
                        soundPool.play(soundIds.get(8), 1f, 1f, 0, 0, 1f)
                        view?.showAsideWithInterpolator(DrawableIds.lark_game_next_round, true)
                    }
                    if (it == 8L) {
                        view?.slideOutAside()
                    }
                    if (it == 10L) {
                        hideAside()
                    }
                })
    }

    /**
     * Marks the sender's row as having vied, but only for the current stage and only before a
     * singer is chosen. The return exits the function at the first matching player.
     */
    private fun handleStageStart(json: JSONObject, userId: Int) {
        val stage = json.optInt("stage")
        val curStage = roomInfo?.stage ?: return
        if (stage != curStage) {
            return
        }
        if (currentPlayer != null) {
            return
        }
        players.forEachIndexed { index, player ->
            if (player.userId == userId) {
                player.playStatus = 1
                playerAdapter.notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * Shows the recognizing state only for the current singer's stop notice in the current stage.
     * Other listeners learn that the turn ended through this path.
     */
    private fun handleSingStop(json: JSONObject, userId: Int) {
        val stage = json.optInt("stage")
        val curStage = roomInfo?.stage ?: return
        if (stage != curStage) {
            return
        }
        if (currentPlayer == null || userId != currentPlayer?.userId) {
            return
        }
        view?.showRecognizing()
    }

    /**
     * The duplicate guard updates the timestamp before the sender check, so a type 25 message from
     * any sender suppresses the next one for a second. The "link" field names the chosen singer,
     * who gets playStatus 2 while everyone else is reset to 0. If no player matches, no aside or
     * turn starts.
     */
    private fun handleVieResult(json: JSONObject, userId: Int) {
        val interval = System.currentTimeMillis() - lastVieMessageTime
        if (interval <= 1000) {
            Logger.e("receive same vie result message")
            return
        }
        lastVieMessageTime = System.currentTimeMillis()
        if (userId != 5) return
        val stage = json.optInt("stage")
        val selectedUserId = json.optInt("link")
        var selectedPlayer: PlayerModel? = null
        // Passes null so the player list is kept and only the timers, audio role and stage are
        // reset.
        updateStage(stage, null)
        if (!eliminated) { //本季未淘汰
            view?.hideVieButton()
        }
        view?.hideSongCardLead()
        musicPlayer.stop()
        players.forEach { player ->
            if (player.userId == selectedUserId) {
                player.playStatus = 2
                selectedPlayer = player
                currentPlayer = player
            } else {
                player.playStatus = 0
            }
        }
        playerAdapter.notifyDataSetChanged()
        selectedPlayer?.let { player ->
            val isSelf = player.userId == selfUser?.userId
            if (isSelf) {
                soundPool.play(soundIds.get(3), 1f, 1f, 0, 0, 1f)
            }
            view?.showAsideAvatar(player.userId, player.avatar, player.gender, isSelf)
            // An eliminated self player is shown as the singer but is passed as not-self, so they
            // never record or submit.
            showRoundResult(player.userId, player.avatar, player.gender, isSelf && !eliminated)
        }
    }

    /**
     * Builds a chat row from a multi-element message. The sender must be numeric, because toInt is
     * not guarded here.
     */
    private fun addTimMessage(message: TIMMessage) {
        val msg = LarkMessageModel()
        val user = LarkMessageModel.User()
        user.userId = message.sender.toInt()
        user.message = message
        msg.user = user

        for (i in 0 until message.elementCount) {
            val element = message.getElement(i.toInt())
            if (element is TIMCustomElem) {
                val data = element.data
                val str = String(data)
                if (TextUtils.isEmpty(str)) {
                    continue
                }
                Logger.i("onNewMessages text: ${message.sender} $str")
                var json: JSONObject
                try {
                    json = JSONObject(str)
                } catch (e: JSONException) {
                    continue
                }
                // The custom element of a chat message carries only the sender's gender.
                msg.user.gender = json.optInt("gender")
            }
            if (element is TIMTextElem) {
                val content = element.text
                Logger.i("onNewMessages text: ${message.sender} $content")
                msg.content = content
            }
        }
        // Rows without any text element are not shown.
        if (!TextUtils.isEmpty(msg.content)) {
            addMessage(msg)
        }
    }

    /**
     * The list change runs later on the UI thread, so the synchronized block guards only the
     * posting. Once the list exceeds 512 rows it keeps the last 200 plus the new row. For example,
     * at size 513 the offset is 313, indexes 313 to 512 are copied (200 rows), and the new row
     * makes 201.
     */
    private fun addMessage(bean: LarkMessageModel) {
        synchronized(this) {
            view?.runOnUiThread {
                if (messages.size > 512) {
                    val offset = messages.size - 200
                    val maxList = ArrayList<LarkMessageModel>(201)
                    (offset..messages.size - 1).forEach {
                        maxList.add(messages[it])
                    }
                    maxList.add(bean)
                    messages.clear()
                    messages.addAll(maxList)
                    maxList.clear()
                } else {
                    messages.add(bean)
                }
                chatAdapter.notifyDataSetChanged()
                // Auto-scrolls only when the reader was already at the bottom, so scrolling back
                // through history is not interrupted.
                if (chatAdapter.isAtBottom) {
                    view?.scrollChatToPosition(messages.size)
                }
            }
        }
    }

    /**
     * Joins as audience in a live-broadcast channel named by the room id, using the self user id
     * as uid. let is inline, so a null self user returns from setupRtc itself. That skips the
     * speaker setup and leaves audioEnabled false.
     */
    private fun setupRtc() {
        AgoraManager.agoraRtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        AgoraManager.agoraRtcEngine?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        AgoraManager.agoraRtcEngine?.setAudioProfile(Constants.AudioProfile.getValue(Constants.AudioProfile.MUSIC_STANDARD),
                Constants.AudioScenario.getValue(Constants.AudioScenario.SHOWROOM))
        AgoraManager.agoraRtcEngine?.let { engine ->
            val channel = roomInfo?.roomId
            val account = "i am ${selfUser?.userId}"
            val userId = selfUser?.userId ?: return
            engine.joinChannel("YOUR_AGORA_APP_ID", channel, account, userId)
        }
        AgoraManager.agoraRtcEngine?.muteLocalAudioStream(false)
        AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(true)
        // Route changes are applied only after this point, and the current route is applied once
        // right away.
        audioEnabled.set(true)
        updateAudioRoute()
    }

    /**
     * Buttons stay disabled until the opening countdown ends. The ban check runs alongside, and
     * everything that needs the self user waits for the callback.
     */
    private fun initRoom() {
        view?.disableButtons()
        checkBanned()
        loadSelfUser {
            selfUser = it
            initTimConversation()
            observeHeadsetRoute()
            initAcr()
            setupRoom()
        }
    }

    /**
     * 2307 is the request code used by checkRecordPermission, so other requests are ignored.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode != 2307) return
        initRoom()
    }

    /**
     * Without the lark_info extra the screen closes immediately.
     */
    fun initRoomInfo() {
        roomInfo = view?.intent?.getParcelableExtra<LarkInfoModel>("lark_info")
        if (roomInfo == null) {
            view?.finish()
        } else {
            checkRecordPermission()
        }
    }

    private fun checkRecordPermission() {
        // Recording permission is required before any room setup, because the singer's turn
        // records through the RTC engine.
        if (PermissionUtils.hasAllPermissions(view as Context?, *arrayOf("android.permission.RECORD_AUDIO"))) {
            initRoom()
        } else {
            ActivityCompat.requestPermissions(view!!,
                    arrayOf("android.permission.RECORD_AUDIO"), 2307)
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        if (requestCode != 2307) return
        release(false)
    }

    /**
     * Marks the app as in a call for this room and shortens the ping interval to 3. release undoes
     * both. Players are loaded before the adapters are attached, and the channel is joined before
     * the countdown starts.
     */
    private fun setupRoom() {
        if (roomInfo != null) {
            CallState.setCallState(true, ChannelScene.LARK_ROOM, roomInfo?.roomId)
            CoreServiceConnector.setPingInterval(3L)
            roomInfo?.players?.let {
                players.addAll(it)
            }
            view?.setupPlayers(playerAdapter)
            view?.setUpChatAdapter(chatAdapter)
            setupRtc()
            showSystemMessage()
            startGameCountdown()
            loadFirstGift()
        } else {
            release(false)
        }
    }

    /**
     * Shown only locally, because isSystemMsg is true, with type 12.
     */
    private fun showSystemMessage() {
        val content = view?.getString(StringIds.lark_system_message)
        content?.let { addTextMessage(it, 12, true) }
    }

    //第一次进入直播间，前置倒计时
    private fun startGameCountdown() {
        // Emits at 1 to 5 seconds. Ticks 0 to 3 show the 3, 2, 1 and go frames, with the sound on
        // the first. Tick 4 enables the buttons and calls hideAside, which plays the lead song and
        // opens the first vie window.
        disposables.add(Observable.interval(1, TimeUnit.SECONDS)
                .take(5)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it == 0L) {
                        soundPool.play(soundIds.get(1), 1f, 1f, 0, 0, 1f)
                    }
                    if (it < 4) {
                        view?.showAsideContent(startStringIds[it.toInt()])
                    }
                    if (it == 4L) {
                        view?.hideAside()
                        view?.enableButtons()
                        hideAside()
                    }
                })
    }

    /**
     * Takes the first gift of list 1 as the one sendGift uses. On error or an empty list
     * selectedGift stays null, and sendGift then does nothing.
     */
    private fun loadFirstGift() {
        ApiClient.apiService.fetchLarkGifts(1)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LarkGiftList>() {
                    override fun onNext(t: LarkGiftList) {
                        val gifts = t.gifts
                        if (gifts != null && gifts.size > 0) {
                            selectedGift = gifts[0]
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onPwError(error: PwError) { }
                })
    }

    /**
     * The turn lasts 40 ticks of 500 ms, about 20 s. Tick 2 removes the avatar, tick 3 shows the
     * singer and song card and starts recording for self, tick 35 recognizes and tick 39 finishes.
     */
    private val singKSecondsProgressInterval = 500L
    private fun showRoundResult(userId: Int, avatar: String?, gender: Int, isSelf: Boolean) {
        Observable.interval(singKSecondsProgressInterval, TimeUnit.MILLISECONDS)
                .take(40)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        countdownDisposable = d
                        disposables.add(d)
                    }

                    override fun onNext(t: Long) {
                        if (t == 2L) {
                            if (isSelf) {
                                view?.hideAsideAnimated()
                            } else {
                                view?.slideOutAside()
                            }
                        }
                        if (t == 3L) {
                            view?.showSingingPlayer(userId, avatar, gender, !isSelf)
                            // Picks the current stage's song, so stage 2 with three songs uses
                            // index 1. Without a song, no card is shown and no singing starts.
                            val song = roomInfo?.songs?.run {
                                val stage = roomInfo?.stage ?: return@run null
                                if (stage - 1 < size) {
                                    get(stage - 1)
                                } else {
                                    null
                                }
                            }
                            if (song != null) {
                                view?.showSingCard(song, isSelf)
                                if (isSelf) {
                                    view?.showStopSing()
                                    startSinging()
                                }
                            }
                        }
                        if (t > 3) {
                            singProgress += (t % 2).toInt()
                        }
                        // Tick 35 (18 s) stops the recording and starts recognition, which sets
                        // recognized. Tick 39 then finishes without recognizing again. If the
                        // singer stopped early, singing is false and neither tick acts.
                        if (t == 35L && isSelf && singing) {
                            stopRecording()
                            recognizeSong()
                        }
                        if (t == 39L && isSelf && singing) {
                            finishSinging()
                            view?.hideStopSingCard()
                        }
                    }

                    override fun onComplete() { }

                    override fun onError(e: Throwable) { }
                })
    }

    /**
     * Called when this user vies. It plays the vie sound, posts the link request with the current
     * stage (errors ignored), broadcasts type 27 so other clients mark this player, and marks the
     * own row. With no room id it returns before the broadcast.
     */
    fun notifyStageStart() {
        if (eliminated) return
        soundPool.play(soundIds.get(2), 1f, 1f, 0, 0, 1f)
        view?.hideVieButton()
        val body = RequestParams.create()
        body.put("stage", roomInfo?.stage ?: 0)
        val requestBody = body.toRequestBody()
        ApiClient.apiService.linkLarkRoom(roomInfo?.roomId ?: return, requestBody)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onPwError(error: PwError) { }

                    override fun onNext(t: JSONObject) { }
                })
        val json = JSONObject()
        json.put("msgType", 27)
        json.put("stage", roomInfo?.stage)
        sendTimMessage(json.toString())
        players.forEachIndexed { index, playerModel ->
            if (playerModel.userId == selfUser?.userId) {
                playerModel.playStatus = 1
                playerAdapter.notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * Ends the singer's own turn, from the stop button or tick 39. Recording is stopped before
     * recognizeSong reads the file, and type 28 tells the others the turn ended.
     */
    fun finishSinging() {
        if (!singing) return
        if (singProgress < 8) {
            view?.showToastText("多唱一点点，可以提高通关率哦~")
        }
        singing = false
        setAudience()
        stopRecording()
        if (!recognized) {
            recognizeSong()
        }
        val json = JSONObject()
        json.put("msgType", 28)
        json.put("stage", roomInfo?.stage ?: 0)
        sendTimMessage(json.toString())
        view?.hideStopSingCard()
        view?.showRecognizing()
    }

    /**
     * Leaves isBroadcaster and the engine role in step. It does not re-run updateAudioRoute.
     */
    private fun setAudience() {
        isBroadcaster = false
        AgoraManager.agoraRtcEngine?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
    }

    /**
     * Reads the recorded file, adds title and artist hints from the current stage's song, and runs
     * a humming recognition. An unreadable file ends in onError. A null recognizer yields an empty
     * result that is still submitted. The recording is deleted on both paths.
     */
    private fun recognizeSong() {
        recognized = true
        Single.create(SingleOnSubscribe<String> {
            val bytes = FileUtils.readFileBytes(recordPath)
            if (bytes == null) {
                it.onError(IOException("file read error"))
                return@SingleOnSubscribe
            }
            val song = roomInfo?.let { room ->
                room.songs?.let { rooms ->
                    rooms[room.stage - 1]
                }
            }
            val map: MutableMap<String, String?> = HashMap()
            // name.toString() on a null song gives the text "null", not a missing entry, and the
            // artist line does the same.
            map["title"] = song?.name.toString()
            map["artist"] = (song?.artist ?: null).toString()
            val config = ACRCloudConfig.RecognizerType.HUMMING
            //识别
            val result = acrRecognizer?.recognize(bytes, bytes.size, 32000, 1, config, map) ?: ""
            it.onSuccess(result)
        })
                .compose(JsonRxTransformers.observableSchedulers())
                .subscribe(object : SingleObserver<String> {
                    override fun onSuccess(t: String) {
                        Logger.i("acr recognize result = $t")
                        submitScore(t)
                        deleteRecording()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                        Logger.e(e.message)
                        deleteRecording()
                    }
                })
    }

    //开始唱，所有人都是观众至此刻只有自己是主播(开始录音)
    private fun startSinging() {
        // The role switch comes before recording so the local stream is broadcast during the turn.
        singing = true
        setBroadcaster()
        startRecording()
    }

    private fun setBroadcaster() {
        isBroadcaster = true
        AgoraManager.agoraRtcEngine?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
    }

    /**
     * Each turn writes to a new file, and recordPath moves to it.
     */
    private fun startRecording() {
        recordPath = createRecordPath()
        AgoraManager.agoraRtcEngine?.startAudioRecording(recordPath, 0)
    }

    private fun stopRecording() {
        AgoraManager.agoraRtcEngine?.stopAudioRecording()
    }

    /**
     * Asks the server to clear the room's players, ignoring errors. It is called only when release
     * gets sendStopPlay.
     */
    private fun leaveRoom() {
        val apiService = ApiClient.apiService
        val roomId = roomInfo?.roomId ?: return
        apiService.clearLarkPlayers(roomId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(SilentObserver())
    }

    private fun leaveRtcChannel() {
        AgoraManager.agoraRtcEngine?.leaveChannel()
    }

    /**
     * Leaving keeps the default exit code 1 and finishes the activity.
     */
    fun leave() {
        if (!released) {
            release(true, false)
        }
    }

    fun muteRemoteAudio() {
        AgoraManager.agoraRtcEngine?.muteAllRemoteAudioStreams(true)
    }

    fun unmuteRemoteAudio() {
        AgoraManager.agoraRtcEngine?.muteAllRemoteAudioStreams(false)
    }

    /**
     * When not logged in, login runs, and its success callback fetches the conversation again. The
     * listener is added and the conversation fetched right away in both cases, so a later login
     * success replaces the earlier handle.
     */
    private fun initTimConversation() {
        if (TextUtils.isEmpty(TIMManager.getInstance().loginUser)) {
            TimManager.loginTim(selfUser?.userId ?: return, back = object : TIMCallBack {
                override fun onError(code: Int, desc: String?) {
                    Logger.e("connect to tim failed : $code")
                }

                override fun onSuccess() {
                    Logger.i("connect to tim success")
                    chatConversation = TIMManager.getInstance().getConversation(TIMConversationType.Group,
                            roomInfo?.roomId)
                }

            })
        } else {
            Logger.i("腾讯云已经连接上")
        }
        TIMManager.getInstance().addMessageListener(this)
        chatConversation = TIMManager.getInstance().getConversation(TIMConversationType.Group,
                roomInfo?.roomId)
    }

    /**
     * The init result is only logged. acrRecognizer is assigned even when init fails.
     */
    private fun initAcr() {
        ACRCloudLogger.setLog(AppConfig.debugEnabled)
        val config = ACRCloudConfig()
        config.context = view
        config.host = "identify-cn-north-1.acrcloud.com"
        config.accessKey = "YOUR_ACR_ACCESS_KEY"
        config.accessSecret = "YOUR_ACR_ACCESS_SECRET"
        config.recorderConfig.reservedRecordBufferMS = 0
        config.createFingerprintMode = ACRCloudConfig.CreateFingerprintMode.FAST
        config.recorderConfig.isVolumeCallback = false
        acrRecognizer = ACRCloudClient()
        val state = acrRecognizer?.initWithConfig(config) ?: false
        Logger.i("acr initial state: $state")
    }

    /**
     * Names the file with the Base64 of the current millis as decimal text. trim removes the
     * trailing newline that Base64.DEFAULT adds. The file lives in the app's external files dir,
     * and a failed create is only logged, with the path still returned.
     */
    private fun createRecordPath(): String {
        val fileName = Base64.encodeToString(System.currentTimeMillis().toString().toByteArray(),
                Base64.DEFAULT).trim() + ".wav"
        val file = File(view?.getExternalFilesDir(null), fileName)
        try {
            file.createNewFile()
        } catch (e: IOException) {
            Logger.e("create audio file error")
        }
        return file.absolutePath
    }

    /**
     * Eliminated players never submit. The score sent is the raw recognizer result text, tagged
     * with the current stage.
     */
    private fun submitScore(score: String) {
        if (eliminated) return
        val body = RequestParams.create()
        body.put("stage", roomInfo?.stage ?: 0)
        body.put("score", score)
        val requestBody = body.toRequestBody()
        ApiClient.apiService.updateLarkPlayerScore(roomInfo?.roomId ?: return, requestBody)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onPwError(error: PwError) {

                    }

                    override fun onNext(t: JSONObject) {

                    }

                })
    }

    /**
     * Game events travel as a single custom element, which is what onNewMessages expects. Offline
     * push is disabled on them.
     */
    private fun sendTimMessage(content: String) {
        val customElem = TIMCustomElem()
        customElem.data = content.toByteArray()
        val message = TIMMessage()
        message.addElement(customElem)
        TimManager.disableOfflinePush(message)

        chatConversation?.sendMessage(message, SendTimCallback(content))
    }

    private class SendTimCallback(val content: String) : TIMValueCallBack<TIMMessage> {
        override fun onSuccess(p0: TIMMessage?) {
            Logger.i("sendTimMessage onSuccess : $content")
        }

        override fun onError(p0: Int, p1: String?) {
            Logger.e("sendTimMessage onError code : $p0")
        }
    }

    /**
     * Builds a msgType plus content JSON, parses it into a row for local display, and sends it
     * only when it is not a system message.
     */
    private fun addTextMessage(content: String, type: Int, isSystemMsg: Boolean) {
        val json = JSONObject()
        json.put("msgType", type)
        json.put("content", content)
        val jsonStr = json.toString()
        val systemMessage = parseMessage(jsonStr)
        if (systemMessage != null) {
            addMessage(systemMessage)
        }
        if (!isSystemMsg) {
            sendTimMessage(jsonStr)
            Logger.i("sendOneMessage call addToData")
        }
    }

    /**
     * Any parse failure returns null, so the caller skips the row.
     */
    private fun parseMessage(str: String): LarkMessageModel? {
        return try {
            return JSON.parseObject(str, LarkMessageModel::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Broadcasts a type 11 gift to the room, then echoes it locally and records an analytics
     * event. comboId joins the self id and the millis as text, so user 42 at 123456 ms gives
     * "42123456". The gift fields come from selectedGift.
     */
    private fun sendGiftMessage(orderId: String?, userId: Int, receiverName: String?) {
        val json = JSONObject()
        json.put("msgType", 11)
        json.put("orderId", orderId)
        json.put("comboId", "${selfUser?.userId}${System.currentTimeMillis()}")
        json.put("comboTotal", 1)

        val sender = JSONObject()
        sender.put("userId", selfUser?.userId)
        sender.put("name", selfUser?.name)
        sender.put("avatar", selfUser?.avatar)
        json.put("sender", sender)

        val receiver = JSONObject()
        receiver.put("userId", userId)
        receiver.put("name", receiverName)
        json.put("receiver", receiver)

        val gift = JSONObject()
        gift.put("giftId", selectedGift?.giftId)
        gift.put("name", selectedGift?.name)
        gift.put("imageUrl", selectedGift?.imageUrl)
        gift.put("style", selectedGift?.style)
        gift.put("mode", selectedGift?.mode)
        json.put("gift", gift)

        sendTimMessage(json.toString())
        showLocalGiftCombo(json.toString())
        trackGiftSent(currentPlayer?.userId)
    }

    /**
     * Adds its subscription to the presenter's disposables. On success it broadcasts the gift with
     * the server's order id to the chosen player.
     */
    private class SendGiftCallback(private val model: PlayerModel, private val presenter: LarkRoomPresenter) : ToastErrorObserver<SendGiftResult>() {
        override fun onSubscribe(d: Disposable) {
            presenter.disposables.add(d)
        }

        override fun onNext(t: SendGiftResult) {
            presenter.sendGiftMessage(t.orderId, model.userId, model.name)
        }

        override fun getDefaultMessage(): String {
            return "发送失败"
        }
    }

    /**
     * Needs both a loaded gift and a current singer. The singer id is sent as a one-element
     * receivers array.
     */
    fun sendGift() {
        val gift = selectedGift ?: return
        val model = currentPlayer
        if (model != null) {
            val receivers = JSONArray()
            receivers.put(currentPlayer?.userId ?: 0)
            val body = RequestParams.create()
            body.put("receivers", receivers)
            body.put("roomId", roomInfo?.roomId)
            body.put("source", 1)
            body.put("giftId", gift.giftId)
            val requestBody = body.toRequestBody(true)
            ApiClient.apiService.sendGift(gift.giftId, requestBody)
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(SendGiftCallback(model, this))
        } else {
            view?.showToastText("等有人表演时再送礼吧")
        }
    }

    /**
     * Echoes the row locally first. For others it sends a text element plus a gender custom
     * element, the two-element shape that onNewMessages routes to addTimMessage.
     */
    fun sendChatMessage(text: String, isSystemMsg: Boolean) {
        val systemMessage = LarkMessageModel()
        systemMessage.content = text
        val user = LarkMessageModel.User()
        user.userId = selfUser?.userId ?: 0
        user.name = selfUser?.name
        user.gender = selfUser?.gender ?: 0
        user.avatar = selfUser?.avatar
        systemMessage.user = user
        addMessage(systemMessage)
        if (!isSystemMsg) {
            val message = TIMMessage()
            val elem = TIMTextElem()
            elem.text = text
            val customElem = TIMCustomElem()
            val extJson = JSONObject()
            extJson.put("gender", user.gender)
            customElem.data = extJson.toString().toByteArray()
            message.addElement(elem)
            message.addElement(customElem)
            TimManager.disableOfflinePush(message)
            chatConversation?.sendMessage(message, SendTimTextCallback(text))
            interactionCount ++
        }
    }

    /**
     * Remote gifts are shown only when gift, sender and receiver are all present.
     */
    private fun handleGiftCombo(json: String) {
        val gift = try {
            JSON.parseObject(json, GiftCombo::class.java)
        } catch (e: com.alibaba.fastjson.JSONException) {
            return
        }
        if (gift?.gift != null
                && gift.sender != null
                && gift.receiver != null) {
            view?.runOnUiThread {
                view?.addGift(gift)
            }
        }
    }

    /**
     * The loading indicator appears on subscribe and is dismissed on success or error. A missing
     * field leaves isBanned false.
     */
    private fun checkBanned() {
        ApiClient.apiService.fetchLarkBannedPlayers(roomInfo?.roomId ?: return)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                    override fun onNext(t: JSONObject) {
                        view?.dismissLoading()
                        isBanned = t.optBoolean("isBanned", false)
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    private class SendTimTextCallback(val content: String) : TIMValueCallBack<TIMMessage> {
        override fun onSuccess(p0: TIMMessage?) {
            Logger.w("sendTimTextMessage onSuccess : $content")
        }

        override fun onError(p0: Int, p1: String?) {
            Logger.e("sendTimTextMessage onError : $p0, $p1")
        }
    }

    fun showEnergy(userId: Int) {
        view?.showUserInfo(userId, selfUser?.userId ?: 0, selfUser?.name)
    }

    /**
     * Uses songs[stage - 1] when that index is in range and an empty song id otherwise. A null
     * audioId becomes the text "null".
     */
    private fun trackGiftSent(tuid: Int?) {
        var songId = ""
        roomInfo?.run {
            songs?.let {
                val curStage = (roomInfo?.stage ?: 0) - 1
                if (curStage >= 0 && curStage < it.size) {
                    songId = it[curStage]?.audioId.toString()
                }
            }
        }
        val properties = JSONObject()
        properties.put("room_id", roomInfo?.roomId)
        properties.put("tuid", tuid)
        properties.put("song_id", songId)
        properties.put("price", selectedGift?.price)
        properties.put("item_id", selectedGift?.giftId)
        SensorsDataAPI.sharedInstance(AppState.application).track("larkGift", properties)
    }

    /**
     * Shows the current stage's lead card, such as "2/5", and plays its original track. return@let
     * leaves only the let block, so the eliminated check still runs. Non-eliminated players then
     * get a 24-tick (12 s) vie window: the frames change at t / 2 for t 0 to 5, the countdown
     * appears at tick 5 and the button hides at tick 23.
     */
    private fun hideAside() {
        roomInfo?.let { info ->
            val songs = info.songs ?: return@let
            val stage = info.stage
            if (stage - 1 < songs.size) {
                val song = songs[stage - 1] ?: return@let
                view?.showLeadCard(song, "$stage/${songs.size}")
                musicPlayer.playPath(song.originUrl, false)
            }
        }
        if (eliminated) return
        Observable.interval(500, TimeUnit.MILLISECONDS)
                .take(24)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        stageDisposable = d
                        disposables.add(d)
                        // Sets the first frame as soon as the window opens, before the first tick
                        // arrives 500 ms later.
                        view?.setVieContentRes(prepareStringIds[0])
                        view?.showVie()
                    }

                    override fun onNext(t: Long) {
                        if (t < 6) {
                            view?.setVieContentRes(prepareStringIds[(t / 2).toInt()])
                        }
                        if (t == 5L) {
                            view?.showVieCountdown()
                        }
                        if (t == 23L) {
                            view?.hideVieButton()
                        }
                    }

                    override fun onComplete() { }

                    override fun onError(e: Throwable) { }
                })
    }

    /**
     * Runs in this order: it marks the presenter released, detaches the IM and RTC listeners,
     * leaves the channel, releases the recognizer and optionally clears players. It then releases
     * the SoundPool, stops music, resets the call state and ping, detaches the view, records the
     * leave and, by default, finishes. The SoundPool cannot play after this.
     */
    fun release(sendStopPlay: Boolean, finishActivity: Boolean = true, exitCode: Int = 1) {
        released = true
        TIMManager.getInstance().removeMessageListener(this)
        AgoraManager.clearAgoraEventListener()
        leaveRtcChannel()
        acrRecognizer?.release()
        if (sendStopPlay) {
            leaveRoom()
        }
        soundPool.release()
        musicPlayer.stop()
        CallState.setCallState(false, ChannelScene.DEFAULT, null)
        CoreServiceConnector.resetPingInterval()
        detach()
        trackRoomLeave(exitCode)
        if (finishActivity) {
            view?.finish()
        }
    }

    //删除录音文件
    private fun deleteRecording() {
        // The return value of delete is ignored, and a SecurityException is swallowed.
        val file = File(recordPath)
        try {
            file.delete()
        } catch (ignore: SecurityException) { }
    }

    /**
     * Reports zeros when the self user is not in the list. failTimes counts lost energy from 2, so
     * energy 1 gives 1 and energy 0 gives 2.
     */
    private fun trackRoomLeave(exitType: Int) {
        var winTimes = 0
        var failTimes = 0
        for (player in players) {
            if (player.userId == selfUser?.userId) {
                winTimes = player.passingTotal
                failTimes = 2 - player.energy
                break
            }
        }
        val properties = JSONObject()
        properties.put("room_id", roomInfo?.roomId)
        properties.put("is_leave", exitType)
        properties.put("leave_stage", roomInfo?.stage)
        properties.put("team_num", roomInfo?.teamMemberCount)
        properties.put("win_times", winTimes)
        properties.put("fail_times", failTimes)
        properties.put("interac_count", interactionCount)
        SensorsDataAPI.sharedInstance(AppState.application).track("larkRoomGuest", properties)
    }

    /**
     * combineLatest emits only after both headset sources have emitted once. Only a change of
     * route reaches updateAudioRoute.
     */
    private fun observeHeadsetRoute() {
        val context = view
        if (context != null) {
            val disposable = Observable.combineLatest(
                    HeadsetEvents.create(context),
                    BluetoothHeadsetEvents.create(context),
                    AudioRouteResolver)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (it != audioRoute) {
                            audioRoute = it
                            updateAudioRoute()
                        }
                    }
            disposables.add(disposable)
        }
    }

    /**
     * Does nothing until the channel is set up. A wired headset turns the speaker off. Bluetooth
     * keeps the speaker on for an audience and off for a broadcaster, but a later role change
     * alone does not re-run this. Any other route uses the speaker.
     */
    private fun updateAudioRoute() {
        if (!audioEnabled.get()) return
        when (audioRoute) {
            AudioRoute.EARPHONE -> {
                AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(false)
            }
            AudioRoute.BLUETOOTH -> {
                if (!isBroadcaster) {
                    AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(true)
                } else {
                    AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(false)
                }
                Logger.i("headset set isBluetoothScoOn = true startBluetoothSco")
            }
            else -> {
                AgoraManager.agoraRtcEngine?.setEnableSpeakerphone(true)
                Logger.i("headset speaker phone")
            }
        }
    }

    /**
     * A wired headset wins over Bluetooth, and with neither connected the route is DEFAULT.
     */
    object AudioRouteResolver : BiFunction<Boolean, Boolean, AudioRoute> {
        override fun apply(earphoneHeadset: Boolean, bluetoothHeadset: Boolean): AudioRoute {
            if (earphoneHeadset) {
                return AudioRoute.EARPHONE
            } else if (bluetoothHeadset) {
                return AudioRoute.BLUETOOTH
            }
            return AudioRoute.DEFAULT
        }
    }
}
