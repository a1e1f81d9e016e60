/*
 * Backs a user's moments feed screen: it pages moments from the API into the adapter, runs like,
 * dislike/report and delete actions, opens detail, image, live, topic and profile screens, plays
 * voice moments, and sends analytics events. Feed paging keeps two cursors, mStart and mNext,
 * taken from each response and reset on refresh. Voice playback shares one AudioPlayer and the row
 * views recorded by bindAudioViews, while a Handler counts the remaining seconds down on screen;
 * resetFeedState stops both and forgets those views. Network calls add their subscriptions to
 * compositeDisposable, and new moments published on the event bus are added at the top.
 */
package app.buddy.list

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import app.base.BaseWebActivity
import app.base.BasePresenter
import app.base.ImageOptionsProvider
import app.core.AppState
import app.core.CallState
import me.zennerel.core.LanguageUtil
import app.core.SettingsStore
import app.callmap.AudioPlayer
import me.zennerel.core.event.moments.CreateMomentEvent
import app.live.session.LiveSession
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.moments.AudioInfo
import me.zennerel.core.model.moments.Moment
import me.zennerel.core.model.moments.MomentsActionModel
import me.zennerel.core.model.moments.MomentsModel
import me.zennerel.core.model.setting.Reason
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.SilentObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import user.profile.UserProfileLauncher
import app.activitystack.navigate
import app.event.EventBus
import app.event.JsonRxTransformers
import app.model.types.ChannelScene
import app.util.FileDownloader
import app.util.FileManager
import app.util.HashUtil
import me.zennerel.user.R
import app.user.profile.adapter.MomentsAdapter
import me.zennerel.user.userinfo.fragment.MomentsUserFragment
import org.json.JSONObject

/**
 * 朋友圈 Feed 列表 Presenter。
 */
