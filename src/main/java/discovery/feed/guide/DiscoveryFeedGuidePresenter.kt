/*
 * Drives a guide dialog that rotates suggestion tips, uploads a recorded voice clip and publishes
 * it as a moment. startGuideTips should run first, because it loads the speech-recognition mode
 * into asrMode, which trackExpressFeed later reports. uploadVoice uploads the audio file and
 * passes the returned key to publishVoice. publishVoice sends the create-moment request and, on
 * success, broadcasts the moment, tracks the event and closes the dialog. Every subscription is
 * added to the shared disposables container.
 */
package discovery.feed.guide

import android.Manifest
import android.widget.Toast
import app.base.BasePresenter
import app.ui.CustomToast
import app.core.AppState
import app.event.EventBus
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.model.types.SpeechProvider
import app.util.PrefsUtils
import app.util.QiniuUploader
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.core.event.moments.CreateMomentEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.moments.Moment
import me.zennerel.discovery.fragment.DiscoveryFeedGuideDialogFragment
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.TimeUnit

class DiscoveryFeedGuidePresenter(dialogFragment: DiscoveryFeedGuideDialogFragment) : BasePresenter<DiscoveryFeedGuideDialogFragment>(dialogFragment) {
    /**
     * Set only in startGuideTips; until then it holds 0, and the tracking branch chosen depends on
     * whether any provider code equals 0.
     */
    private var asrMode = 0
    private var guideTips: ArrayList<String>? = null

    /**
     * Only request codes 2307 and 2305 are handled, each asking for one permission; any other code
     * requests nothing.
     */
    fun requestPermission(requestCode: Int) {
        if (requestCode == 2307) {
            view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), requestCode)
        } else if (requestCode == 2305) {
            view?.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        }
    }

    fun startGuideTips() {
        asrMode = PrefsUtils.getInt2(view?.context, "asr_mode", SpeechProvider.IFLYTEK.code)
        view?.initShareSwitcher()
        guideTips = view?.arguments?.getStringArrayList("guide_tips")
        // The interval emits 0, 1, 2 and so on once a second, starting one second after
        // subscribing. The modulo check lets ticks 0, 5 and 10 through, so a random tip appears at
        // about 1 s, 6 s and 11 s. Nothing changes while the fragment has no guide_tips argument.
        disposables.add(Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { aLong ->
                    val tips = guideTips
                    if (tips != null) {
                        if (aLong % 5 == 0L) {
                            view?.setShareText(tips[Random().nextInt(tips.size)])
                        }
                    }
                }))
    }

    fun uploadVoice(filePath: String?, content: String?, length: Int) {
        QiniuUploader.uploadFile(filePath, 7)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        // The view stays in the submitting state through publishVoice, and only
                        // the failure paths return it to idle.
                        view?.showSubmitting()
                    }

                    override fun onNext(audioKey: String) {
                        publishVoice(audioKey, content, length)
                    }

                    override fun onError(e: Throwable) {
                        view?.showSubmitIdle()
                        CustomToast.showText(view?.activity, "语音上传失败", Toast.LENGTH_SHORT)
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * Builds the body from an audio object (key, transcript, length), a fixed topic, and anonymous
     * set to false.
     */
    private fun publishVoice(key: String, content: String?, length: Int) {
        val voiceObj = JSONObject()
        voiceObj.put("key", key)
        voiceObj.put("content", content)
        voiceObj.put("length", length)
        val topicObj = JSONObject()
        topicObj.put("content", "Say hi")
        val params = RequestParams.create()
        params.put("audio", voiceObj)
        params.put("topic", topicObj)
        params.put("anonymous", false)
        val body = params.toRequestBody()
        ApiClient.apiService.createMoment(body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<Moment>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // Only resets the submit state; the dialog stays open.
                    override fun onPwError(error: PwError) {
                        view?.showSubmitIdle()
                    }

                    // The success steps run before dismissAllowingStateLoss, which is the last
                    // step, so the view's flag, toast context and completion listener are all used
                    // before the dismissal.
                    override fun onNext(moment: Moment) {
                        EventBus.getDefault().post(CreateMomentEvent(moment))
                        view?.submitted = true
                        trackExpressFeed(moment.momentId, content, length, "express")
                        CustomToast.showText(view?.activity, "发布成功", Toast.LENGTH_SHORT)
                        view?.onFeedCompleteListener?.onFeedComplete()
                        view?.dismissAllowingStateLoss()
                    }
                })
    }

    fun trackExpressFeed(feedId: String?, recognitionText: String?, voiceDuration: Int, operation: String?) {
        val properties = JSONObject()
        properties.put("feed_id", feedId)
        properties.put("source", "explore")
        properties.put("has_voice", true)
        properties.put("voice_duration", voiceDuration)
        // ALL and IFLYTEK both report iflytek. Any code other than these three reports no
        // recognition with an empty type.
        if (asrMode == SpeechProvider.ALL.code || asrMode == SpeechProvider.IFLYTEK.code) {
            properties.put("has_recognition", true)
            properties.put("recognition_type", "iflytek")
        } else if (asrMode == SpeechProvider.BAIDU.code) {
            properties.put("has_recognition", true)
            properties.put("recognition_type", "Baidu")
        } else {
            properties.put("has_recognition", false)
            properties.put("recognition_type", "")
        }
        properties.put("operation", operation)
        properties.put("recognition_text", recognitionText)
        SensorsDataAPI.sharedInstance(AppState.application).track("expressFeed", properties)
    }
}
