/*
 * Turns taps and long presses on a moments feed into navigation, network calls, dialogs, voice
 * playback and analytics events, all run through the hosting activity. Voice clips go from
 * playVoiceMessage or playVoiceComment through checkAudioAvailable and downloadAndPlay to
 * playAudioFile. playAudioFile stores the clip's views in shared fields, which countdownHandler,
 * the player listeners and resetAudioViews later read. The menu leads either to the delete path
 * (showDeleteDialog, deleteMoment) or to the diss path (showActionDialog, showDissDialog,
 * submitDiss), and results reach subclasses through the open hooks onMomentRemoved,
 * onDeleteSuccess and onRefresh. feedType picks the analytics page name through getFeedSource and
 * changes how detail and diss behave.
 */
package app.moments.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI

import app.base.BasePresenter
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.ui.CopyPopup
import app.core.AppState
import app.core.CallState
import app.core.FeatureSwitch
import app.core.SettingsStore
import app.callmap.AudioPlayer
import app.live.session.LiveSession
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import user.profile.UserProfileLauncher
import app.event.EventBus
import app.event.JsonRxTransformers
import app.model.types.ChannelScene
import app.util.FileDownloader
import app.util.FileManager
import app.util.HashUtil
import app.util.UiUtils
import app.res.MomentsFlag
import app.lib.moments.R

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.File

import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.common.fragment.CustomReasonDialogFragment
import me.zennerel.common.fragment.MomentsDissDialogFragment
import me.zennerel.common.widget.RichTextView
import me.zennerel.core.event.moments.CreateMomentEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.moments.AudioInfo
import me.zennerel.core.model.moments.Moment
import me.zennerel.core.model.moments.MomentsActionModel
import me.zennerel.core.model.moments.User
import me.zennerel.core.model.setting.Reason
import me.zennerel.moments.activity.MomentsDetailActivity
import me.zennerel.moments.activity.MomentsLikeListActivity

import org.json.JSONObject

/**
 * 动态列表页 presenter，处理动态相关的UI交互逻辑，点击、长按事件的逻辑，保持view代码的简洁
 */
open class MomentsPresenter(activity: BaseWebActivity) : BasePresenter<BaseWebActivity>(activity), ImageOptionsProvider {

    /* 视图层引用，presenter通过该对象执行页面跳转处理 */
    private val view: BaseWebActivity = activity
    /**
     * Key for getFeedSource: 1 to 5 map to square_feed, friend_feed, topic_feed, personal_profile
     * and feed_detail. It is also the request code in openMomentDetail, and values 4 and 5 change
     * behaviour in submitDiss and openMomentDetail.
     */
    var feedType = 1

    /**
     * Set in onSubscribe and cleared on onPwError or onComplete, so joinLive ignores new taps
     * while a live-info request is running.
     */
    private var liveLoading = false

    /* 播放音频需要维护的变量属性，每次播放新录音时要清除这部分数据 */
    private var ivPlay: ImageView? = null
    private var ivPlayIcon: ImageView? = null
    private var tvDuration: TextView? = null
    /**
     * Full clip length in seconds for the bound views. resetAudioViews and the completion and
     * error listeners write it back to tvDuration, so the label returns to the total after
     * playback.
     */
    private var duration = 0
    private var playAnimation: AnimationDrawable? = null
    /**
     * Countdown value that countdownHandler shows and then decrements once per second. It is set
     * from the clip length when the player is prepared, and a negative value ends the loop.
     */
    private var secondsLeft = 0
    /**
     * Shared player instance. Its isPlaying flag decides in playAudioFile whether a tap starts a
     * new clip or only stops the current one.
     */
    private val audioPlayer: AudioPlayer = AudioPlayer.instance
    private val momentsDisposables = CompositeDisposable()

    /**
     * Holds the most recent copy popup; each long press in bindRichText builds a new one.
     */
    private var longPressMenu: CopyPopup? = null