class MomentsFeedPresenter(
    private val fragment: MomentsUserFragment,
    private val targetUid: Int
) : BasePresenter<BaseWebActivity>(fragment.activity as BaseWebActivity),
    ImageOptionsProvider {

    /**
     * The adapter gets this presenter as its callback target; fragment.context must be non-null at
     * construction or the !! throws.
     */
    private val adapter: MomentsAdapter = MomentsAdapter(fragment.context!!, this)
    /**
     * Shared player instance; startAudioPlayback treats its isPlaying state as a toggle, so a tap
     * while anything plays stops it instead of starting new audio.
     */
    private val mediaPlayer: AudioPlayer = AudioPlayer.instance
    /**
     * Only clearDisposables empties this set; the request observers below add to
     * compositeDisposable instead.
     */
    private val disposables = CompositeDisposable()

    // —— 音频播放场状态 ————————————————————————————————————————————————
    private var playAnimation: AnimationDrawable? = null
    /**
     * Download-state view of the row currently playing, set through bindAudioViews and nulled by
     * resetAudioViews.
     */
    private var ivDownload: ImageView? = null
    private var ivPlay: ImageView? = null
    private var tvDuration: TextView? = null
    /**
     * Full clip length in seconds for the bound row, written back to the duration label when
     * playback stops.
     */
    private var mDuration = 0
    /**
     * Seconds left in the countdown; the Handler shows it and decrements it once per second until
     * it drops below zero.
     */
    private var mLastDuration = 0
    private var inMessageBox = false
    private var isOpenMomentDetail = false
    private var mPage = 0
    /**
     * Request code used when the detail screen is opened for a result.
     */
    private var mRequestCode = 4
    /**
     * True while a live-info request is in flight; openLiveInfo ignores taps until it is cleared.
     */
    private var liveRequesting = false
    private var isLoading = false
    /**
     * Paging cursor copied from the last response's next; sent only on load-more requests.
     */
    private var mNext: Long = 0
    /**
     * Offset copied from the last response's end, sent as start on every request and zeroed on
     * refresh.
     */
    private var mStart = 0

    // 点赞/不喜欢等状态 ————————————————————————————————————————————————
    private val mLike = 1
    /**
     * Attitude codes: 1 for like, 2 for dislike, written into Moment.attitude and exposed through
     * getAttitudeLike and getAttitudeDislike.
     */
    private val mDiss = 2

    // 倒计时 ——————————————————————————————————————————————————————————
    @SuppressLint("HandlerLeak")
    private var mHandler: Handler = object : Handler() {
        // Countdown driven by message 1: each message shows mLastDuration, decrements it and
        // re-posts itself a second later. With mLastDuration = 3 the label reads 3, 2, 1, 0, then
        // the value -1 ends the loop. stopAnimations and onCompletion cancel pending ticks by
        // removing message 1.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Below zero the chain ends without re-posting.
            if (mLastDuration < 0) return
            setDurationText(formatDuration(mLastDuration))
            mLastDuration--
            sendEmptyMessageDelayed(1, 1_000)
        }
    }

    /**
     * Subscribes to new-moment events as soon as the presenter exists, so a moment created
     * elsewhere appears while this feed is alive.
     */
    init {
        adapter.let {
            subscribeCreateMomentEvent()
        }
    }

    /**
     * Renders seconds with an "s" suffix in English and a double-quote mark otherwise, e.g. 12
     * becomes 12s or 12".
     */
    private fun formatDuration(seconds: Int): String =
        if (LanguageUtil.isEnglish()) "${seconds}s" else "${seconds}\""

    // =================================================================
    // 公共入口
    // =================================================================

    fun bindAdapter() {
        fragment.setupView(adapter)
        // Shows the refresh indicator ahead of the first page; handleFeedResult or the error path
        // hides it.
        fragment.showRefreshing()
    }

    fun clearDisposables() = disposables.clear()

    /**
     * Fetches one page of the target user's moments. A refresh stops any voice playback, zeroes
     * both cursors and omits next, so the request starts from the top; a load-more sends the
     * stored next plus start. Results go through handleFeedResult, which stores the new cursors.
     * Example: a first page answering end 20 and next 987 makes the following load-more send start
     * 20 and next 987.
     */
    fun loadMoments(refresh: Boolean) {
        if (refresh) {
            resetFeedState()
            mNext = 0
            mStart = 0
        }
        val params = HashMap<String, Any>()
        if (!refresh) params["next"] = mNext
        params["start"] = mStart

        ApiClient.apiService.fetchUserMoments(targetUid, params)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : PwErrorObserver<MomentsModel>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(momentsModel: MomentsModel) {
                    handleFeedResult(refresh, momentsModel)
                }

                override fun onComplete() {
                    isLoading = false
                }

                override fun onPwError(error: PwError) {
                    getFragment().hideRefreshing()
                    // The list is cleared only for a refresh; on a failed load-more the existing
                    // rows stay, but paging is still switched off and the empty state shown.
                    if (refresh) adapter.clear()
                    adapter.setLoadMoreEnabled(false)
                    adapter.refreshFooter()
                    getFragment().showEmptyState(isSelf())
                    isLoading = false
                }
            })
    }

    /**
     * Shows a freshly created moment: switches from the empty state to the timeline, scrolls to
     * the top and adds the item there.
     */
    private fun addMoment(moment: Moment) {
        fragment.showTimeline()
        fragment.scrollToTop()
        val list = ArrayList<Moment>(1).also { it.add(moment) }
        // Newest first: the new moment goes on top, where the list has just scrolled.
        if (adapter.getDataCount() > 0) adapter.insert(moment, 0) else adapter.appendAll(list)
    }

    /**
     * Deletes a moment on the server and, once the call completes, removes the row at position
     * from the adapter. A null or empty id sends nothing. The loading dialog is shown on subscribe
     * and dismissed on either outcome; failures toast the default message.
     */
    fun deleteMoment(momentId: String?, position: Int) {
        if (momentId.isNullOrEmpty()) return
        ApiClient.apiService.deleteMoment(momentId)
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : ToastErrorObserver<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    getView()?.showLoading(false)
                    compositeDisposable.add(d)
                }

                override fun onNext(jsonObject: JSONObject) {
                }

                override fun onComplete() {
                    getView()?.dismissLoading()
                    getView()?.showToastText("删除成功")
                    // Stops any playing voice before the row disappears, so no playback keeps
                    // driving views recorded from the list.
                    resetFeedState()
                    // position must still index the same row; any insert or removal in between
                    // shifts it.
                    removeItem(position)
                }

                override fun onPwError(error: PwError) {
                    getView()?.dismissLoading()
                }

                override fun getDefaultMessage(): String = "删除失败"
            })
    }

    /**
     * Sends a like and records a "like" feedInteraction event on success; the Moment passed in is
     * not modified here. A null or empty id sends nothing.
     */
    fun likeMoment(momentId: String?, moment: Moment) {
        if (momentId.isNullOrEmpty()) return
        ApiClient.apiService.likeMoment(momentId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(dataModel: MomentsActionModel) {
                    trackFeedOperation(moment, "like", 0, false)
                }
            })
    }

    /**
     * Dislikes a moment with a reason and, when report is true, also files it as a report. The
     * body carries reasonId, report and reportContent. On success the moment gets the dislike code
     * 2 and the likersTotal from the response, then the whole feed reloads from the first page.
     */
    fun reportMoment(
        uid: Int,
        momentId: String?,
        moment: Moment,
        reasonId: Int,
        report: Boolean,
        reportContent: String?
    ) {
        if (momentId.isNullOrEmpty()) return
        val params = RequestParams.create()
        params.put("reasonId", reasonId)
        params.put("report", report)
        params.put("reportContent", reportContent)
        val body = params.toRequestBody()
        ApiClient.apiService.dissMoment(momentId, body)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(dataModel: MomentsActionModel) {
                    moment.attitude = mDiss
                    moment.likersTotal = dataModel.likersTotal
                    if (report) {
                        getView()?.showToastText("举报成功，我们会尽快处理")
                    }
                    // A full refresh replaces every row and, through resetFeedState, stops any
                    // voice playback.
                    loadMoments(true)
                    trackFeedOperation(moment, "diss", reasonId, report)
                }

                override fun getDefaultMessage(): String = "操作失败"
            })
    }

    /**
     * Opens the detail screen for a result with the moment id, its list position and the
     * "friend_feed" source, then records a view_detail event. A null id is sent as an empty string
     * and a missing user as uid 0.
     */
    fun openMomentDetail(moment: Moment, position: Int) {
        isOpenMomentDetail = true
        ARouter.getInstance()
            .build("/moments/MomentsDetailActivity")
            .withString("moments_id", moment.momentId ?: "")
            .withInt("moments_position", position)
            .withString("from", "friend_feed")
            .withTransition(R.anim.activity_enter_right, R.anim.activity_exit_alpha)
            .navigation(getView(), mRequestCode)
        trackViewDetail(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    fun openImagePager(urls: List<String>?, position: Int) {
        if (urls == null) return
        getView()?.startActivity(
            Intent(getView(), ImagePagerActivity::class.java).apply {
                // Precondition: urls must be an ArrayList at run time, since the list is cast to
                // one for the intent extra.
                putStringArrayListExtra("urls", urls as ArrayList<String>)
                putExtra("position", position)
            }
        )
    }

    /**
     * Fetches live info and opens the live room. Nothing happens while the user hosts a live
     * session or while an earlier request is still pending; the flag set on subscribe is cleared
     * on completion or error.
     */
    fun openLiveInfo(liveId: String, from: String) {
        if (CallState.getCallBusiness() == ChannelScene.LIVE_OWNER) return
        if (liveRequesting) return
        ApiClient.apiService.fetchLiveInfo(liveId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : ToastErrorObserver<LiveInfo>() {
                override fun onSubscribe(d: Disposable) {
                    liveRequesting = true
                    compositeDisposable.add(d)
                }

                override fun onNext(liveInfo: LiveInfo) {
                    // The session receives the info and the entry source before it is opened.
                    LiveSession.withLiveInfo(liveInfo)
                    LiveSession.withLivePosition(from)
                    getView()?.let { LiveSession.openAfterLiveEnded(it) }
                }

                override fun onComplete() {
                    liveRequesting = false
                }

                override fun onPwError(error: PwError) {
                    liveRequesting = false
                }
            })
    }

    // 匿名动态不可查看资料；自己的动态打开自己的资料页
    fun openUserProfile(entryType: Int, isMine: Boolean, isAnonymous: Boolean, userId: Int) {
        // Three cases: someone else's anonymous moment only shows a toast; someone else's named
        // moment opens userId's profile; the user's own moment opens their profile by
        // SettingsStore.userId, whatever userId was passed.
        if (!isMine && isAnonymous) {
            getView()?.showToastText("神秘人说保密工作要做好。")
        } else if (!isMine && !isAnonymous) {
            // Without a host activity there is nothing to navigate from.
            val activity = getView() ?: return
            val navigator = UserProfileLauncher.fromActivity(activity)
            navigator.withTuid(userId)
            navigator.withGreetingSource("信息流")
            navigator.withPosition(entryType)
            navigator.withFrom("friend_feed")
            navigator.navigateFromActivity()
        } else {
            getView()?.let {
                val navigator = UserProfileLauncher.fromActivity(it)
                navigator.withTuid(SettingsStore.userId)
                navigator.withGreetingSource("信息流")
                navigator.withPosition(entryType)
                navigator.withFrom("friend_feed")
                navigator.navigateFromActivity()
            }
        }
    }

    fun onMoreClick(moment: Moment, position: Int) {
        fragment.showMomentMenu(moment, position)
    }

    /**
     * Opens the topic filter screen; the navigation is skipped when no activity is attached.
     */
    fun onTopicClick(topicId: Int, topic_content: String) {
        ARouter.getInstance()
            .build("/moments/MomentsTopicFilterActivity")
            .withInt("topic_id", topicId)
            .withString("topic_content", topic_content)
            .withTransition(R.anim.activity_enter_right, R.anim.activity_exit_alpha)
            .navigation(getView() ?: return)
    }

    /**
     * Opens the like list for the moment and records a check_like_list event; a null moment does
     * nothing.
     */
    fun onLikeListClick(moment: Moment?) {
        if (moment == null) return
        getView()?.let {
            navigate(it, "/moments/MomentsLikeListActivity", Bundle().apply {
                putString("moments_id", moment.momentId ?: "")
            })
        }
        trackLikeListClick(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    // 音频播放
    fun playAudioMoment(
        iv_download: ImageView,
        iv_play: ImageView,
        tv_duration: TextView,
        data: AudioInfo?,
        momentId: String?
    ) {
        // Refuses to play when the URL is empty or a call or live session is active; canPlayAudio
        // shows the reason. A missing length is passed as 0 seconds.
        if (!canPlayAudio(data?.url)) return
        downloadAndPlayVoice(
            audioUrl = data?.url,
            mDuration = data?.length ?: 0,
            iv_play_audio = iv_download,
            ivPlay = iv_play,
            iv_duration_audio = tv_duration
        )
        // The listenFeedVoice event is sent for every accepted tap, including one that stops a
        // cached clip.
        if (!momentId.isNullOrEmpty()) trackListenFeedVoice(momentId)
    }

    /**
     * Stops playback and restores the row's idle look, then forgets the bound views; the order
     * matters because stopAnimations needs those views before resetAudioViews nulls them.
     */
    fun resetFeedState() {
        resetPlayback()
        resetAudioViews()
    }

    /**
     * Records which row's views and clip length belong to the current playback, so later stops can
     * restore that row.
     */
    fun bindAudioViews(
        anim: AnimationDrawable?,
        duration: Int,
        iv_play_audio: ImageView?,
        ivPlay: ImageView?,
        iv_duration_audio: TextView?
    ) {
        playAnimation = anim
        mDuration = duration
        ivDownload = iv_play_audio
        this.ivPlay = ivPlay
        tvDuration = iv_duration_audio
    }

    fun resetAudioViews() {
        playAnimation = null
        ivDownload = null
        ivPlay = null
        tvDuration = null
        mDuration = 0
    }

    fun resetPlayback() {
        releasePlayer()
        stopAnimations()
    }

    fun releasePlayer() {
        mediaPlayer.stop()
    }

    /**
     * Cancels the countdown and returns the bound row to idle: download view hidden, play icon
     * back on its still frame, label showing the full length from mDuration.
     */
    fun stopAnimations() {
        mHandler.removeMessages(1)
        ivDownload?.clearAnimation()
        ivDownload?.setVisibility(View.GONE)
        playAnimation?.stop()
        ivPlay?.clearAnimation()
        ivPlay?.setImageResource(R.drawable.audio_play_frame_2)
        ivPlay?.setVisibility(View.VISIBLE)
        setDurationText(formatDuration(mDuration))
    }

    /**
     * Plays a voice clip from a local cache, downloading it first if needed. The cache file sits
     * in the moments audio directory, named by the MD5 of the URL, so the same URL always maps to
     * the same file. An existing non-empty file plays at once; otherwise current playback is
     * stopped, the download spinner shown and the download started.
     */
    fun downloadAndPlayVoice(
        audioUrl: String?,
        mDuration: Int,
        iv_play_audio: ImageView?,
        ivPlay: ImageView,
        iv_duration_audio: TextView
    ) {
        val file = File(FileManager.getMomentAudioDir(), HashUtil.md5String(audioUrl))
        if (file.exists() && file.length() > 0) {
            startAudioPlayback(file.absolutePath, mDuration, iv_play_audio, ivPlay, iv_duration_audio)
        } else {
            resetPlayback()
            ivPlay.setVisibility(View.GONE)
            iv_play_audio?.setImageResource(R.drawable.audio_downloading)
            iv_play_audio?.setVisibility(View.VISIBLE)
            val anim = AnimationUtils.loadAnimation(getView(), R.anim.audio_download_rotate)
            iv_play_audio?.setAnimation(anim)
            iv_play_audio?.startAnimation(anim)

            // The download subscription is kept in compositeDisposable like the API calls.
            FileDownloader.downloadToFileAsync(audioUrl, file)
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(filePath: String) {
                        iv_play_audio?.clearAnimation()
                        iv_play_audio?.setVisibility(View.GONE)
                        ivPlay.setVisibility(View.VISIBLE)
                        // Plays the cache file's path rather than the emitted filePath.
                        startAudioPlayback(file.absolutePath, mDuration, iv_play_audio, ivPlay, iv_duration_audio)
                    }

                    // On failure the download view stays visible with the failed icon, while the
                    // play icon stays hidden until the row is reset.
                    override fun onError(e: Throwable) {
                        iv_play_audio?.clearAnimation()
                        iv_play_audio?.setImageResource(R.drawable.audio_download_failed)
                        getView()?.showToastText("语音加载失败，请重试")
                    }

                    override fun onComplete() {
                    }
                })
        }
    }

    fun startAudioPlayback(
        file_path: String,
        mDuration: Int,
        iv_play_audio: ImageView?,
        iv_play: ImageView,
        tv_duration: TextView
    ) {
        if (mediaPlayer.isPlaying) {
            resetPlayback()
        } else {
            var anim: AnimationDrawable? = null
            mediaPlayer.playPath(file_path, false)
            mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    // Seeds the countdown with the clip length, e.g. 8 seconds, and message 1 then
                    // starts the per-second ticks.
                    mLastDuration = mDuration
                    iv_play_audio?.clearAnimation()
                    iv_play_audio?.setVisibility(View.GONE)
                    iv_play.setVisibility(View.VISIBLE)
                    iv_play.setImageResource(R.drawable.audio_play_animation)
                    anim = ivPlay?.getDrawable() as AnimationDrawable?
                    anim?.start()
                    mHandler.sendEmptyMessage(1)
                }
            })
            mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    mHandler.removeMessages(1)
                    anim?.stop()
                    iv_play.clearAnimation()
                    iv_play.setImageResource(R.drawable.audio_play_frame_2)
                    iv_play.setVisibility(View.VISIBLE)
                    // Reads the field set by bindAudioViews, not the parameter, though both hold
                    // the same length for this clip.
                    setText(tv_duration, formatDuration(this@MomentsFeedPresenter.mDuration))
                }
            })
            mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                    anim?.stop()
                    iv_play.clearAnimation()
                    iv_play.setImageResource(R.drawable.audio_play_frame_2)
                    iv_play.setVisibility(View.VISIBLE)
                    setText(tv_duration, formatDuration(this@MomentsFeedPresenter.mDuration))
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true
                }
            })
            // Binding after the listeners are set lets resetPlayback find this row's views later.
            bindAudioViews(anim, mDuration, iv_play_audio, iv_play, tv_duration)
        }
    }

    private fun setDurationText(text: String?) {
        tvDuration?.setText(text)
    }

    private fun setText(tv: TextView?, text: String) {
        tv?.setText(text)
    }

    /**
     * Builds a VIEW intent from the URL with its scheme prefix rewritten to lower-case "http" or
     * "https"; a URL that is neither leaves appUrl empty.
     */
    fun openUrlInBrowser(url: String) {
        var appUrl: String? = ""
        if (URLUtil.isHttpUrl(url)) {
            appUrl = url.replace(url.substring(0, 4), "http")
        }
        if (URLUtil.isHttpsUrl(url)) {
            appUrl = url.replace(url.substring(0, 5), "https")
        }
        val intent = Intent()
        intent.setAction(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(appUrl))
        getView()?.startActivity(intent)
    }

    fun openWebView(url: String) {
        Intent(getView(), WebViewActivity::class.java).apply {
            putExtra("url", url)
        }.also { getView()?.startActivity(it) }
    }

    /**
     * Returns true only for a non-empty URL while no call is active; otherwise it shows why,
     * telling apart live host, live listener and other calls.
     */
    fun canPlayAudio(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) {
            getView()?.showToastText("音频链接不存在")
            return false
        }
        if (CallState.isInCall()) {
            when (CallState.getCallBusiness()) {
                ChannelScene.LIVE_OWNER -> getView()?.showToastText("正在电台互动中，无法播放语音")
                ChannelScene.LIVE_GUEST -> getView()?.showToastText("正在收听电台，无法播放语音")
                else -> getView()?.showToastText("正在通话中，无法播放语音")
            }
            return false
        }
        return true
    }

    /**
     * Sends a feedInteraction event; operation_page is feed_message_box when inMessageBox is set
     * and friend_feed otherwise, and report is sent as 1 or 0.
     */
    private fun trackFeedOperation(
        moment: Moment,
        operation: String,
        reasonId: Int,
        report: Boolean
    ) {
        JSONObject().apply {
            put("feed_uid", moment.user?.userId ?: 0)
            put("feed_id", moment.momentId ?: "")
            put("operation", operation)
            if (inMessageBox) {
                put("operation_page", "feed_message_box")
            } else {
                put("operation_page", "friend_feed")
            }
            put("diss_reasonid", reasonId)
            put("report", if (report) 1 else 0)
        }.also {
            SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", it)
        }
    }

    fun trackViewDetail(uid: Int, momentId: String) {
        JSONObject().apply {
            put("operation", "view_detail")
            put("feed_uid", uid)
            put("feed_id", momentId)
            put("operation_page", "friend_feed")
            SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", this)
        }
    }

    fun trackLikeListClick(uid: Int, momentId: String) {
        JSONObject().apply {
            put("feed_uid", uid)
            put("feed_id", momentId)
            put("operation", "check_like_list")
            if (inMessageBox) {
                put("operation_page", "feed_message_box")
            } else {
                put("operation_page", "friend_feed")
            }
            SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", this)
        }
    }

    /**
     * Sends the listenFeedVoice event, with an empty string in place of a null id.
     */
    fun trackListenFeedVoice(momentId: String?) {
        JSONObject().apply {
            put("feed_id", momentId ?: "")
            SensorsDataAPI.sharedInstance(AppState.application).track("listenFeedVoice", this)
        }
    }

    fun removeItem(position: Int) {
        adapter.removeItem(position)
    }

    /**
     * Sends an unlike; the result is ignored and the local moment is not changed here. A null or
     * empty id sends nothing.
     */
    fun unlikeMoment(momentId: String?) {
        if (momentId.isNullOrEmpty()) return
        ApiClient.apiService.unlikeMoment(momentId)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : SilentObserver<MomentsActionModel>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }
            })
    }

    /**
     * True when the feed belongs to the signed-in user; passed along to pick the empty-state
     * variant.
     */
    fun isSelf(): Boolean = targetUid == SettingsStore.userId

    /**
     * Builds the reason list: all dislike reasons first, then the report reasons with their first
     * entry moved to the end. With report reasons [A, B, C] the tail becomes [B, C, A]. The
     * AppState lists are copied into new lists, not reordered in place.
     */
    fun getReportReasons(): ArrayList<Reason> {
        return ArrayList<Reason>().also { list ->
            val dissReasons = AppState.momentDissReasons
            list.clear()
            list.addAll(dissReasons)
            val reportReasons = ArrayList<Reason>().apply { addAll(AppState.reportReasons) }
            if (reportReasons.isNotEmpty()) {
                val first = reportReasons[0]
                reportReasons.removeAt(0)
                reportReasons.add(first)
            }
            list.addAll(reportReasons)
        }
    }

    fun isDetailOpening(): Boolean = isOpenMomentDetail
    fun getPage() = mPage
    fun getFragment() = fragment
    fun getAttitudeLike() = mLike
    fun getAttitudeDislike() = mDiss

    /**
     * Stores the response cursors before anything else, clears rows on refresh, then fills the
     * list or, when the page is null or empty, disables paging and shows the empty state.
     */
    private fun handleFeedResult(refresh: Boolean, momentsModel: MomentsModel) {
        mStart = momentsModel.end
        mNext = momentsModel.next
        fragment.hideRefreshing()
        if (refresh) adapter.clear()
        val moments = momentsModel.moments
        if (moments != null && moments.size > 0) {
            fragment.showTimeline()
            fillFeedList(momentsModel, momentsModel.hasMore)
        } else {
            adapter.setLoadMoreEnabled(false)
            adapter.refreshFooter()
            fragment.showEmptyState(isSelf())
        }
    }

    /**
     * Appends the page and enables load-more only when hasMore is true; on the last page the final
     * data row is redrawn.
     */
    fun fillFeedList(momentsModel: MomentsModel, hasMore: Boolean) {
        adapter.addAll(momentsModel.moments)
        adapter.setLoadMoreEnabled(hasMore)
        if (!hasMore) {
            adapter.refreshItem(adapter.getDataCount() - 1)
        }
    }

    /**
     * Listens on the main thread for CreateMomentEvent and adds each new moment at the top; the
     * subscription is kept in compositeDisposable.
     */
    fun subscribeCreateMomentEvent() {
        compositeDisposable.add(
            EventBus.getDefault().observe(CreateMomentEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CreateMomentEvent> {
                    override fun accept(createMomentEvent: CreateMomentEvent) {
                        addMoment(createMomentEvent.moment)
                    }
                })
        )
    }
}
