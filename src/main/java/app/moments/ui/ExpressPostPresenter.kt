/*
 * Runs the post-composition screen for a moment. It gathers text, up to nine pictures, an optional
 * voice clip with optional transcription, a topic, an anonymity flag and a location, then uploads
 * and publishes them. setMomentContent starts the publish chain: pictures go through uploadImages,
 * then an existing record file goes through uploadVoice, and publishMoment runs last; each stage
 * adds fields to the shared requestParams before handing on. Recording follows one of two paths
 * chosen by recognitionType, a SpeechTranscriber or a plain SegmentRecorder, and initRecorder must
 * run first to build the one used. Playback callbacks from the shared AudioPlayer drive a
 * one-second Handler countdown, and permission and location results set hasLocation, which decides
 * whether a location is sent.
 */
package app.moments.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import app.base.BasePresenter
import app.callmap.AudioPlayer
import app.core.AppState
import app.device.monitor.LocationHelper
import app.event.EventBus
import app.event.JsonRxTransformers
import app.log.Logger
import app.model.types.SpeechProvider
import app.model.types.SpeechProviderUtil
import app.res.MomentsSettings
import app.res.StringIds
import app.moments.comment.PhotoAdapter
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.recorder.SegmentRecorder
import app.recorder.SpeechTranscriber
import app.util.FileManager
import app.util.HashUtil
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.util.QiniuUploader
import com.baidu.location.BDLocation
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.PostPreviewActivity
import me.zennerel.core.event.moments.CreateMomentEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.UploadIndexKeyModel
import me.zennerel.core.model.moments.Moment
import me.zennerel.moments.activity.MomentsEditTopicActivity
import me.zennerel.moments.activity.MomentsPostActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself in init as the prepared, error and completion listener of the shared
 * AudioPlayer, so the playback countdown is driven from the overrides below.
 */