    /**
     * When true, both feedInteraction events report operation_page as feed_message_box instead of
     * the getFeedSource name.
     */
    private var inMessageBox: Boolean = false
    /**
     * Kept so that a dialog still showing can be dismissed before a new one is built; the two
     * AlertDialog fields below work the same way.
     */
    private var dissDialog: MomentsDissDialogFragment? = null
    private var deleteDialog: AlertDialog? = null
    private var actionDialog: AlertDialog? = null

    var ivAnimator: AnimatorSet? = null

    init {
        val options = RequestOptions()
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .fallback(R.drawable.ic_default_avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
        UiUtils.dpToPx(view, 1.0f)

        UiUtils.getScaledDrawable(R.drawable.gender_male, view)
        UiUtils.getScaledDrawable(R.drawable.gender_female, view)
        // Subscribes from the constructor, so the presenter receives CreateMomentEvent for its
        // whole life; each event is handed to onMomentBound on the main thread.
        subscribeCreateMomentEvent()
    }

    /* 收到发布动态事件后回调，由子类处理 */
    open fun onMomentBound(moment: Moment) {}

    /* 播放音频，秒数在这一步需要倒计时 */
    @SuppressLint("HandlerLeak")
    private val countdownHandler: Handler = object : Handler() {
        // Each tick shows secondsLeft, decrements it and schedules the next message 1 s later.
        // Example: length 3 shows 3, 2, 1, 0; secondsLeft then becomes -1, and the next tick
        // returns without rescheduling. Message code 1 is the one removeMessages(1) cancels.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (secondsLeft < 0) return
            setDurationText(formatDuration(secondsLeft))
            secondsLeft--
            sendEmptyMessageDelayed(1, 1000)
        }
    }

    override fun dispose() {
        momentsDisposables.dispose()
    }

    /* 停止音频播放，释放资源 */
    private fun stopAudio() {
        audioPlayer.stop()
    }

    /* 重置音频播放状态 */
    private fun resetAudioViews() {
        // Pending ticks are removed first so that a late tick cannot overwrite the restored total.
        // ivPlay here holds the loading view passed through setPlayViews, and frame 2 is the idle
        // play icon.
        countdownHandler.removeMessages(1)
        ivPlay?.clearAnimation()
        ivPlay?.setVisibility(android.view.View.GONE)
        playAnimation?.stop()
        ivPlayIcon?.clearAnimation()
        ivPlayIcon?.setImageResource(R.drawable.audio_play_frame_2)
        ivPlayIcon?.setVisibility(android.view.View.VISIBLE)
        setDurationText(formatDuration(duration))
    }

    /**
     * Builds a fresh list: all moment diss reasons, then the report reasons with the first one
     * moved to the end. Example: report reasons [A, B, C] are appended as [B, C, A]. An empty
     * report list is appended unchanged.
     */
    fun getDissReasons(): ArrayList<Reason> {
        val allReasons = ArrayList<Reason>()
        val moments = AppState.momentDissReasons
        allReasons.clear()
        allReasons.addAll(moments)

        val cannotFindMe = ArrayList<Reason>()
        cannotFindMe.addAll(AppState.reportReasons)
        if (cannotFindMe.size > 0) {
            val reason = cannotFindMe[0]
            cannotFindMe.removeAt(0)
            cannotFindMe.add(reason)
        }
        allReasons.addAll(cannotFindMe)
        return allReasons
    }

    private fun subscribeCreateMomentEvent() {
        disposables.add(EventBus.getDefault().observe(CreateMomentEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { event -> onMomentBound(event.moment) }))
    }

    /* RichText链接点击，统一协议头后交给系统打开 */
    fun openUrl(url: String) {
        var newUrl = ""
        if (URLUtil.isHttpUrl(url)) {
            newUrl = url.replace(url.substring(0, 4), "http")
        }
        if (URLUtil.isHttpsUrl(url)) {
            newUrl = url.replace(url.substring(0, 5), "https")
        }
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(newUrl)
        view.startActivity(intent)
    }

