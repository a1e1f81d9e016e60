/*
 * Drives the greeting list screen: it pages greetings from the API into both the adapter and the
 * local `greets` list, and handles like, diss and report requests for each sender. It also plays
 * voice greetings, reusing a downloaded copy when one exists. `initView` must run first, because
 * it hands the adapter to the activity, reads the launch intent and subscribes to bus events.
 * Deletions come back through `ConversationDeleteEvent`, so a successful diss is removed from the
 * list by the bus subscriber, not by `dissGreet` itself. The playback views recorded by
 * `bindViews` are shared state that `stopPlayback` and the countdown handler later reset or
 * update.
 */
package im.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import app.api.ApiClient
import app.cache.user.UserDao
import app.base.BasePresenter
import app.callmap.AudioPlayer
import app.core.AppState
import app.core.CallState
import app.core.FeatureSwitch
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.adapter.GreetAdapter
import app.im.tim.TimManager
import app.model.types.ChannelScene
import app.model.types.RelationType
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.SilentObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.im.R.anim as AnimIds
import app.res.drawable.DrawableIds
import app.util.FileDownloader
import app.util.FileManager
import app.util.HashUtil
import com.alibaba.android.arouter.launcher.ARouter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.core.event.im.GreetingLikeCountEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.GreetingMessage
import me.zennerel.core.model.im.GreetsModel
import me.zennerel.core.model.moments.AudioInfo
import me.zennerel.core.model.setting.Reason
import me.zennerel.core.model.user.Brief
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.im.activity.GreetListActivity
import me.zennerel.im.event.ConversationDeleteEvent
import me.zennerel.im.fragment.ImGreetDissDialogFragment
import im.chatmessage.ImCustomMessages
import user.profile.UserProfileLauncher
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class GreetListPresenter(private val activity: GreetListActivity) : BasePresenter<GreetListActivity>(activity) {
    /**
     * Paging cursors copied from each response's `end` and `next` fields; `requestGreets(true)`
     * resets both to 0 before asking for the first page again.
     */
    private var greetStart: Int = 0
    /**
     * Count of new audio greetings reported by `GreetingLikeCountEvent`; it is reset to 0 on
     * refresh and clamped so it never drops below 0.
     */
    private var audioGreetCount: Int = 0
    private var nextCursor: Long = 0
    /**
     * Current user's profile, filled asynchronously in `readIntent`; until it arrives, messages
     * sent after a like use 0 as the sender id and a null name.
     */
    private var brief: Brief? = null
    /**
     * 倒计时秒
     */
    private var countdown: Int = 0
    /**
     * 语音下载进度显示view
     */
    private var downloadView: ImageView? = null
    /**
     * 播放和暂停的view
     */
    private var playView: ImageView? = null
    /**
     * 只想更新倒计时的view
     */
    private var durationView: TextView? = null

    /**
     * Holds the duration in seconds passed to `bindViews`; `stopPlayback` and the completion and
     * error listeners use it to restore the duration label.
     */
    private var playPosition: Int = 0

    /**
     * Animation recorded by `bindViews`; `stopPlayback` stops it when playback is cut short.
     */
    private var playAnimation: AnimationDrawable? = null

    /**
     * The adapter is built with this presenter, and `initView` passes it to the activity.
     */
    private val adapter: GreetAdapter = GreetAdapter(activity, this)
    /**
     * 打开聊天界面的请求码
     */
    private val requestCode = 1000
    /**
     * Filled once on the first `showDissDialog` call and reused afterwards; it stays empty only if
     * both reason sources were empty.
     */
    private val dissReasons = arrayListOf<Reason>()
    /**
     * Kept alongside the adapter's data so the list size and item flags can be read here; every
     * removal path updates both the adapter and this list.
     */
    private var greets: ArrayList<GreetsModel> = arrayListOf()
    private val audioPlayer = AudioPlayer.instance
    /**
     * Message `what` 1 drives a one-second countdown; `stopPlayback` and completion cancel it with
     * `removeMessages(1)`, which also stops a countdown still in progress.
     */
    @SuppressLint("HandlerLeak")
    private val countdownHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // With countdown 3 the label shows 3, 2, 1 and 0; the message after that sees -1 and
            // returns without rescheduling, which ends the loop.
            if (countdown < 0){
                return
            }
            setDurationText(formatDuration(countdown))
            countdown--
            sendEmptyMessageDelayed(1, 1000)
        }
    }

    /**
     * Drops every tracked subscription and resets the shared player so nothing keeps playing or
     * calling back into the views.
     */
    internal fun clearDisposables() {
        disposables.clear()
        audioPlayer.reset()
    }

    internal fun onBack() {
        activity.startRefreshing()
    }

    /**
     * Stops the player only and leaves the views untouched; `stopAndHide` pairs it with
     * `stopPlayback` to reset the views as well.
     */
    internal fun pauseAudio() {
        audioPlayer.stop()
    }

    internal fun subscribeEvents() {
        // When a conversation is deleted, its row is removed from both the adapter and `greets` by
        // matching the user id as a string, and the screen closes once the adapter is empty;
        // errors are swallowed.
        disposables.add(EventBus.getDefault().observe(ConversationDeleteEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { conversationDeleteEvent ->
                    adapter.removeGreet(conversationDeleteEvent.otherUid)
                    greets.removeAll { it.user.userId.toString() == conversationDeleteEvent.otherUid }
                    if (adapter.getDataCount() == 0) {
                        view?.finish()
                    }
                }, Consumer<Throwable> { }))
        // Always forwards the static like count, then adjusts the audio counter only for audio
        // greetings.
        disposables.add(EventBus.getDefault().observe(GreetingLikeCountEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    activity.updateLikeCount(event.staticGreetCount)
                    if (!event.currentIsAudio)  return@subscribe
                    if (event.isAdd) {
                        audioGreetCount++
                    } else {
                        audioGreetCount--
                    }
                    // For example, a remove event that arrives while the count is 0 would give -1,
                    // so the count is set back to 0.
                    if (audioGreetCount < 0) {
                        audioGreetCount = 0
                    }
                    activity.updateNewMessageCount(audioGreetCount)
                })
    }

    /**
     * Puts the views recorded by `bindViews` back into their idle state: spinner hidden, play icon
     * reset to its static frame, and the label showing the full duration again.
     */
    internal fun stopPlayback() {
        countdownHandler.removeMessages(1)
        downloadView?.clearAnimation()
        downloadView?.visibility = View.GONE
        playAnimation?.stop()
        playView?.clearAnimation();
        playView?.setImageResource(DrawableIds.audio_play_frame_2);
        playView?.visibility = View.VISIBLE
        setDurationText(formatDuration(playPosition))
    }

    /**
     * Order matters here: the adapter must be attached before any data arrives, and the intent is
     * read before the bus subscriptions start.
     */
    internal fun initView() {
        activity.setUpView(adapter)
        readIntent()
        subscribeEvents()
    }

    /**
     * Sends the unread count and greeting text from the intent to analytics, with missing counts
     * defaulting to 0. It then loads `brief` for later outgoing messages.
     */
    internal fun readIntent() {
        val intent = view?.getIntent()
        if (intent != null) {
            val unreadCount = intent.getLongExtra("unread_count", 0)
            val greetingText: String? = intent.getStringExtra("greeting_text")
            var likeCount: Long = intent.getLongExtra("like_count", 0)
            activity.updateLikeCount(likeCount)
            val properties = JSONObject()
            properties.put("msg_num", unreadCount)
            properties.put("greeting_text", greetingText)
            SensorsDataAPI.sharedInstance(view).track("clickHelloBox", properties)
        }
        disposables.add(UserDao.getBrief().observeOn(AndroidSchedulers.mainThread()).subscribe { b ->
            brief = b
        })
    }

    /**
     * Full stop: halts the player and then resets the bound views.
     */
    internal fun stopAndHide(){
        pauseAudio()
        stopPlayback()
    }

    /**
     * 格式化时长（秒）
     */
    internal fun formatDuration(duration: Int): String {
        return if(FeatureSwitch.isDisabled()){
            "${duration}s"
        }else {
            "${duration}\""
        }
    }

    /**
     * 进入个人界面查看资料
     */
    internal fun trackHelloBox(uid: Int) {
        view?.let {
            UserProfileLauncher.fromActivity(it)
                    .withTuid(uid)
                    .withGreetingSource("招呼盒子")
                    .withFrom("hello_box")
                    .navigateFromActivity()
        }
    }

    /**
     * Any source that contains 电台 collapses to exactly 电台, so analytics group every radio variant
     * together; other values are returned unchanged.
     */
    internal fun normalizeSource(source: String): String {
        return if (source.contains("电台")) "电台" else source
    }

    /**
     * Builds a friend contact from the greeting and opens the chat. When this is the only greeting
     * left, the chat is started for a result with `requestCode`, so that `onActivityResult` can
     * close this screen when the chat returns RESULT_OK.
     */
    internal fun startChat(greetModel: GreetsModel, index: Int) {
        view?.let {
            val contact = PWUserModel()
            contact.userId = greetModel.user.userId
            contact.name = greetModel.user.name
            contact.avatar = greetModel.user.avatar
            contact.relationship = RelationType.TYPE_FRIEND.code
            trackGreetDetail(greetModel, index)
            if (greets.size == 1) {
                ARouter.getInstance()
                        .build("/im/ChatActivity")
                        .withParcelable("contact", contact)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation(it, requestCode)
            } else {
                ARouter.getInstance()
                        .build("/im/ChatActivity")
                        .withParcelable("contact", contact)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation(it)
            }
        }
    }

    @Throws(JSONException::class)
    internal fun trackFeedVoice(feedId: String?) {
        // A null feed id is sent as an empty string.
        val obj = JSONObject()
        obj.put("feed_id", feedId ?: "")
        SensorsDataAPI.sharedInstance(AppState.application).track("listenFeedVoice", obj )
    }

    /**
     * Sends `isLike` true for the sender. If the reply shows the two users are now friends, the
     * row is marked as replied and the voice greeting and greeting history are sent. Otherwise the
     * row is removed. Analytics run in both cases with reason 0.
     */
    internal fun likeGreet(greetModel: GreetsModel, index: Int) {
        var map = RequestParams.create()
        map.put("isLike", true)
        val body = map.toRequestBody()
        ApiClient.apiService.followUser(greetModel.user.userId, body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LikeUserModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: LikeUserModel) {
                        if (t.relationship == RelationType.TYPE_FRIEND.code) {
                            val size = greets.size
                            // The loop only marks a row when `index` is inside the list; an index
                            // past the end marks nothing.
                            for (i in 0 until size) {
                                if (i == index) {
                                    greets[i].isReply = true
                                    adapter.notifyItemChanged(index)
                                    break
                                }
                            }
                            view?.showToastText("like 成功")
                            ImCustomMessages.sendVoiceMessage(greetModel.user.userId, brief?.userId ?: 0, greetModel.audio.content, greetModel.audio.url, greetModel.audio.length, disposables)
                            TimManager.sendGreetingHistory(greetModel.user.userId, brief?.userId ?: 0, brief?.name)
                        } else {
                            adapter.removeGreet(greetModel.user.userId.toString())
                            greets.removeAll { it.user.userId == greetModel.user.userId }
                        }
                        trackDealHello("like", 0, false, greetModel.user.userId, greetModel.source)
                    }

                })
    }

    /**
     * Any null or empty page, first or later, turns off load-more and shows the empty view; a
     * non-empty page is appended and hides it.
     */
    internal fun showGreets(hasMore: Boolean, list: List<GreetsModel>?) {
        if (list == null || list.isEmpty()) {
            adapter.setLoadMoreEnabled(false)
            adapter.notifyDataSetChanged()
            activity.showEmptyView()
        } else {
            adapter.addAll(list)
            adapter.setLoadMoreEnabled(hasMore)
            // Re-binds the last item once load-more has been switched off.
            if (!hasMore) {
                adapter.notifyItemChanged(adapter.getItemCount() - 1)
            }
            activity.hideEmptyView()
        }
    }

    /**
     * A refresh resets the cursors and the audio counter and sends only `start`; later pages also
     * send the `next` cursor from the previous response.
     */
    internal fun requestGreets(refresh: Boolean) {
        if (refresh) {
            greetStart = 0
            nextCursor = 0
            audioGreetCount = 0
            activity.updateNewMessageCount(audioGreetCount)
        }
        val data = HashMap<String, Any>()
        data.put("start", greetStart)
        if (!refresh) {
            data.put("next", nextCursor)
        }
        ApiClient.apiService.fetchGreetings(data)
                .compose<GreetingMessage>(JsonRxTransformers.ioToMain<GreetingMessage>())
                .subscribe(object : ToastErrorObserver<GreetingMessage>() {
                    override fun getDefaultMessage(): String = "获取招呼盒子列表失败"
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // On failure the refresh spinner stops and load-more is turned off, so the
                    // list does not keep retrying.
                    override fun onPwError(error: PwError) {
                        activity.stopRefreshing()
                        adapter.setLoadMoreEnabled(false)
                    }

                    override fun onNext(t: GreetingMessage) {
                        // Old data is cleared only when the response arrives, so the list stays on
                        // screen while a refresh is in flight; the selection is reset to -1 along
                        // with it.
                        if (refresh) {
                            greets.clear()
                            adapter.selectPosition(-1)
                            adapter.clear()
                        }
                        greets.addAll(t.greets)
                        showGreets(t.hasMore, t.greets)
                        greetStart = t.end
                        nextCursor = t.next
                        activity.stopRefreshing()
                    }
                })
    }

    /**
     * `is_default_greeting` is true only when the audio text starts with "Hi"; missing audio or
     * text counts as false.
     */
    internal fun trackGreetDetail(greetModel: GreetsModel, index: Int) {
        val start = greetModel.audio?.content?.startsWith("Hi") ?: false
        try {
            val obj = JSONObject()
            obj.put("greet_uid", greetModel.user.userId)
            obj.put("is_default_greeting", start)
            obj.put("position_order_num", index)
            obj.put("source", normalizeSource(greetModel.source))
            SensorsDataAPI.sharedInstance(view).track( "clickHelloDetail", obj )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Fire-and-forget request whose result is ignored by `SilentObserver`; it is not added to
     * `disposables`, so `clearDisposables` does not cancel it.
     */
    @SuppressLint("CheckResult")
    internal fun updateGreetType(greetId: Int, type: Int) {
        val map = RequestParams.create()
        map.put("greetId", greetId)
        map.put("type", type)
        val body = map.toRequestBody()
        ApiClient.apiService.markGreetingsRead(body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(SilentObserver())
    }

    /**
     * Closes the screen only when the chat opened by `startChat` for the last greeting returns
     * RESULT_OK.
     */
    internal fun onActivityResult(requestCode: Int, resultCode: Int){
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            view?.finish()
        }
    }

    /**
     * 拒绝
     */
    @SuppressLint("CheckResult")
    internal fun dissGreet(reason: Int, userId: Int, report: Boolean, source: String?) {
        val params = RequestParams.create()
        params.put("isLike", false)
        params.put("reason", reason)
        params.put("report", report)
        val body = params.toRequestBody()
        ApiClient.apiService.followUser(userId, body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LikeUserModel>() {
                    override fun onNext(t: LikeUserModel) {
                        // 只有diss成功才toast
                        if (!report)  view?.showToastText("diss 成功")

                        val event = ConversationDeleteEvent()
                        event.otherUid = userId.toString()
                        EventBus.getDefault().post(event)
                        trackDealHello("diss", reason, report, userId, source)
                    }

                    // The subscription is not added to `disposables`, so `clearDisposables` does
                    // not cancel it.
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onPwError(error: PwError) {
                        trackDealHello("diss", reason, report, userId, source)
                        if (!report) view?.showToastText("网络请求失败")
                    }

                })
    }
    /**
     * 举报
     * @param uid
     */
    internal fun reportGreet(reasonId: Int, content: String?, userId: Int) {
        val map = RequestParams.create()
        map.put("identification", userId)
        map.put("source", 6)
        map.put("textId", reasonId)
        map.put("content", content)
        val body = map.toRequestBody()
        ApiClient.apiService.reportSpam(body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object: ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                    override fun onNext(t: JSONObject) {
                        view?.showToastText("举报成功，我们会尽快处理")
                    }

                })
    }

    /**
     * Shared by like and diss; likes pass reason 0, and the report flag is sent as 1 or 0.
     */
    internal fun trackDealHello(operation: String, reasonId: Int, report: Boolean, clickeeId:Int, source: String?) {
        val obj = JSONObject()
        obj.put("clickee_id", clickeeId)// diss对象id
        obj.put("operation", operation) // like 或者 diss操作
        obj.put("source", source) // 来源
        obj.put("diss_reasonid", reasonId)// diss理由
        obj.put("report", if (report) 1 else 0)// 1，diss+举报，0，仅diss
        SensorsDataAPI.sharedInstance(AppState.application).track( "dealHelloRequest", obj)

    }
    /**
     * 播放音频信息
     *
     * @param feedId 动态id（只动态传，其他为空）
     */
    @Throws(JSONException::class)
    internal fun playAudioInfo(ivDownload: ImageView, ivPlay: ImageView, tvDuration: TextView, audio: AudioInfo?, feedId: String? = null) {
        if (!canPlayAudio(audio?.url)){
            return
        }
        downloadAndPlay(audio?.url, audio?.length ?: 0, ivDownload, ivPlay, tvDuration)
        // track feed 音频播放数
        if (!feedId.isNullOrEmpty()) trackFeedVoice(feedId)
    }
    /**
     * 播放本地音频文件
     */
    internal fun playAudioFile(filePath: String, duration: Int, animImage: ImageView?, ivPlay: ImageView, tvDuration: TextView) {
        if (audioPlayer.isPlaying) {
            stopAndHide()
        } else {
            audioPlayer.playPath(filePath, false)
            var animationDrawable: AnimationDrawable? = null
            audioPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
                override fun onPrepared(mp: MediaPlayer?) {
                    countdown = duration
                    // 隐藏动画View
                    animImage?.clearAnimation()
                    animImage?.visibility = View.GONE
                    ivPlay.visibility = View.VISIBLE
                    // 开始播放动画
                    ivPlay.setImageResource(DrawableIds.audio_play_animation)
                    animationDrawable = playView?.getDrawable() as AnimationDrawable?
                    animationDrawable?.start()
                    // Starts the per-second countdown from `duration`.
                    countdownHandler.sendEmptyMessage(1)
                }
            })
            audioPlayer.setOnCompletionListener(object: MediaPlayer.OnCompletionListener{
                override fun onCompletion(mp: MediaPlayer?) {
                    countdownHandler.removeMessages(1)
                    // stop animation
                    animationDrawable?.stop()
                    ivPlay.clearAnimation()
                    ivPlay.setImageResource(DrawableIds.audio_play_frame_2)
                    ivPlay.visibility = View.VISIBLE
                    // Restores the idle duration label from the value recorded by `bindViews`.
                    setTextView(tvDuration, formatDuration(playPosition))// 恢复时间显示
                }
            })
            audioPlayer.setOnErrorListener(object: MediaPlayer.OnErrorListener{
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    animationDrawable?.stop()
                    ivPlay.clearAnimation()
                    ivPlay.setImageResource(DrawableIds.audio_play_frame_2)
                    ivPlay.visibility = View.VISIBLE
                    setTextView(tvDuration, formatDuration(playPosition))// 恢复时间显示
                    return true
                }
            })
            // Records these views and the duration so that `stopPlayback` can later reset the same
            // row.
            bindViews(animationDrawable, duration, animImage, ivPlay, tvDuration)
        }
    }

    /**
     * 是否能播放音频
     */
    internal fun canPlayAudio(url: String?): Boolean {
        when (true) {
            TextUtils.isEmpty(url) -> {
                view?.showToastText("音频链接不存在")
                return false
            }
            else -> {
                when {
                    CallState.isInCall()  -> {
                        when(CallState.getCallBusiness()){
                            ChannelScene.LIVE_OWNER->{
                                view?.showToastText("正在电台互动中，无法播放语音")
                            }
                            ChannelScene.LIVE_GUEST->{
                                view?.showToastText("正在收听电台，无法播放语音")
                            }
                            else->{
                                view?.showToastText("正在通话中，无法播放语音")
                            }
                        }
                        return false
                    }
                }
            }
        }
        return true
    }
    /**
     * 记录当前播放用到的动画和view
     */
    internal fun bindViews(vh: AnimationDrawable?, playPosition: Int, downloadView: ImageView?, ivPlay: ImageView?, durationView: TextView?) {
        playAnimation = vh
        this.playPosition = playPosition
        this.downloadView = downloadView
        this.playView = ivPlay
        this.durationView = durationView
    }

    /**
     * 更新textview
     *
     */
    internal fun setTextView(tv: TextView?, str: String?) {
        tv?.text = str
    }

    /**
     * 更新textview
     *
     */
    internal fun setDurationText(str: String?) {
        durationView?.text = str
    }

    /**
     * 打开对话框
     */
    internal fun showDissDialog(uid: String, source: String?) {
        val userId = uid.toIntOrNull() ?: return
        if (dissReasons.isEmpty()) {
            dissReasons.addAll(ImCustomMessages.dissReason)

            // 举报的reason词条
            var reportReason = arrayListOf<Reason>()
            reportReason.addAll(AppState.reportReasons)
            if (reportReason.size > 0) {
                val item = reportReason[0]
                reportReason.removeAt(0)
                reportReason.add(item) // 插入到最后一位
            }
            dissReasons.addAll(reportReason)
        }
        if (dissReasons.isEmpty()) {
            view?.showToastText("暂无Diss理由")
        }
        val dialog = ImGreetDissDialogFragment.newInstance(userId, dissReasons, source)
        val fragmentTransaction = view?.getSupportFragmentManager()?.beginTransaction()
        fragmentTransaction?.add(dialog, "greetingDialog")
        fragmentTransaction?.commit()
    }

    /**
     * The cache file is named by the MD5 of the URL inside the moment audio directory. A
     * zero-length file is treated as missing, so a partial download is fetched again.
     */
    internal fun downloadAndPlay(url: String?, duration: Int, animView: ImageView?, ivPlay: ImageView, tvDuration: TextView) {
        val voiceFile = File(FileManager.getMomentAudioDir(), HashUtil.md5String(url))
        if (voiceFile.exists() && voiceFile.length() > 0) {
            playAudioFile(voiceFile.absolutePath, duration, animView, ivPlay, tvDuration)
        } else {
            //下载
            stopAndHide()
            ivPlay.visibility = View.GONE
            animView?.setImageResource(DrawableIds.audio_downloading)// 下载图标
            animView?.visibility = View.VISIBLE
            val animation: Animation = AnimationUtils.loadAnimation(activity, AnimIds.audio_download_rotate)
            animView?.setAnimation(animation)
            animView?.startAnimation(animation)
            FileDownloader.downloadToFileAsync(url, voiceFile)
                    .subscribe(object : Observer<String> {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        // On success the spinner is swapped for the play icon, and the freshly
                        // saved file goes through the same path as a cached one.
                        override fun onNext(t: String) {
                            animView?.clearAnimation()
                            animView?.visibility = View.GONE
                            ivPlay.visibility = View.VISIBLE
                            playAudioFile(voiceFile.absolutePath, duration, animView, ivPlay, tvDuration)
                        }

                        // On failure the row keeps the failed icon and the play icon stays hidden.
                        override fun onError(e: Throwable) {
                            animView?.clearAnimation()
                            animView?.setImageResource(DrawableIds.audio_download_failed)
                            activity.showToastText("语音加载失败，请重试")
                        }

                        override fun onComplete() {
                        }

                    })
        }
    }

    /**
     * Delegates to `requestGreets`: true reloads from the first page, false loads the next page.
     */
    internal fun refreshGreets(refresh: Boolean) {
        requestGreets(refresh)
    }

}