class ExpressPostPresenter(activity: MomentsPostActivity) : BasePresenter<MomentsPostActivity>(activity),
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Built only by initRecorder when recognitionType is neither ALL nor IFLYTEK; otherwise it
     * stays null and the safe calls on it do nothing.
     */
    var fileRecorder: SegmentRecorder? = null
    /**
     * Built only by initRecorder when recognitionType is ALL or IFLYTEK; the recording methods
     * fall back to view updates when it is null.
     */
    var audioRecognizer: SpeechTranscriber? = null
    /**
     * Replaced with a fresh file by each startRecordingFile. The publish chain and trackPost test
     * whether the file exists, not whether this field is null, so deleting the file is how a clip
     * is discarded.
     */
    var recordFile: File? = null
    var gender: Int = 0
    /**
     * Set to voiceDuration in onPrepared and decremented by handler once per second; a value below
     * zero ends the ticking.
     */
    var countdown: Int = 0  // 播放倒计时
    /**
     * Clip length in seconds, sent as the audio "length" and shown with a trailing quote mark,
     * e.g. 12 shows as 12".
     */
    var voiceDuration: Int = 0  // 录音时长
    /**
     * One builder shared by every publish stage. setMomentContent resets it so keys from an
     * earlier attempt do not carry over, and each later stage only adds keys.
     */
    val requestParams = RequestParams.create()
    var locationDisposable: Disposable? = null
    var timerDisposable: Disposable? = null
    var userId: Int = 0
    /**
     * -1 means no topic id. publishMoment then omits topicId, and trackPost treats only values
     * above zero as an official topic.
     */
    var topicId = -1
    var topicContent: String = ""
    var province: String? = null
    var city: String? = null
    var anonymous = false
    /**
     * Starts from the saved geo setting in init. When false, publishMoment sends no location; a
     * successful post writes the value back to settings.
     */
    var hasLocation = true
    /**
     * Photo count taken when publishing starts, read by trackPost for analytics.
     */
    var pictureCount = 0
    var source: String = ""
    var recognitionText: String = ""
    /**
     * Compared against SpeechProvider codes to choose the recording engine; init overwrites this
     * default from preferences.
     */
    var recognitionType : Int = SpeechProvider.IFLYTEK.code
    var audioPlayer = AudioPlayer.instance
    private val defaultTopic = MomentsSettings.defaultTopic
    /**
     * Cleared after the first location permission result. After that, a denial opens the
     * permission dialog instead of only switching location off.
     */
    private var permissionFirstAsk = true

    /**
     * Grid adapter over photoPaths; its three callbacks open the preview, open the album and
     * refresh the publish button.
     */
    val imagePicker: PhotoAdapter
    /**
     * Maps a local path to its upload key. It is never cleared, so a retried publish re-uploads
     * only the photos that have no key yet.
     */
    private val uploadedKeys = HashMap<String, String>()
    /**
     * Backing list shared with imagePicker. It may hold imagePicker.addLabel, which
     * setMomentContent removes before uploading.
     */
    private val photoPaths = ArrayList<String>() // 存放文件路径

    /**
     * Countdown ticker: each message 1 re-posts itself after 1000 ms, and removeMessages(1) stops
     * the chain.
     */
    @SuppressLint("HandlerLeak")
    lateinit var handler: Handler

    /* 打开编辑话题页面 */
    fun openTopicEditor() {
        // Request code 1 sends the result to the topic branch of onActivityResultHandled.
        val it = Intent(view, MomentsEditTopicActivity::class.java).apply {
            putExtra("from", 1)
            putExtra("topic_id", topicId)
            putExtra("topic_content", topicContent)
        }
        view?.startActivityForResult(it, 1)
    }

    /* 打开相册 */
    fun openAlbum() {
        val photos = imagePicker.getPhotoUrls()
        val i = Intent(view, AlbumCompatActivity::class.java).apply {
            putExtra("choose", 1)
            // Limits the album to the remaining slots out of nine, e.g. 4 chosen photos allow 5
            // more; request code 2 routes the result back.
            putExtra("max_select", 9 - photos.count())
            putExtra("from", "express_feed")
        }
        view?.startActivityForResult(i, 2)
    }

    /* 请求定位 */
    fun requestLocation() {
        // Queries the location service only when neither province nor city is cached; otherwise
        // the else branch reuses the cached values.
        if (province.isNullOrEmpty() && city.isNullOrEmpty()) {
            if (!PermissionUtils.hasAllPermissions(view, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Request code 2308 returns through onRequestPermissionsResult, which calls
                // requestLocation again once permission is granted.
                ActivityCompat.requestPermissions(view!!, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2308)
            } else {
                LocationHelper.observeLocation()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<BDLocation> {

                            // Keeps the subscription so cancelLocation can stop the lookup, and
                            // adds it to disposables, which onResume clears.
                            override fun onSubscribe(b: Disposable) {
                                locationDisposable = b
                                disposables.add(locationDisposable!!)
                                hasLocation = true
                                view?.showLocating()
                            }

                            override fun onNext(bdLocation: BDLocation) {
                                province = bdLocation.province
                                city = bdLocation.city
                                // A fix with neither province nor city counts as no location, so
                                // hasLocation is switched off rather than showing an empty place.
                                if (province.isNullOrEmpty() && city.isNullOrEmpty()) {
                                    hasLocation = false
                                    view?.showLocation("")
                                } else {
                                    view?.showLocation(getLocationText())
                                }
                            }

                            // Any location failure switches hasLocation off, so publishMoment then
                            // omits the location.
                            override fun onError(e: Throwable) {
                                hasLocation = false
                                view?.showLocation("")
                            }

                            override fun onComplete() {

                            }

                        })
            }
        } else {
            // Cached province or city: shows it at once without a new lookup.
            hasLocation = true
            view?.showLocating()
            view?.showLocation(getLocationText())
        }
    }

    /* 获取定位字符串 */
    fun getLocationText(): String = if (city.isNullOrEmpty())
        (if (province.isNullOrEmpty()) "" else province!!)
    else
        city!!

    /* 取消定位 */
    fun cancelLocation() {
        // Stopping the subscription means a late result cannot refill the location after the user
        // removed it.
        locationDisposable?.dispose()
        locationDisposable = null
        hasLocation = false
        view?.showLocationPrompt()
    }

    /* 选择/取消匿名 */
    fun toggleAnonymous() {
        if (anonymous) {
            anonymous = false
            view?.showAnonymousOff()
        } else {
            anonymous = true
            view?.showAnonymousOn()
        }
    }

    /* [录音] 取消录音 */
    fun onVoiceStart() {
        // With an IFLYTEK-capable type, this cancels recognition through startVoicePlayback;
        // otherwise it deletes the recorded file.
        if (SpeechProviderUtil.supportsIflytek(recognitionType)) {  // 使用语音识别
            startVoicePlayback()
        } else {
            deleteRecordFile()
        }
    }

    /* [录音] 停止录音 */
    fun onVoiceStop() {
        // Stops whichever engine initRecorder built, matching the branch chosen in onVoiceStart.
        if (SpeechProviderUtil.supportsIflytek(recognitionType)) {
            stopRecognizer()
        } else {
            stopFileRecorder()
        }
    }

    /* [录音] 播放/暂停录音 */
    fun togglePlayback() {
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()
            view?.stopVoicePlayAnim()
        } else {
            // Plays the current record file; the countdown starts only in onPrepared, once the
            // player is ready.
            audioPlayer.playPath(recordFile?.absolutePath, false)
            view?.startVoicePlayAnim()
        }
    }

    /* 发表表情飘 */
    fun publishMoment() {
        // Final stage of the chain: images and audio are already in requestParams. The topic
        // object always carries content but carries topicId only when one is set.
        val topicJson = JSONObject()
        if (topicId != -1) {
            topicJson.put("topicId", topicId)
        }
        topicJson.put("content", topicContent)
        requestParams.put("topic", topicJson)
        // Location is sent only while hasLocation is on, as getLocationText, which prefers city
        // over province.
        if (this.hasLocation) {
            requestParams.put("location", getLocationText())
        }
        requestParams.put("anonymous", anonymous)

        // Responses are delivered on the main thread through JsonRxTransformers.ioToMain, so the
        // view can be updated directly.
        ApiClient.apiService.createMoment(requestParams.toRequestBody())
                .compose(JsonRxTransformers.ioToMain<Moment>())
                .subscribe(object : ToastErrorObserver<Moment>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // On success, saves the location choice as the new default, posts
                    // CreateMomentEvent so other screens can add the moment, records analytics and
                    // closes the screen.
                    override fun onNext(moment: Moment) {
                        view?.dismissLoading()
                        MomentsSettings.isGeoEnabled = hasLocation
                        EventBus.getDefault().post(CreateMomentEvent(moment))
                        trackPost(moment.momentId, moment.content, "express")
                        view?.showToastText("")
                        view?.finish()
                    }

                    // Server errors only hide the loading state and log a failed attempt;
                    // requestParams keeps its keys until the next setMomentContent resets it.
                    override fun onPwError(pwError: PwError) {
                        view?.dismissLoading()
                        trackPost("", view?.content ?: "", "fail")
                    }

                })
    }


    /* 发表表情飘 [上传语音] */
    fun uploadVoice() {
        // Uploads the record file; the returned key becomes the "audio" object, with the
        // transcription text and the length in seconds.
        QiniuUploader.uploadFile(recordFile?.absolutePath, 7).compose(JsonRxTransformers.ioToMain<String>()).subscribe(object : Observer<String> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            // An upload failure stops the chain here, so publishMoment is never called for this
            // attempt.
            override fun onError(e: Throwable) {
                view?.dismissLoading()
                view?.showToastText("")
                trackPost("", view?.content ?: "", "fail")
            }

            override fun onNext(audioKey: String) {
                val `object` = JSONObject()
                `object`.put("key", audioKey)
                `object`.put("content", recognitionText)
                `object`.put("length", voiceDuration)
                requestParams.put("audio", `object`)
                // Publishing starts only after the audio key is in requestParams.
                publishMoment()
            }

            override fun onComplete() {

            }
        })

    }

    /**
     * Runs at construction; view must already be non-null because the adapter and preferences read
     * depend on it.
     */
    init {
        loadSelfUser { user ->
            userId = user.userId
            gender = user.gender
        }
        hasLocation = MomentsSettings.isGeoEnabled
        // Replaces the IFLYTEK default with the stored provider code, which later picks the
        // recording engine in initRecorder.
        recognitionType = PrefsUtils.getInt2(view, "", SpeechProvider.IFLYTEK.code)
        imagePicker = PhotoAdapter(view!!, photoPaths, { pos -> openPreview(pos) }, { openAlbum() }, { refreshPhotos() })
        audioPlayer.setOnPreparedListener(this)
        audioPlayer.setOnCompletionListener(this)
        audioPlayer.setOnErrorListener(this)
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // A negative countdown ends the self-posting loop without rescheduling.
                if (countdown < 0) {
                    return
                }
                // Shows the value and then decrements it, so a 3-second clip shows 3, 2, 1, 0 and
                // the next message, seeing -1, stops.
                view?.showVoiceDuration(countdown.toString() + "" + "\"")
                countdown--
                sendEmptyMessageDelayed(1, 1000L)
            }
        }
    }

    /* 上传 [照片 && 音频] */
    fun setMomentContent(momentContent: String) {
        // Rejects a post that has no text, no existing voice file and no photos.
        if (!isContentValid(momentContent)) {
            view?.showToastText("")
            return
        }
        if (!TextUtils.isEmpty(momentContent)) {
            // With text present but no voice file and no photos, the post is also refused when the
            // trimmed text is empty after the pattern replacement.
            if (recordFile?.exists() != true && imagePicker.photoCount <= 0 && TextUtils.isEmpty(Pattern.compile("").matcher(momentContent.trim()).replaceAll(""))) {
                view?.showToastText("\u60c5\u7eea\u5185\u5bb9\u4e0d\u53ef\u4e3a\u7a7a")
                return
            }
        }

        view?.showLoading(false)
        // Clears keys from any earlier failed attempt before the stages add fresh ones.
        requestParams.reset()
        requestParams.put("content", momentContent)

        pictureCount = imagePicker.photoCount
        if (pictureCount > 0) {
            // Removes the add-tile entry so it is not treated as a photo to upload.
            if (photoPaths.contains(imagePicker.addLabel)) {
                photoPaths.remove(imagePicker.addLabel)
            }
            uploadImages(photoPaths)
        } else if (recordFile?.exists() ?: false) {
            uploadVoice()
        } else {
            publishMoment()
        }
    }

    /* 上传 [ 图片] */
    fun uploadImages(paths: ArrayList<String>) {
        // 过滤已上传的图片
        val tPaths = ArrayList<String>()
        // Skips paths already uploaded in an earlier attempt, using the keys kept in uploadedKeys.
        paths
                .filter { uploadedKeys.get(it) == null }
                .mapTo(tPaths) { it }

        // 已全部上传
        if (tPaths.isEmpty()) {
            // Every photo already has a key, so it builds the images array in grid order and moves
            // on without uploading.
            requestParams.put("images", JSONArray(paths.map { uploadedKeys[it] }))
            if (recordFile?.exists() ?: false) {
                uploadVoice()
            } else {
                publishMoment()
            }
            return
        }

        // Each emission pairs one local path with its key; the chain continues only in onComplete.
        QiniuUploader.uploadFiles(tPaths, 6)
                .compose(JsonRxTransformers.ioToMain<UploadIndexKeyModel>())
                .subscribe(object : ToastErrorObserver<UploadIndexKeyModel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(model: UploadIndexKeyModel) {
                        // Records keys as they arrive, so a later retry can skip these files even
                        // if this attempt fails.
                        uploadedKeys.put(model.filePath, model.key)
                    }

                    // Rebuilds the keys in the original photo order, e.g. paths [a, b] give
                    // [key(a), key(b)]. If any path has no key, it returns without publishing.
                    override fun onComplete() {
                        val array = ArrayList<String>()
                        paths.forEach {
                            val key = uploadedKeys[it]
                            if (key != null) {
                                array.add(key)
                            } else {
                                // 未上传完成之前, 就已经失败了, 已在onPwError中处理, 这里直接返回
                                return
                            }
                        }
                        requestParams.put("images", JSONArray(array))
                        if (recordFile?.exists() ?: false) {
                            uploadVoice()
                        } else {
                            publishMoment()
                        }
                    }

                    override fun getDefaultMessage(): String = ""

                    // A failed upload ends the attempt; keys already stored stay in uploadedKeys
                    // for a retry.
                    override fun onPwError(pwError: PwError) {
                        view?.dismissLoading()
                        trackPost("", view?.content ?: "", "fail")
                    }
                })
    }

    /* 读取Intent参数 */
    fun readIntentExtras(intent: Intent) {
        // -1 is the no-topic value used across the class.
        topicId = intent.getIntExtra("topic_id", -1)
        topicContent = intent.getStringExtra("topic_content") ?: ""
        if (anonymous) {
            view?.showAnonymousOn()
        } else {
            view?.showAnonymousOff()
        }
        // An empty topic falls back to the configured default, which trackPost later reports as
        // "default".
        if (topicContent.isEmpty()) {
            topicContent = defaultTopic
        }
        view?.showTopic(topicContent)
    }

    /* 是否允许发表 */
    fun isContentValid(momentContent: String): Boolean {
        // Returns false only when all three are missing: text, an existing voice file and photos.
        if (TextUtils.isEmpty(momentContent)) {  // 无文本
            if (recordFile?.exists() != true && imagePicker.photoCount <= 0) {  // 无音频无图片
                return false
            }
        }
        return true
    }

    /* 刷新图片九宫格 */
    private fun refreshPhotos() {
        view?.updatePublishButton()
    }

    /* 打开图片预览界面 */
    fun openPreview(currentPosition: Int) {
        // Request code 3 returns the possibly reduced photo list to onActivityResultHandled.
        val i = Intent(view, PostPreviewActivity::class.java).apply {
            putExtra("selected_images", imagePicker.getPhotoUrls())
            putExtra("position", currentPosition)
        }
        view?.startActivityForResult(i, 3)
    }

    /**
     * Must run once before any recording: it reads the launch intent, attaches the photo grid, and
     * builds either the transcriber or the file recorder. It also starts location if enabled.
     */
    fun initRecorder() {
        val intent = view?.intent
        // Without a launch intent the screen cannot be set up, so it closes.
        if (intent == null) {
            view?.finish()
            return
        }

        source = intent.getStringExtra("from") ?: ""
        view?.setUpPhoto(imagePicker)

        readIntentExtras(intent)
        // ALL or IFLYTEK use the SpeechTranscriber; any other code uses the SegmentRecorder.
        // recordFile is usually still null here; startFileRecorder passes the real file before
        // each start.
        if ((recognitionType != SpeechProvider.ALL.code) && (recognitionType != SpeechProvider.IFLYTEK.code)) {
            val onFileRecorderListener: (Int) -> Unit = {
                if (it < 2) {  // 录音时间过短
                    view?.showToastText("\u5f55\u97f3\u65f6\u95f4\u8fc7\u77ed")
                    // Clips shorter than 2 seconds are discarded by zeroing the length and
                    // deleting the file.
                    voiceDuration = 0
                    if (recordFile?.exists() ?: false) {
                        recordFile?.delete()
                    }
                } else {
                    if (it >= 60) {
                        voiceDuration = 60
                    }
                    // The file recorder has no transcription, so the text is always cleared.
                    recognitionText = ""
                    voiceDuration = it
                    view?.showVoiceMessage(recognitionText, "$voiceDuration\"")
                    view?.startRecording()
                }
            }
            fileRecorder = SegmentRecorder(recordFile, onFileRecorderListener)
        } else {
            val onRecognizerBegin = {
                view?.stopRecording()
                voiceDuration = 0
                Unit
            }
            // Finished or stopped states keep the text and length. A cancel result only deletes
            // the file.
            val onRecognizerResult = { result: String, state: Int, length: Int ->
                if (state == SpeechTranscriber.getStateFinished()
                        || state == SpeechTranscriber.getStateStopped()) {
                    recognitionText = result
                    voiceDuration = length
                    view?.showVoiceMessage(recognitionText, "$voiceDuration\"")
                    view?.startRecording()
                } else if (state == SpeechTranscriber.getResultCancel()) {
                    if (recordFile != null && recordFile!!.exists()) {
                        recordFile!!.delete()
                    }
                }
                Unit
            }
            val onRecognizerError = { error: Int, errorDescription: String, length: Int ->
                Logger.e("AudioRecognizer error: $error")
                if (error == SpeechTranscriber.getErrorStart() || error == SpeechTranscriber.getErrorFile()) {
                    if (recordFile?.exists() ?: false) {
                        recordFile?.delete()
                    }
                    view?.showToastText("")
                } else if (error == SpeechTranscriber.getErrorRecognize()) {
                    recognitionText = ""
                    voiceDuration = length
                    view?.showVoiceMessage(recognitionText, "$voiceDuration\"")
                }
                view?.startRecording()
                Unit
            }
            audioRecognizer = SpeechTranscriber(view!!, onRecognizerBegin,
                    onRecognizerResult, onRecognizerError)
        }

        // hasLocation comes from settings, so a user who turned location off is only shown the
        // prompt.
        if (hasLocation) {
            requestLocation()
        } else {
            view?.showLocationPrompt()
        }
    }

    /**
     * Only the user id is kept across recreation; other fields fall back to their defaults.
     */
    fun saveState(outState: Bundle) {
        outState.putInt("uid", userId)
    }

    fun restoreState(savedInstanceState: Bundle) {
        userId = savedInstanceState.getInt("uid")
    }

    /* 处理页面返回结果 */
    fun onActivityResultHandled(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled results are ignored for all three request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            2 -> {
                if (intent == null) return
                val photos = intent.getStringArrayListExtra("album_result")
                // An empty album result leaves the grid unchanged.
                if (photos == null || photos.size == 0) {
                    return
                }
                imagePicker.addPhotos(photos)
                view?.updatePublishButton()
            }

            3 -> {// 选择图片后，图片预览界面返回
                if (intent == null) {
                    return
                }
                val photos = intent.getStringArrayListExtra("selected_images")
                // A list the same size as the current grid is treated as no change; only a
                // different count replaces the photos.
                if (photos == null || photos.size == imagePicker.photoCount) {
                    return
                }
                imagePicker.setPhotos(photos)
                view?.updatePublishButton()
            }

            1 -> {
                if (intent == null) return
                // A missing topic_id becomes -1, so a custom topic without an id is reported as
                // user-defined.
                topicId = if (intent.hasExtra("topic_id")) {
                    intent.getIntExtra("topic_id", -1)
                } else {
                    -1
                }
                topicContent = intent.getStringExtra("topic_content")
                view?.showTopic(topicContent)
            }
        }
    }

    /* [录音] 取消语音识别 */
    fun startVoicePlayback() {
        // Resets the length and cancels recognition; with no transcriber it only resets the view.
        voiceDuration = 0
        if (audioRecognizer != null) {
            audioRecognizer?.cancelRecognition()
        } else {
            view?.startRecording()
        }

    }

    /* [录音] 停止语音识别 */
    fun stopRecognizer() {
        // Without a transcriber it only restores the view's recording control.
        if (audioRecognizer != null) {
            audioRecognizer?.stopRecognition()
        } else {
            view?.startRecording()
        }
    }

    fun cancelTimer() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

    /**
     * Debounces stopping: any earlier pending timer is cancelled, and onVoiceStop runs on the main
     * thread 500 ms after the last call.
     */
    fun startTimer() {
        cancelTimer()
        timerDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onVoiceStop() }
    }

    override fun onPrepared(mp: MediaPlayer?) {
        // Starts the countdown from the full clip length once playback is ready.
        countdown = voiceDuration
        handler.sendEmptyMessage(1)
    }

    /**
     * Stops the countdown and restores the full length; returning true marks the error as handled,
     * so MediaPlayer does not also call onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        handler.removeMessages(1)
        view?.stopVoicePlayAnim()
        view?.showVoiceDuration(voiceDuration.toString() + "" + "\"")
        return true
    }

    override fun onCompletion(mp: MediaPlayer?) {
        handler.removeMessages(1)
        view?.stopVoicePlayAnim()
        view?.showVoiceDuration(voiceDuration.toString() + "" + "\"")
    }

    /* [录音] 开启语音录制的线程 */
    fun startRecording() {
        // Points the transcriber at the new record file before starting it.
        if (audioRecognizer != null) {
            audioRecognizer?.setRecordPath(recordFile?.absolutePath ?: "")
        }
        audioRecognizer?.startRecognition()
    }

    /* [录音] 停止播放 */
    fun stopPlayback() {
        audioPlayer.stop()
        view?.stopVoicePlayAnim()
    }

    /* [录音] 开启录制文件的线程 */
    fun startRecordingFile() {
        // A new file for each recording, named by the MD5 hash of the current time in
        // milliseconds.
        recordFile = File(FileManager.getMomentAudioDir(), HashUtil.md5String(System.currentTimeMillis().toString()))
        recordFile?.createNewFile()
        if (SpeechProviderUtil.supportsIflytek(recognitionType)) {
            startRecording()
        } else {
            startFileRecorder()
        }
    }

    /* [录音] 删除录音文件 */
    fun deleteRecordFile() {
        fileRecorder?.onTimerElapsed()
        // Zeroing the length and deleting the file makes the publish chain see no clip.
        voiceDuration = 0
        if (recordFile?.exists() ?: false) {
            recordFile?.delete()
        }
    }

    /* [录音] 停止文件录制 */
    fun stopFileRecorder() {
        fileRecorder?.onTimerElapsed()
    }

    /* [录音] 开启文件录制 */
    @Throws(IOException::class)
    fun startFileRecorder() {
        // Needs startRecordingFile to have set recordFile first; the non-null assertion throws
        // otherwise.
        fileRecorder?.setRecordFile(recordFile!!)
        fileRecorder?.start()
        view?.stopRecording()
    }

    /* [录音] 重置 */
    fun resetVoice() {
        // Stops playback and the countdown before deleting the clip, then refreshes the publish
        // button.
        audioPlayer.stop()
        view?.stopVoicePlayAnim()
        handler.removeMessages(1)
        if (recordFile?.exists() ?: false) {
            recordFile?.delete()
        }
        view?.updatePublishButton()
    }

    fun onResume() {
        // Clears the subscriptions collected above, including any in-flight upload or location
        // lookup, and resets the player.
        disposables.clear()
        audioPlayer.reset()
    }

    /**
     * Only 2307 and 2305 are requested here; other keys do nothing.
     */
    fun onPermissionRequest(key: Int) {
        view?.let {
            when (key) {
                2307 -> ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
                2305 -> ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2305)
            }
        }
    }

    /**
     * A location denial turns location off and shows the prompt instead.
     */
    override fun onPermissionDenied(key: Int) {
        when (key) {
            2308 -> {
                hasLocation = false
                view?.showLocationPrompt()
            }
        }
    }

    override fun onPermissionGranted(key: Int) {
        when (key) {
            2308 -> requestLocation()
        }
    }

    /**
     * Location denial: the first answer just turns location off, while later denials show the
     * settings dialog. Audio denials always show the dialog, and storage denials go to
     * onPermissionDeniedForever; every outcome is reported.
     */
    override fun onRequestPermissionsResult(activity: Activity?, from: String?, key: Int, permission: Array<String>, grantResult: IntArray) {
        if (key == 2308) {
            if (grantResult.isNotEmpty() && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(2308)
                reportPermissionResult(from, 2308, true)
            } else if (permissionFirstAsk) {
                onPermissionDenied(2308)
                reportPermissionResult(from, 2308, false)
            } else {  // 拒绝且勾选
                showPermissionDialog(activity, 2308,
                        StringIds.permission_location_title, StringIds.permission_location_message)
                reportPermissionResult(from, 2308, false)
            }
            // Set after the first location result, whatever it was.
            permissionFirstAsk = false
        } else if (key == 2307) {
            if (grantResult.isNotEmpty() && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(2307)
                reportPermissionResult(from, 2307, true)
            } else {
                showPermissionDialog(activity, 2307,
                        StringIds.permission_record_title, StringIds.permission_record_message)
                reportPermissionResult(from, 2307, false)
            }
        } else if (key == 2305) {
            if (grantResult.isNotEmpty() && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(2305)
                reportPermissionResult(from, 2305, true)
            } else {
                onPermissionDeniedForever(activity, 2305)
                reportPermissionResult(from, 2305, false)
            }
        }
    }

    /**
     * Only the location key is handled, by switching location off.
     */
    fun onPermissionRationale(activity: Activity, key: Int) {
        if (key == 2308) {
            hasLocation = false
            view?.showLocationPrompt()
        }
    }

    /**
     * Sends one "expressFeed" analytics event with the post's state. feedId is empty on failures,
     * and operation tells success ("express") from "fail".
     */
    fun trackPost(feedId: String, momentContent: String, operation: String) {
        val `object` = JSONObject()
        `object`.put("feed_id", feedId)
        `object`.put("source", this.source)
        // The default-topic check comes first, so the default text counts as "default" even with
        // an id above zero.
        if (defaultTopic == topicContent) {
            `object`.put("topic_type", "default")
        } else if (topicId > 0) {
            `object`.put("topic_type", "official")
        } else {
            `object`.put("topic_type", "user_defined")
        }
        `object`.put("topic_text", topicContent)
        `object`.put("has_text", momentContent.isNotEmpty())
        `object`.put("feed_text", momentContent)
        `object`.put("has_picture", pictureCount > 0)
        `object`.put("picture_num", pictureCount)
        `object`.put("has_location", hasLocation)
        `object`.put("is_anonymous", anonymous)
        // Voice is reported from the file's existence, the same test the publish chain uses.
        `object`.put("has_voice", recordFile?.exists() ?: false)
        `object`.put("voice_duration", voiceDuration)
        // ALL is reported as iflytek, matching the engine choice in initRecorder.
        if (SpeechProvider.IFLYTEK.code == recognitionType || SpeechProvider.ALL.code == recognitionType) {
            `object`.put("has_recognition", true)
            `object`.put("recognition_type", "iflytek")
        } else if (SpeechProvider.BAIDU.code == recognitionType) {
            `object`.put("has_recognition", true)
            `object`.put("recognition_type", "Baidu")
        } else {
            `object`.put("has_recognition", false)
            `object`.put("recognition_type", "")
        }
        `object`.put("recognition_text", recognitionText)
        `object`.put("operation", operation)
        `object`.put("bounce_page", "feed_detail")
        SensorsDataAPI.sharedInstance(AppState.application).track("expressFeed", `object`)
    }
}