    fun fetchMoment(momentId: String) {
        // Sends the unlike request for momentId. onNext does nothing, so the list is not changed
        // here; failures go to ToastErrorObserver.
        ApiClient.apiService.unlikeMoment(momentId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onNext(model: MomentsActionModel) {
                    }
                })
    }

    private fun setDurationText(seconds: String) {
        tvDuration?.text = seconds
    }

    private fun formatDuration(duration: Int): String {
        // Example: 12 gives "12s" when FeatureSwitch.isDisabled() is true, and 12 followed by a
        // double quote otherwise.
        return if (FeatureSwitch.isDisabled()) {
            "${duration}s"
        } else {
            "$duration\""
        }
    }

    fun resetAll() {
        // Stop and reset must run before the references are cleared, because resetAudioViews works
        // through those fields. Afterwards the next clip binds fresh views.
        stopAndReset()
        clearViewRefs()
    }

    private fun clearViewRefs() {
        ivPlay = null
        ivPlayIcon = null
        tvDuration = null
        duration = 0
    }

    /* 清除上一通录音播放 */
    protected fun stopAndReset() {
        // Stops the shared player, then returns the bound views to idle: spinner hidden, static
        // play icon shown, total duration shown.
        stopAudio()
        resetAudioViews()
    }

    fun joinLive(liveId: String) {
        // Does nothing while the user owns a live channel or while an earlier fetch is still
        // running. On success the live info and this feed's source name are handed to LiveSession
        // before it opens.
        if (CallState.getCallBusiness() == ChannelScene.LIVE_OWNER) return
        if (liveLoading) return
        ApiClient.apiService.fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        liveLoading = true
                    }

                    override fun onNext(t: LiveInfo) {
                        LiveSession.withLiveInfo(t)
                        LiveSession.withLivePosition(getFeedSource(feedType))
                        LiveSession.openAfterLiveEnded(view)
                    }

                    override fun onPwError(pwError: PwError) {
                        liveLoading = false
                    }

                    override fun onComplete() {
                        liveLoading = false
                    }
                })
    }

    /* 如果录音已经下载就读取缓存，否则开始下载 */
    private fun downloadAndPlay(url: String, length: Int, ivLoading: ImageView?, ivPlayIcon: ImageView, tvDuration: TextView) {
        // The cache file is named by the hash of the URL inside the moment audio directory, so the
        // same URL always maps to the same file. A file that exists with non-empty content plays
        // at once. Otherwise the current clip is stopped and a rotating spinner is shown while the
        // download runs.
        val fileName = HashUtil.md5String(url)
        val file = File(FileManager.getMomentAudioDir(), fileName!!)
        if (file.exists() && file.length() > 0L) {
            playAudioFile(file.absolutePath, length, ivLoading, ivPlayIcon, tvDuration)
        } else {
            stopAndReset()
            ivPlayIcon.visibility = View.GONE
            tvDuration.visibility = View.GONE
            ivLoading?.visibility = View.VISIBLE
            ivLoading?.setImageResource(R.drawable.audio_downloading)
            val anim = AnimationUtils.loadAnimation(view, R.anim.audio_download_rotate)
            ivLoading?.animation = anim
            ivLoading?.startAnimation(anim)
            FileDownloader.downloadToFileAsync(url, file)
                    .subscribe(object : Observer<String> {
                        public override fun onSubscribe(disposable: Disposable) {
                            disposables.add(disposable)
                        }

                        // Download finished: the spinner is swapped back for the play icon and
                        // duration, and the cached file is played.
                        public override fun onNext(s: String) {
                            ivLoading?.clearAnimation()
                            ivLoading?.visibility = android.view.View.GONE
                            ivPlayIcon.visibility = android.view.View.VISIBLE
                            tvDuration.visibility = android.view.View.VISIBLE
                            playAudioFile(file.absolutePath, length, ivLoading, ivPlayIcon, tvDuration)
                        }

                        public override fun onError(e: Throwable) {
                            // Failure leaves the failed icon and the play icon visible and the
                            // duration hidden, so the user can tap again to retry the download.
                            ivLoading?.clearAnimation()
                            ivLoading?.setImageResource(R.drawable.audio_download_failed)
                            ivLoading?.visibility = android.view.View.VISIBLE
                            ivPlayIcon.visibility = android.view.View.VISIBLE
                            tvDuration.visibility = android.view.View.GONE
                            view.showToastText("语音加载失败，请重试")
                        }

                        public override fun onComplete() {}
                    })
        }
    }

    private fun trackFeedVoice(feedId: String?) {
        // A null feedId is sent as an empty string.
        val properties = JSONObject()
        properties.put("feed_id", feedId ?: "")
        SensorsDataAPI.sharedInstance(AppState.application).track("listenFeedVoice", properties)
    }

    /* 查看点赞列表埋点 */
    fun trackCheckLikeList(feedUid: Int, feedId: String) {
        // operation_page follows the same rule as trackFeedInteraction: message box first,
        // otherwise the feed source for feedType.
        val properties = JSONObject()
        properties.put("feed_uid", feedUid)
        properties.put("feed_id", feedId)
        properties.put("operation", "check_like_list")
        if (inMessageBox) {
            properties.put("operation_page", "feed_message_box")
        } else {
            properties.put("operation_page", getFeedSource(feedType))
        }
        SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", properties)
    }

    fun setInMessageBox(inMessageBox: Boolean) {
        this.inMessageBox = inMessageBox
    }

    /* 由于布局文件的不同，因此播放动画的控件也不一样，可通过参数传递 */
    private fun setPlayViews(animation: AnimationDrawable?, seconds: Int, ivPlay: ImageView?, ivPlayIcon: ImageView?, tvDuration: TextView?) {
        // Called at the end of playAudioFile. The ivPlay field receives the loading view, so
        // resetAudioViews hides the spinner through it.
        this.playAnimation = animation
        this.duration = seconds
        this.ivPlay = ivPlay
        this.ivPlayIcon = ivPlayIcon
        this.tvDuration = tvDuration
    }

    open fun onRefresh() {
    }

    /* 点赞列表 */
    fun openLikeList(moment: Moment?) {
        // A null moment opens nothing. A null momentId is sent as an empty string, and a missing
        // user as uid 0.
        if (moment == null) return
        val intent = Intent(view, MomentsLikeListActivity::class.java)
        intent.putExtra("moments_id", moment.momentId ?: "")
        view.startActivity(intent)
        trackCheckLikeList(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    protected fun setTextSafe(textView: TextView?, text: String?) {
        textView?.text = text
    }

    /* 重设动态列表后删除节点数据，刷新数据，但是feedType不同需单独处理 */
    open fun onMomentRemoved(position: Int) {}

    open fun onDeleteSuccess() {}

    /* 点击动态中的录音，播放语音信息 */
    fun playVoiceMessage(ivDownload: ImageView, ivPlay: ImageView, tvDuration: TextView, audio: AudioInfo?, feedId: String?) {
        // Tracking happens only for a non-empty feedId, and it runs as soon as playback or
        // download is started.
        if (!checkAudioAvailable(audio?.url)) return
        downloadAndPlay(audio?.url ?: "", audio?.length ?: 0, ivDownload, ivPlay, tvDuration)
        if (!feedId.isNullOrEmpty()) {
            trackFeedVoice(feedId)
        }
    }

    /* 活动界面调转 */
    fun openWebView(url: String) {
        val intent = Intent(view, WebViewActivity::class.java)
        intent.putExtra("url", url)
        view.startActivity(intent)
    }

    /* 点击评论中的录音消息，播放语音信息 */
    fun playVoiceComment(ivDownload: ImageView, ivPlay: ImageView, tvVoiceDuration: TextView,
                         audio: AudioInfo?, feedId: String?, commentId: String?) {
        // Unlike playVoiceMessage, this always tracks, using empty strings for null ids and 0 for
        // a missing length.
        if (!checkAudioAvailable(audio?.url)) return
        downloadAndPlay(audio?.url ?: "", audio?.length ?: 0, ivDownload, ivPlay, tvVoiceDuration)
        trackListenComment(feedId, commentId, audio?.length ?: 0)
    }

    /* 显示diss原因弹框 */
    private fun showDissDialog(position: Int, momentId: String, moment: Moment) {
        // A visible diss dialog is dismissed before a new one is built from a freshly assembled
        // reason list.
        if (dissDialog != null && dissDialog!!.isVisible) {
            dissDialog?.dismissAllowingStateLoss()
        }
        dissDialog = MomentsDissDialogFragment.newInstance(getDissReasons())
        dissDialog?.setOnDissTypeChangedListener { reasonId, isReport ->
            if (reasonId == 1 && isReport) {
                showCustomReasonDialog(position, momentId, moment)
            } else {
                submitDiss(position, momentId, moment, reasonId, isReport, null)
            }
        }
        view.showDialog(dissDialog, "momentsDissDialog")
    }

    /* 在进行录音下载、播放前检查当前语音链接是否有效，以及当前是否在通话或电台中 */
    private fun checkAudioAvailable(audioUrl: String?): Boolean {
        // Checked before any download or playback. A null or empty URL and any ongoing call each
        // stop the request with a toast; the text depends on whether the user is hosting a live,
        // listening to one, or in a plain call.
        if (audioUrl == null || audioUrl.isEmpty()) {
            view.showToastText("音频链接不存在")
            return false
        }

        if (CallState.isInCall()) {
            when (CallState.getCallBusiness()) {
                ChannelScene.LIVE_OWNER -> view.showToastText("正在电台互动中，无法播放语音")
                ChannelScene.LIVE_GUEST -> view.showToastText("正在收听电台，无法播放语音")
                else -> view.showToastText("正在通话中，无法播放语音")
            }

            return false
        }
        return true
    }

    /* 进入动态详情 */
    fun openMomentDetail(moment: Moment, position: Int) {
        // Type 5 is the detail page itself, so opening detail from there does nothing.
        if (feedType == 5) {
            return
        }
        // The flag is set before the detail screen starts. feedType doubles as the request code,
        // so the result can be matched to the feed that opened it.
        MomentsFlag.enabled = true
        val intent = Intent(view, MomentsDetailActivity::class.java)
        val momentId = moment.momentId ?: ""
        intent.putExtra("moments_id", momentId)
        intent.putExtra("moments_position", position)
        intent.putExtra("from", getFeedSource(feedType))
        view.startActivityForResult(intent, feedType)
        view.overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_exit_alpha)
        trackViewDetail(moment.user?.userId ?: 0, moment.momentId ?: "")
    }

    /* 播放音频 */
    protected fun playAudioFile(filePath: String, length: Int, ivLoading: ImageView?, ivPlayIcon: ImageView, tvDuration: TextView) {
        // While anything is playing, a tap only stops and resets; tapping another clip does not
        // start it. The next tap then plays it.
        if (audioPlayer.isPlaying) {
            stopAndReset()
        } else {
            var animation: AnimationDrawable? = null
            audioPlayer.playPath(filePath, false)
            // When the player is ready, the countdown starts from the clip length, the spinner is
            // hidden and the animated drawable is started. That drawable is read from the
            // ivPlayIcon field, which setPlayViews fills.
            audioPlayer.setOnPreparedListener {
                secondsLeft = length
                ivLoading?.clearAnimation()
                ivLoading?.visibility = View.GONE
                ivPlayIcon.visibility = View.VISIBLE
                ivPlayIcon.setImageResource(R.drawable.audio_play_animation)
                animation = this@MomentsPresenter.ivPlayIcon?.drawable as AnimationDrawable?
                animation?.start()
                countdownHandler.sendEmptyMessage(1)
            }
            audioPlayer.setOnCompletionListener {
                // Completion cancels the countdown and puts back the idle icon and the total
                // duration.
                countdownHandler.removeMessages(1)
                animation?.stop()
                ivPlayIcon.clearAnimation()
                ivPlayIcon.visibility = View.VISIBLE
                ivPlayIcon.setImageResource(R.drawable.audio_play_frame_2)
                setTextSafe(tvDuration, formatDuration(duration))
            }
            audioPlayer.setOnErrorListener { mediaPlayer, what, extra ->
                animation?.stop()
                ivPlayIcon.clearAnimation()
                ivPlayIcon.visibility = View.VISIBLE
                ivPlayIcon.setImageResource(R.drawable.audio_play_frame_2)
                setTextSafe(tvDuration, formatDuration(duration))
                true
            }
            // Registers this clip's views so that the next stopAndReset, resetAudioViews or
            // countdown tick acts on them.
            setPlayViews(animation, length, ivLoading, ivPlayIcon, tvDuration)
        }
    }

    /* 显示删除弹窗，系统默认dailog */
    private fun showDeleteDialog(isRefresh: Boolean, momentId: String, position: Int) {
        // Item 0 deletes and item 1 only dismisses; an earlier dialog still showing is closed
        // first.
        if (deleteDialog != null && deleteDialog!!.isShowing) {
            deleteDialog?.dismiss()
        }
        deleteDialog = AlertDialog.Builder(view)
                .setItems(arrayOf("删除情绪", "取消"), DialogInterface.OnClickListener { dialog, which ->
                    if (which != 0) {
                        deleteDialog?.dismiss()
                    } else {
                        deleteMoment(isRefresh, momentId, position)
                    }
                })
                .create()
        deleteDialog?.show()
    }

    /* 点击tag分类标签，进入动态过滤 */
    fun openTopicFilter(topicId: Int, topicContent: String) {
        // Opens the topic filter screen through a route path, passing the topic id and text with
        // the same slide transition as the detail screen.
        ARouter.getInstance()
                .build("/moments/MomentsTopicFilterActivity")
                .withInt("topic_id", topicId)
                .withString("topic_content", topicContent)
                .withTransition(R.anim.activity_enter_right, R.anim.activity_exit_alpha)
                .navigation(view)
    }

    private fun trackViewDetail(feedUid: Int, feedId: String) {
        val properties = JSONObject()
        properties.put("operation", "view_detail")
        properties.put("feed_uid", feedUid)
        properties.put("feed_id", feedId)
        properties.put("operation_page", getFeedSource(feedType))
        SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", properties)
    }

    open fun getFeedSource(type: Int): String {
        // Any type outside 1 to 5 returns an empty string. Subclasses can override this mapping,
        // and every analytics call and the detail intent use it.
        return when (type) {
            1 -> "square_feed"
            2 -> "friend_feed"
            3 -> "topic_feed"
            4 -> "personal_profile"
            5 -> "feed_detail"
            else -> ""
        }
    }

    /* 查看大图 */
    fun openImagePager(urls: List<String>?, currentPosition: Int) {
        // A null list opens nothing; currentPosition selects the first image shown.
        if (urls == null) return
        val intent = Intent(view, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", urls as ArrayList<String>)
        intent.putExtra("position", currentPosition)
        view.startActivity(intent)
    }

    private fun showCustomReasonDialog(position: Int, momentId: String, moment: Moment) {
        val dialog = CustomReasonDialogFragment.newInstance()
        // Typed text is always submitted as reason 1 with report set to true, matching the branch
        // in showDissDialog that opened this dialog.
        dialog.setOnDissTypeChangedListener { reason -> submitDiss(position, momentId, moment, 1, true, reason) }
        view.showDialog(dialog, "custom")
    }

    /* 动态点赞 */
    fun likeMoment(momentId: String, moment: Moment) {
        // Only the analytics event follows success, with reasonId 0 and report false. The moment
        // object is not changed here.
        ApiClient.apiService.likeMoment(momentId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: MomentsActionModel) {
                        trackFeedInteraction(moment, "like", reasonId = 0, report = false)
                    }
                })
    }

    private fun submitDiss(position: Int, momentId: String, moment: Moment, reasonId: Int, report: Boolean, reportContent: String?) {
        // The body carries reasonId, report and reportContent, which is null unless the custom
        // dialog supplied it.
        val params = RequestParams.create()
        params.put("reasonId", reasonId)
        params.put("report", report)
        params.put("reportContent", reportContent)
        val body = params.toRequestBody()
        ApiClient.apiService.dissMoment(momentId, body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: MomentsActionModel) {
                        // On success the like count is copied from the server, the moment's
                        // attitude is set to 2, and a toast is shown only for reports.
                        moment.likersTotal = t.likersTotal
                        if (report) {
                            view.showToastText("举报成功，我们会尽快处理")
                        }
                        moment.attitude = 2
                        // In feed type 4 (personal_profile) the subclass is told through
                        // onDeleteSuccess; every other feed removes the row at position.
                        if (feedType == 4) {
                            onDeleteSuccess()
                        } else {
                            onMomentRemoved(position)
                        }
                        trackFeedInteraction(moment, "diss", reasonId, report)
                    }

                    // Replaces the toast text shown when the request fails.
                    override fun getDefaultMessage(): String {
                        return "操作失败"
                    }
                })
    }

    /**
     * 动态菜单处理：自己的动态弹出删除框，他人的动态弹出diss框
     *
     * @param isRefresh          是否是在整个moment删除后直接刷新（否则需要手动将moment从分页数据中移除)
     * @param moment             删除的对象是当前moment
     * @param position           当前moment所处位置，用于去掉更新适配器中的数据
     */
    fun handleMomentMenu(isRefresh: Boolean, moment: Moment, position: Int) {
        // Owners get the delete menu, with a null momentId passed as an empty string. Everyone
        // else gets the diss menu.
        if (moment.isOwner) {
            showDeleteDialog(isRefresh, moment.momentId ?: "", position)
        } else {
            showActionDialog(moment, position)
        }
    }

    /* RichText点击及长按处理 */
    fun bindRichText(richTextView: RichTextView, text: String?) {
        richTextView.setOnRichTextClickListener(object : RichTextView.OnRichTextClickListener {
            override fun onTopicClick(topicId: Int, topicContent: String) {
                openTopicFilter(topicId, topicContent)
            }

            override fun onLiveClick(liveId: String) {
                joinLive(liveId)
            }

            override fun onActivityClick(url: String) {
                openWebView(url)
            }

            override fun onUserClick(userId: Int, params: Any) {
                // params must be a User at runtime. Position 0 is always passed, and the owner and
                // anonymous flags decide the branch in openReportPage.
                val user = params as User
                val isOwner = user.isOwner
                val isMystery = user.isAnonymous
                openReportPage(0, isOwner, isMystery, userId)
            }

            override fun onUrlClick(url: String) {
                openUrl(url)
            }
        })
        // The listener returns true in every case, so the long press is always consumed. Without
        // text, no popup is shown.
        richTextView.setOnLongClickListener { v ->
            if (text == null) return@setOnLongClickListener true
            if (longPressMenu != null) {
                longPressMenu = null
            }
            // The popup receives the raw text passed to bindRichText and is centred above the rich
            // text view.
            longPressMenu = CopyPopup(view, text)
            longPressMenu?.showAboveCentered(richTextView)
            true
        }
    }

    /* 点击用户：神秘人提示保密，否则进入用户主页 */
    fun openReportPage(position: Int, isOwner: Boolean, isMystery: Boolean, toUid: Int) {
        // The source name for feedType is attached to every profile launch as from.
        val from = getFeedSource(feedType)
        // Someone else's anonymous user gets only a toast. Someone else's named user opens that
        // user's profile. For the owner, toUid is ignored and the id is the logged-in user's,
        // SettingsStore.userId.
        if (!isOwner && isMystery) {
            view.showToastText("神秘人说保密工作要做好。")
        } else if (!isOwner && !isMystery) {
            val launcher = UserProfileLauncher.fromActivity(view)
            launcher.withTuid(toUid)
            launcher.withGreetingSource("信息流")
            launcher.withPosition(position)
            launcher.withFrom(from)
            launcher.navigateFromActivity()
        } else {
            val launcher = UserProfileLauncher.fromActivity(view)
            launcher.withTuid(SettingsStore.userId)
            launcher.withGreetingSource("信息流")
            launcher.withPosition(position)
            launcher.withFrom(from)
            launcher.navigateFromActivity()
        }
    }

    /* diss弹窗 */
    private fun showActionDialog(moment: Moment, position: Int) {
        // Item 0 leads to the diss reason dialog for this moment and item 1 only dismisses.
        if (actionDialog != null && actionDialog!!.isShowing) {
            actionDialog?.dismiss()
        }
        actionDialog = AlertDialog.Builder(view)
                .setItems(arrayOf("Diss", "取消"), DialogInterface.OnClickListener { _, which ->
                    if (which != 0) {
                        actionDialog?.dismiss()
                    } else {
                        val momentId = moment.momentId
                        showDissDialog(position, momentId, moment)
                    }
                })
                .create()
        actionDialog?.show()
    }

    private fun deleteMoment(isRefresh: Boolean, momentId: String, position: Int) {
        // The loading indicator shown in onSubscribe is hidden in both onPwError and onComplete.
        // onNext ignores the response body.
        ApiClient.apiService.deleteMoment(momentId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(o: JSONObject) {
                    }

                    override fun getDefaultMessage(): String {
                        return "删除失败"
                    }

                    override fun onPwError(pwError: PwError) {
                        view.dismissLoading()
                    }

                    override fun onComplete() {
                        // With isRefresh the whole list reloads through onRefresh. Otherwise any
                        // playing clip is stopped and its view references are dropped before the
                        // row at position is removed.
                        view.dismissLoading()
                        view.showToastText("删除成功")
                        if (isRefresh) {
                            onRefresh()
                        } else {
                            resetAll()
                            onMomentRemoved(position)
                        }
                    }
                })
    }

    /* 创建动画，播放完一遍即可，利用BounceInterpolator创建弹跳动画，集合动画播放 */
    fun createBounceAnimator(target: ImageView): AnimatorSet {
        // Both axes scale from 1.5 back to 1 over 300 ms and are played together on the same
        // target.
        val scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 1.5f, 1f)
        val scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 1.5f, 1f)

        val animatorSet = AnimatorSet()
        animatorSet.duration = 300
        animatorSet.interpolator = object : BounceInterpolator() {
            // Four pieces of the curve 3t² with different offsets. Example: t = 0.3 gives 0.27; t
            // = 0.6 falls in the second piece and gives 3 × 0.0528² + 0.7 ≈ 0.708.
            override fun getInterpolation(time: Float): Float {
                if (time < 0.3535f) {
                    return easeBounce(time)
                } else if (time < 0.7408f) {
                    return easeBounce(time - 0.54719f) + 0.7f
                } else if (time < 0.9644f) {
                    return easeBounce(time - 0.8526f) + 0.9f
                } else {
                    return easeBounce(time - 1.0435f) + 0.95f
                }
            }
        }
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.setTarget(target)
        return animatorSet
    }

    /* 评论语音埋点  */
    private fun trackListenComment(feedId: String?, commentId: String?, voiceDuration: Int) {
        // Uses the same event name as trackFeedVoice and adds comment_id and voice_duration in
        // seconds, with empty strings for null ids.
        val properties = JSONObject()
        properties.put("feed_id", feedId ?: "")
        properties.put("comment_id", commentId ?: "")
        properties.put("voice_duration", voiceDuration)
        SensorsDataAPI.sharedInstance(AppState.application).track("listenFeedVoice", properties)
    }

    /* 用户点赞、diss行为 */
    private fun trackFeedInteraction(moment: Moment, operation: String, reasonId: Int, report: Boolean) {
        // report is sent as 1 or 0, and likes pass reasonId 0. A missing user or momentId is sent
        // as 0 or an empty string.
        val properties = JSONObject()
        properties.put("feed_uid", moment.user?.userId ?: 0)
        properties.put("feed_id", moment.momentId ?: "")
        properties.put("operation", operation)
        if (inMessageBox) {
            properties.put("operation_page", "feed_message_box")
        } else {
            properties.put("operation_page", getFeedSource(feedType))
        }
        properties.put("diss_reasonid", reasonId)
        properties.put("report", if (report)1 else 0)
        SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", properties)
    }

    private fun easeBounce(value: Float): Float {
        // Example: 0.2 gives 0.2 × 0.2 × 3 = 0.12.
        return value * value * 3f
    }
}
