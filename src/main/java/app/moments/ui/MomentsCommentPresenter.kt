/*
 * Drives the detail screen for one moment: it loads the moment, pages its comments into
 * MomentDetailAdapter, and handles replies, deletes, likes, unlikes, disses and the analytics
 * events for each. onCreateData is the entry point: it reads the intent extras, binds the adapter,
 * calls loadMoment(true) and then initRecognizer. loadMoment chains into loadComments once the
 * moment arrives, and nextCursor and startOffset carry the paging position between those calls.
 * For a voice reply, prepareRecordFile creates the file and starts either the transcriber or the
 * segment recorder, and their callbacks fill recognizedText and recordSeconds. onSendVoiceClick
 * then uploads the file, and the returned key goes to sendReply. replyMode and replyToCommentId,
 * set by setReplyTarget and resetToReply, decide whether a reply targets the moment or a comment.
 */
package app.moments.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.api.ApiClient
import app.net.params.RequestParams
import app.core.AppState
import app.core.FeatureSwitch
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.model.types.Gender
import app.model.types.SpeechProvider
import app.model.types.SpeechProviderUtil
import app.net.observer.impl.ToastErrorObserver
import app.recorder.SegmentRecorder
import app.recorder.SpeechTranscriber
import app.res.MomentsFlag
import app.moments.R
import app.moments.detail.MomentDetailAdapter
import app.util.FileManager
import app.util.HashUtil
import app.util.PrefsUtils
import app.util.QiniuUploader
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import me.zennerel.common.fragment.CustomReasonDialogFragment
import me.zennerel.common.fragment.MomentsDissDialogFragment
import me.zennerel.common.widget.RecordAudioView
import me.zennerel.common.widget.RichTextView
import me.zennerel.core.model.PwError
import me.zennerel.core.model.moments.AudioInfo
import me.zennerel.core.model.moments.Comment
import me.zennerel.core.model.moments.CommentsModel
import me.zennerel.core.model.moments.Moment
import me.zennerel.core.model.moments.MomentsActionModel
import me.zennerel.core.model.moments.User
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.moments.activity.MomentsDetailActivity
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class MomentsCommentPresenter(view: MomentsDetailActivity) : MomentsPresenter(view) {
    var trackSource: String = ""
    var moment: Moment? = null
    private var position = -1
    private var showParent:Boolean = false
    var momentId: String = ""
    private var audioRecorder: SegmentRecorder? = null
    private var speechRecorder: SpeechTranscriber? = null
    /**
     * Read from preferences in onCreateData, defaulting to the IFLYTEK code. Every value other
     * than CLOSED and BAIDU routes start, stop and file preparation through the transcriber;
     * CLOSED and BAIDU use the segment recorder.
     */
    private var recognizeType = 0 // 语音识别类型
    /**
     * Duration of the current clip in seconds. It is filled by the recorder callbacks, sent as the
     * audio length and used as the playback duration.
     */
    private var recordSeconds = 0
    /**
     * Created fresh by prepareRecordFile for each recording. After a delete the reference stays,
     * so checks also test exists().
     */
    private var recordFile: File? = null
    /**
     * Transcript from the last finished recognition. It is empty for the segment recorder and for
     * idle results, and it is sent as the audio content in uploadVoice.
     */
    private var recognizedText = ""
    /**
     * Stays true only until the first moment response or error arrives. After that, a lost network
     * no longer switches the screen to the network error view.
     */
    private var hasVoiceInput = true
    private var gender = 0

    /**
     * Comment id from the intent extras. While it is non-null it is sent with every comments page
     * request, and isSameReplyComment matches against it.
     */
    private var focusCommentId: String? = null
    private var timerDisposable: Disposable? = null
    /**
     * 1 means a reply to the moment itself, and 2 means a reply to replyToCommentId. Mode 2 adds a
     * commentId to the request and changes the tracked operation.
     */
    var replyMode = 1
    private var replyToCommentId = ""
    var replyUserName: String? = ""
    private val view: MomentsDetailActivity = view
    /**
     * Same object as view. Both names point at the detail activity.
     */
    private val detailView: MomentsDetailActivity = view
    var adapter: MomentDetailAdapter = MomentDetailAdapter(view, this)
    private var likeActionDialog: AlertDialog? = null
    private var moreActionDialog: AlertDialog? = null
    private var dissOptionDialog: AlertDialog? = null
    private var dissFragment: MomentsDissDialogFragment? = null

    /**
     * Paging cursor returned by the last comments page. A value of 0 makes the next response take
     * the first-page path in loadComments.
     */
    private var nextCursor: Long = 0L
    private var startOffset = 0
    /**
     * Set when a comments request is subscribed and cleared on completion or error. While it is
     * set, loadComments returns without requesting, so at most one page is in flight.
     */
    private var loadingComments = false

    init {
        // The user's gender arrives asynchronously through the loadSelfUser callback. Until it
        // does, getGender returns 0.
        loadSelfUser { user: PWUserModel -> setGender(user.gender) }
        feedType = 5
    }

    fun disposeTimer() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

    // 延迟500ms后停止录音
    fun startCountdown() {
        // Disposing the previous timer first keeps only one pending stop. Repeated calls restart
        // the 500 ms wait instead of queueing several stops.
        disposeTimer()
        timerDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { stopRecording() }
    }

    fun stopRecording() {
        // Same provider test as in startRecording and prepareRecordFile. All three must agree so
        // that the engine started is also the one that gets stopped.
        if (recognizeType != SpeechProvider.CLOSED.code && recognizeType != SpeechProvider.BAIDU.code) {
            stopIflytekRecognition()
        } else {
            stopAudioRecorder()
        }
    }

    fun startRecording() {
        if (recognizeType != SpeechProvider.CLOSED.code && recognizeType != SpeechProvider.BAIDU.code) {
            startIflytekRecognition()
        } else {
            // For CLOSED or BAIDU this stops the segment recorder, zeroes the duration and deletes
            // the file. It does not start anything.
            cancelRecording()
        }
    }

    fun prepareRecordFile() {
        // The file name is the MD5 of the current time in milliseconds, placed in the moment audio
        // directory.
        recordFile = File(FileManager.getMomentAudioDir(), HashUtil.md5String(System.currentTimeMillis().toString()))
        recordFile?.createNewFile()
        if (recognizeType != SpeechProvider.CLOSED.code && recognizeType != SpeechProvider.BAIDU.code) {
            startRecordingToFile()
        } else {
            startAudioRecorder()
        }
    }

    fun onCreateData() {
        // The provider is chosen here, before initRecognizer runs at the end of this method, so
        // the recorder built there matches this value.
        recognizeType = PrefsUtils.getInt2(getView(), "", SpeechProvider.IFLYTEK.code)
        val bundle = view.intent
        momentId = bundle.getStringExtra("moments_id") ?: ""
        // finish() does not return from this method, so the setup below still runs. loadMoment
        // repeats the empty-id check and returns before it sends any request.
        if (momentId.isEmpty()) {
            getView()?.finish()
        }
        focusCommentId = bundle.getStringExtra("moments_comment_id")
        // -1 when the caller gave no position. onRefresh passes the value back to the caller
        // unchanged.
        position = bundle.getIntExtra("moments_position", -1)
        trackSource = bundle.getStringExtra("from") ?: ""
        // The adapter must be attached before loadMoment, because the moment and comment callbacks
        // write straight into it.
        detailView.setUpView(adapter)
        loadMoment(true)
        initRecognizer()
    }

    override fun onRefresh() {
        // Reports the list position back as RESULT_OK and closes the screen, leaving the caller to
        // update its own copy of the moment.
        getView()?.showToastText("")
        val intent = Intent()
        intent.putExtra("position", position)
        getView()?.setResult(Activity.RESULT_OK, intent)
        getView()?.finish()
    }

    fun loadMoment(isRefresh: Boolean) {
        if (isRefresh) {
            // When MomentsFlag.enabled is set, one refresh skips resetAll. The flag is then
            // cleared, so the following refresh resets again.
            if(!MomentsFlag.enabled){
                resetAll()
            }
            MomentsFlag.enabled = false
            // A refresh restarts paging from the beginning. With the cursor at 0, the next
            // comments response replaces the list instead of appending to it.
            nextCursor = 0L
            startOffset = 0
        }
        if (momentId.isEmpty()) {
            view.finish()
            return
        }
        if (!NetworkManager.isNetworkConnected(view)) {
            // The network error view appears only before the first response. Later failures just
            // end the refresh spinner.
            if (hasVoiceInput) {
                detailView.showNetworkError()
            }
            detailView.refreshComplete()
            return
        }
        detailView.showContent()
        detailView.showRefreshProgress()
        ApiClient.apiService.fetchMoment(momentId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<Moment>() {
                    override fun onNext(t: Moment) {
                        hasVoiceInput = false
                        moment = t
                        if(isRefresh){
                            // On refresh the old moment is cleared before the new one is set.
                            // Comments load only after the moment has arrived, so the adapter
                            // always holds the moment before its comments.
                            adapter.clearMoment()
                        }
                        adapter.setMoment(t)
                        loadComments(isRefresh)
                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    // Any error while loading the moment closes the screen, because nothing can be
                    // shown without it.
                    override fun onPwError(error: PwError) {
                        hasVoiceInput = false
                        detailView.refreshComplete()
                        getView()?.finish()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }

                })
    }

    fun loadComments(refresh: Boolean) {
        if (loadingComments) {
            return
        }
        val params = HashMap<String, Any>()
        // A refresh leaves out "next" so the server returns the first page, while "start" is
        // always sent. For example, after a response with next=42 and end=20, the following
        // load-more request sends next=42 and start=20.
        if(!refresh){
            params["next"] = nextCursor
        }
        params["start"] = startOffset
        if (focusCommentId != null) {
            params["commentId"] = focusCommentId!!
        }
        ApiClient.apiService.fetchMomentComments(momentId,params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<CommentsModel>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                        loadingComments = true
                    }

                    override fun onComplete() {
                        loadingComments = false
                    }

                    override fun onNext(it: CommentsModel) {
                        detailView.refreshComplete()
                        adapter.setLoading(it.hasMore)
                        if (refresh) {
                            adapter.clearComments()
                        }
                        // The test uses the cursor from before this response is stored. The first
                        // page, including any page after a refresh, scrolls, stores isShowParent
                        // and sets the top comment. Later pages only append.
                        if(nextCursor == 0L){
                             detailView.scrollToBottom(0)
                             showParent = it.isShowParent
                             adapter.setComments(it.comments, it.topComment)
                        }else{
                            // Clears a top comment repeated in the new page and redraws the last
                            // adapter item before appending. The itemCount check avoids notifying
                            // index -1 on an empty adapter.
                            adapter.removeDuplicateTopComment()
                            if(adapter.itemCount - 1 >= 0){
                                adapter.notifyItemChanged(adapter.itemCount - 1)
                            }
                            adapter.commentsAdapter?.appendComments(it.comments)
                        }
                        // Stored last, so the branch above still saw the previous cursor.
                        nextCursor = it.next
                        startOffset = it.end
                    }

                    // Clears the loading guard on error too. Otherwise onComplete would never run
                    // and no later page could load.
                    override fun onPwError(error: PwError) {
                        loadingComments = false
                        detailView.refreshComplete()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }

                })
    }

    fun trackReplyInteraction(comment: Comment) {
        val properties = JSONObject()
        // A missing moment or user is tracked as uid 0.
        properties.put("feed_uid",( moment?.user?.userId ?: 0))
        properties.put("feed_id", momentId)
        // Reads replyMode when the response arrives, not when the reply was sent, so a mode change
        // made in between alters the tracked operation.
        if (replyMode == 1) {
            properties.put("operation", "reply")
        } else {
            properties.put("operation", "reply_comment")
            properties.put("comment_uid", comment.user?.userId ?: 0)
            properties.put("comment_id", comment.commentId ?: "")
        }
        if (comment.audio == null) {
            properties.put("reply_type", "text")
            properties.put("reply_text", comment.content ?: "")
        } else {
            properties.put("reply_type", "voice")
            properties.put("voice_duration", comment.audio?.length ?: 0)
            // Recognition counts as present for the IFLYTEK, ALL and BAIDU provider codes. IFLYTEK
            // and ALL are both reported as "iflytek".
            val hasAudioReg = recognizeType == SpeechProvider.IFLYTEK.code || recognizeType == SpeechProvider.ALL.code
                    || recognizeType == SpeechProvider.BAIDU.code
            properties.put("has_recognition", hasAudioReg)
            properties.put("recognition_type", when {
                recognizeType == SpeechProvider.IFLYTEK.code || recognizeType == SpeechProvider.ALL.code -> "iflytek"
                recognizeType == SpeechProvider.BAIDU.code -> "Baidu"
                else -> ""
            })
            properties.put("recognition_text", comment.audio?.content ?: "")
        }
        properties.put("operation_page", trackSource)
        SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", properties)
    }

    /**
     * type is passed on as the adapter position that a later delete removes. Comment owners get
     * the delete menu, moment owners get the diss-or-delete menu, and everyone else gets the diss
     * menu.
     */
    fun onCommentAction(type: Int, ivFeedOwner: ImageView, tvDissCount: TextView, comment: Comment?) {
        if (comment == null) {
            return
        }
        if (comment.isOwner) {
            showCommentOptions(comment, type)
        } else if (isMomentOwner()) {
            showReplyOptions(ivFeedOwner, tvDissCount, comment, type)
        } else {
            showDissOptions(ivFeedOwner, tvDissCount, comment)
        }
    }

    fun showCustomReasonDialog(ivFeedOwner: ImageView, tvDissCount: TextView, comment: Comment) {
        val fragment = CustomReasonDialogFragment.newInstance()
        // The custom text is always sent with reason id 1 and report set to true, matching the
        // case that opens this dialog.
        fragment.setOnDissTypeChangedListener { content: String -> dissComment(ivFeedOwner, tvDissCount, comment, 1, true, content) }
        getView()?.showDialog(fragment, "custom")
    }

    fun showDissDialog(ivFeedOwner: ImageView, tvDissCount: TextView, comment: Comment) {
        // Attitude 2 is the state dissComment sets after a successful diss, so a comment cannot be
        // dissed twice.
        if (comment.attitude == 2) {
            getView()?.showToastText("")
            return
        }
        // A visible earlier diss dialog is dismissed before a new one replaces the reference, so
        // only one is shown at a time.
        if (dissFragment != null && dissFragment!!.isVisible) {
            dissFragment!!.dismiss()
        }
        dissFragment = MomentsDissDialogFragment.newInstance(getDissReasons())
        dissFragment?.setOnDissTypeChangedListener { dissType: Int, report: Boolean ->
            if (dissType == 1 && report) {
                showCustomReasonDialog(ivFeedOwner, tvDissCount, comment)
            } else {
                dissComment(ivFeedOwner, tvDissCount, comment, dissType, report, null)
            }
        }
        view.showDialog(dissFragment, "commentFragment")
    }

    fun setOwnerVisible(ivFeedOwner: ImageView, isOwner: Boolean) {
        ivFeedOwner.visibility = if (isOwner) View.VISIBLE else View.GONE
    }

    fun showDissOptions(ivFeedOwner: ImageView, tvDissCount: TextView, comment: Comment) {
        // Dismisses a still-showing menu before a new one is built, so repeated taps never stack
        // dialogs.
        if (dissOptionDialog != null && dissOptionDialog!!.isShowing) {
            dissOptionDialog?.dismiss()
        }
        dissOptionDialog = AlertDialog.Builder(view)
                .setItems(arrayOf("Diss", "")) { _: DialogInterface, which: Int ->
                    if (which == 0) {
                        showDissDialog(ivFeedOwner, tvDissCount, comment)
                    } else {
                        dissOptionDialog?.dismiss()
                    }
                }
                .create()
        dissOptionDialog?.show()
    }

    fun dissComment(ivFeedOwner: ImageView, tvDissCount: TextView, comment: Comment, dissType: Int, report: Boolean, content: String?) {
        val builder = RequestParams.create()
        builder.put("reasonId", dissType)
        builder.put("report", report)
        builder.put("reportContent", content)

        val body = builder.toRequestBody()
        // A comment with a null id sends no request and nothing changes.
        comment.commentId?.apply {
            ApiClient.apiService.dissComment(momentId, this, body)
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        override fun onNext(moment: MomentsActionModel) {
                            // The count shown and stored on the comment comes from the server
                            // response, not from a local increment. setCountText blanks it when
                            // the count is 0.
                            val likersTotal = moment.likersTotal
                            setCountText(tvDissCount, likersTotal)
                            comment.likersTotal = likersTotal
                            if (report) {
                                getView()?.showToastText("\u4e3e\u62a5\u6210\u529f\uff0c\u6211\u4eec\u4f1a\u5c3d\u5feb\u5904\u7406")
                            }
                            // Marks the comment as dissed locally, which showDissDialog checks.
                            // The icon and count colour are restyled to match.
                            comment.attitude = 2
                            ivFeedOwner.setImageResource(R.drawable.moments_like_default)
                            tvDissCount.setTextColor(ContextCompat.getColor(view, R.color.zennerel_color_c4))
                            trackDissInteraction(comment, "diss_comment", dissType, report)
                        }

                        override fun getDefaultMessage(): String {
                            return ""
                        }
                    })
        }

    }

    fun setShowParent(showParent: Boolean) {
        this.showParent = showParent
    }

    fun setCountText(view: TextView, count: Int) {
        // Zero and negative counts show blank text instead of a number.
        if (count > 0) {
            view.text = count.toString()
        } else {
            view.text = ""
        }
    }

    fun deleteComment(commentId: String, position: Int) {
        ApiClient.apiService.deleteMomentComment(momentId, commentId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // The loading indicator appears when the request is subscribed, and both
                        // onNext and onPwError dismiss it.
                        view.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        getView()?.dismissLoading()
                        getView()?.showToastText("")
                        resetAll()
                        // position is the adapter index passed in from onCommentAction. When the
                        // last comment is removed, the list is reloaded instead of being left
                        // empty.
                        adapter.commentsAdapter?.removeComment(position)
                        val size = adapter.commentsAdapter?.commentList?.size ?: 0
                        if(size == 0){
                            adapter.reloadComments()
                        }
                    }

                    override fun onPwError(pwError: PwError) {
                        getView()?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }

                })
    }

    /**
     * The parameter named view shadows the activity field, so the dialog is built with this.view.
     * Item 0 disses the comment, item 1 deletes it, and any other item only dismisses.
     */
    fun showReplyOptions(view: ImageView, tvDissCount: TextView, comment: Comment, position: Int) {
        if (likeActionDialog != null) {
            likeActionDialog!!.dismiss()
        }
        likeActionDialog = AlertDialog.Builder(this.view)
                .setItems(arrayOf("", "", "")) { _: DialogInterface, which: Int ->
                    if (which == 0) {
                        showDissDialog(view, tvDissCount, comment)
                    } else if (which == 1) {
                        deleteComment(comment.commentId ?: "", position)
                    } else {
                        likeActionDialog?.dismiss()
                    }
                }
                .create()
        likeActionDialog?.show()
    }

    /**
     * For the comment's own author. Item 0 deletes the comment, and any other item dismisses the
     * menu.
     */
    fun showCommentOptions(comment: Comment, position: Int) {
        if (moreActionDialog != null) {
            moreActionDialog!!.dismiss()
        }
        moreActionDialog = AlertDialog.Builder(this.view)
                .setItems(arrayOf("", "")) { _: DialogInterface, which: Int ->
                    if (which == 0) {
                        deleteComment(comment.commentId ?: "", position)
                    } else {
                        moreActionDialog?.dismiss()
                    }
                }
                .create()
        moreActionDialog?.show()
    }

    fun setReplyTarget(item: Comment?) {
        // A null item leaves the current reply target unchanged.
        if (item == null) return
        replyUserName = String.format("", item.user?.name)
        detailView.setEtHint(replyUserName ?: "")
        replyToCommentId = item.commentId ?: ""
        item.user?.userId
        // Switches later text and voice replies to target this comment until resetToReply sets the
        // mode back to 1.
        replyMode = 2
        detailView.focusInputIfTextStyle()
        detailView.showKeyboardIfTextStyle()
    }

    fun sendTextReply(content: String) {
        val requestBodyBuilder = RequestParams.create()
        requestBodyBuilder.put("content", content)
        // Only mode 2 sends a commentId. Otherwise the reply goes to the moment itself.
        if (replyMode == 2) {
            requestBodyBuilder.put("commentId", replyToCommentId)
        }
        view.showLoading(false)
        sendReply(requestBodyBuilder)
    }

    fun sendReply(requestBodyBuilder: RequestParams) {
        ApiClient.apiService.addMomentComment(momentId, requestBodyBuilder.toRequestBody())
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<Comment>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    // Loading started by sendTextReply or onSendVoiceClick ends here. The server's
                    // copy of the comment is tracked and added to the list, and the input is
                    // reset.
                    override fun onNext(comment: Comment) {
                        getView()?.dismissLoading()
                        trackReplyInteraction(comment)
                        getView()?.showToastText("")
                        detailView.resetReplyInput()
                        adapter.addComment(comment)
                    }

                    override fun onPwError(error: PwError) {
                        getView()?.dismissLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return ""
                    }
                })
    }

    fun initRecognizer() {
        // Builds either the transcriber or the segment recorder, never both. Which one is built
        // decides whether the start and stop methods below find a non-null engine.
        if (SpeechProviderUtil.supportsIflytek(recognizeType)) {
            speechRecorder = SpeechTranscriber(
                    view,
                    {
                        detailView.hideKeyboard()
                        detailView.findViewById<RecordAudioView>(R.id.v_record_audio).startRecording()
                        // Start callback: hides the keyboard, starts the record widget animation
                        // and restarts the duration count from 0.
                        recordSeconds = 0
                    },
                    { iflytekMessage: String, state: Int, audioSeconds: Int ->
                        when (state) {
                            // A finished or stopped recognition keeps the transcript and duration.
                            // When the feature switch is disabled, only the duration is shown;
                            // otherwise the transcript is shown with it.
                            SpeechTranscriber.getStateFinished(), SpeechTranscriber.getStateStopped() -> {
                                recognizedText = iflytekMessage
                                recordSeconds = audioSeconds
                                if (FeatureSwitch.isDisabled()) {
                                    val time = "$recordSeconds\""
                                    detailView.showRecordPrepare(time)
                                } else {
                                    val time = "$recordSeconds\""
                                    detailView.showRecognizedText(recognizedText, time)
                                }
                                detailView.resetAudioPlayState()
                            }
                            // A file error removes the partial recording so that onSendVoiceClick
                            // refuses to send it.
                            SpeechTranscriber.getErrorFile() -> {
                                if (recordFile != null && recordFile!!.exists()) {
                                    recordFile?.delete()
                                }
                            }
                        }
                    },
                    { state: Int, _: String, audioSeconds: Int ->
                        when (state) {
                            // Start or recognition errors delete the recording and show a toast.
                            SpeechTranscriber.getErrorStart(), SpeechTranscriber.getErrorRecognize() -> {
                                if (recordFile != null && recordFile!!.exists()) {
                                    recordFile?.delete()
                                }
                                view.showToastText("")
                            }
                            // The idle state keeps the duration but clears any transcript.
                            SpeechTranscriber.getStateIdle() -> {
                                recognizedText = ""
                                recordSeconds = audioSeconds
                                if (FeatureSwitch.isDisabled()) {
                                    val time = "$recordSeconds\""
                                    detailView.showRecordPrepare(time)
                                } else {
                                    val time = "$recordSeconds\""
                                    detailView.showRecognizedText(recognizedText, time)
                                }
                            }
                        }
                        // Runs for every state this callback receives, including states not
                        // matched above.
                        detailView.resetAudioPlayState()
                    }

            )
        } else {
            // recordFile may still be null here, because prepareRecordFile has not run yet.
            // startAudioRecorder hands the recorder the real file before each start.
            audioRecorder = SegmentRecorder(recordFile) { seconds: Int ->
                if (seconds < 2) {
                    getView()?.showToastText("\u5f55\u97f3\u65f6\u95f4\u8fc7\u77ed")
                    recordSeconds = 0
                    if (recordFile != null && recordFile!!.exists()) {
                        recordFile?.delete()
                    }
                } else {
                    recognizedText = ""
                    recordSeconds = if (seconds >= 60) 60 else seconds
                    if (FeatureSwitch.isDisabled()) {
                        val time = "$recordSeconds\""
                        detailView.showRecordPrepare(time)
                    } else {
                        val time = "$recordSeconds\""
                        detailView.showRecognizedText(recognizedText, time)
                    }
                }
            }
        }
    }

    fun uploadVoice() {
        // Uploads the local clip. The key returned for it becomes the audio reference in the reply
        // body.
        QiniuUploader.uploadFile(recordFile?.absolutePath, 7)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    // An upload failure ends the loading started by onSendVoiceClick and shows a
                    // toast. No reply is sent.
                    override fun onError(e: Throwable) {
                        getView()?.dismissLoading()
                        getView()?.showToastText("\u8bed\u97f3\u4e0a\u4f20\u5931\u8d25")
                    }

                    override fun onNext(audioKey: String) {
                        val requestBodyBuilder = RequestParams.create()
                        val audio = JSONObject()
                        audio.put("key", audioKey)
                        // The transcript and duration come from the last recording callbacks, so
                        // this must run after the recording has stopped.
                        audio.put("content", recognizedText)
                        audio.put("length", recordSeconds)
                        requestBodyBuilder.put("audio", audio)
                        if (replyMode == 2) {
                            requestBodyBuilder.put("commentId", replyToCommentId)
                        }
                        sendReply(requestBodyBuilder)
                    }

                    override fun onComplete() {}
                })
    }

    fun resetRecording() {
        if (recordFile != null && recordFile!!.exists()) {
            // Deletes the file but keeps the reference, so hasRecordFile returns false until
            // prepareRecordFile creates a new one.
            recordFile!!.delete()
        }
        recognizedText = ""
        recordSeconds = 0
    }

    fun isMomentOwner(): Boolean {
        return moment?.isOwner == true
    }

    fun resetToReply() {
        replyMode = 1
        detailView.setCommentHint()
        detailView.hideKeyboard()
        detailView.showKeyboardIfTextStyle()
    }

    fun hasRecordFile(): Boolean {
        return recordFile != null && recordFile!!.exists()
    }

    fun playRecording(ivMomentAudioAmin: ImageView, tvMomentAudioDuration: TextView) {
        if (recordFile != null && recordFile!!.absolutePath != null) {
            // recordSeconds serves as the displayed duration during playback.
            playAudioFile(recordFile!!.absolutePath, recordSeconds, null, ivMomentAudioAmin, tvMomentAudioDuration)
        }
    }

    fun startIflytekRecognition() {
        recordSeconds = 0
        val recorder = speechRecorder
        if (recorder != null) {
            // Starting from this path cancels any recognition in progress and zeroes the duration.
            // With no transcriber built, only the play state is reset.
            recorder.cancelRecognition()
        } else {
            detailView.resetAudioPlayState()
        }
    }

    fun stopIflytekRecognition() {
        val recorder = speechRecorder
        if (recorder != null) {
            recorder.stopRecognition()
        } else {
            detailView.resetAudioPlayState()
        }
    }

    fun startRecordingToFile() {
        // The output path has to be set before startRecognition, so the audio is written to the
        // file that prepareRecordFile just created.
        speechRecorder?.setRecordPath(recordFile?.absolutePath ?: "")
        speechRecorder?.startRecognition()
    }

    fun stopAudioRecorder() {
        // Ends the segment recording. The recorder's callback in initRecognizer then supplies the
        // seconds used for the length checks.
        audioRecorder?.onTimerElapsed()
    }

    fun startAudioRecorder() {
        // Requires prepareRecordFile to have run first. A null recordFile throws here.
        audioRecorder?.setRecordFile(recordFile!!)
        audioRecorder?.start()
        detailView.hideKeyboard()
    }

    fun cancelRecording() {
        // Ends the recorder, then discards the clip by zeroing its duration and deleting the file.
        audioRecorder?.onTimerElapsed()
        recordSeconds = 0
        if (recordFile != null && recordFile!!.exists()) {
            recordFile!!.delete()
        }
    }

    fun onSendVoiceClick() {
        // A deleted or never-created file stops the send with a toast before any upload or loading
        // indicator.
        if (recordFile == null || !recordFile!!.exists()) {
            view.showToastText("")
            return
        }
        view.showLoading(false)
        uploadVoice()
    }

    fun requestPermissions(code: Int) {
        val ref = getView()
        if (ref != null) {
            // Each permission's code is reused as its request code. Codes other than 2307 and 2305
            // request nothing.
            if (code == 2307) {
                ActivityCompat.requestPermissions(ref, arrayOf("android.permission.RECORD_AUDIO"), 2307)
            } else if (code == 2305) {
                ActivityCompat.requestPermissions(ref, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 2305)
            }
        }
    }

    fun trackDissInteraction(comment: Comment, op: String, reasonId: Int, report: Boolean) {
        val properties = JSONObject()
        properties.put("feed_uid",( moment?.user?.userId ?: 0))
        properties.put("feed_id", momentId)
        properties.put("comment_uid", comment.user?.userId ?: 0)
        properties.put("comment_id", comment.commentId ?: "")
        properties.put("operation", op)
        properties.put("operation_page", trackSource)
        properties.put("diss_reasonid", reasonId)
        // The report flag is tracked as 1 or 0. likeComment reuses this event with reason 0 and
        // report set to false.
        properties.put("report", if (report) 1 else 0)
        SensorsDataAPI.sharedInstance(AppState.application).track("feedInteraction", properties)
    }

    fun getGender() = gender

    fun isSameReplyComment(commentId: String):Boolean{
        // Returns false whenever no focus comment was passed in, because commentId is never null.
        return commentId == focusCommentId
    }

    fun isShowParent() = showParent

    fun setGender(gender: Int) {
        this.gender = gender
    }

    fun updateStatus(status: Int) {
        // Passes status straight through as the scroll argument. loadComments uses 0 for the first
        // page.
        detailView.scrollToBottom(status)
    }

    fun likeComment(commentId: String, data: Comment) {
        ApiClient.apiService.likeComment(momentId, commentId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    // Only the analytics event happens here on success. Any change in how the like
                    // is shown is handled elsewhere.
                    override fun onNext(t: MomentsActionModel) {
                        trackDissInteraction(data, "like_comment", 0, false)
                    }

                })
    }

    fun unlikeComment(commentId: String?) {
        // A null id returns before any request is made.
        ApiClient.apiService.unlikeComment(momentId, commentId ?: return)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MomentsActionModel>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(t: MomentsActionModel) {
                    }

                })
    }

    fun bindVoiceComment(contentText: TextView, voiceView: LinearLayout, voiceTextView: TextView, gender: Int,
                         data: AudioInfo?) {
        if (data != null) {
            voiceView.visibility = View.VISIBLE

            // Only Gender.MALE gets the male bar background. Every other value, including the
            // default 0, gets the female one.
            if (gender == Gender.MALE.code) {
                voiceView.setBackgroundResource(R.drawable.shape_audio_bar_male)
            } else {
                voiceView.setBackgroundResource(R.drawable.shape_audio_bar_female)
            }
            // An empty or null transcript hides the text view. Otherwise the full transcript shows
            // with no line limit.
            if (data.content.isNullOrEmpty()) {
                contentText.visibility = View.GONE
            } else {
                contentText.visibility = View.VISIBLE
                contentText.maxLines = Integer.MAX_VALUE
                contentText.text = data.content
            }
            // Shows the raw length number with no unit.
            voiceTextView.text = "${data.length}"

        } else {
            voiceView.visibility = View.GONE
            contentText.visibility = View.GONE
        }
    }

    fun bindCommentText(isShowParent: Boolean, isTopOrHot: Boolean, textView: RichTextView, content: String?,
                        commentType: Int, data: User?, position: Int) {
        // Type 2 marks a comment nested under another comment. With a user present, it shows the
        // parent-comment form when isShowParent is true, and the comment-with-user form otherwise.
        // Without a user, it shows plain rich text.
        if (commentType == 2) {
            textView.visibility = View.VISIBLE
            // 楼中楼
            if (data != null) {
                if (isShowParent) {
                    textView.setParentCommentText(content ?: "", data, isTopOrHot, position)
                } else {
                    if (content.isNullOrEmpty()) {
                        // 啥都没有
                        textView.visibility = View.GONE
                    } else {
                        // 有文字
                        textView.setCommentText(content, data)
                    }
                }
            } else {
                if (content.isNullOrEmpty()) {
                    // 啥都没有
                    textView.visibility = View.GONE
                } else {
                    // 有文字
                    textView.setRichText(content)
                }
            }
        } else {
            if (content.isNullOrEmpty()) {
                // 啥都没有
                textView.visibility = View.GONE
            } else {
                // 有文字
                textView.visibility = View.VISIBLE
                textView.setRichText(content)
            }
        }
        // Runs for every branch, including the ones that hid the view, with the same content.
        setTextSafe(textView, content)
    }
}
