/*
 * Records speech through the cloud SpeechRecognizer and turns its result JSON into text, while
 * MP3-encoding the microphone PCM into the file given to setRecordPath. startRecognition sets up
 * the encoder and recognizer, starts listening and arms a 60-second auto-stop. Volume callbacks
 * carry the raw audio into PcmMp3Encoder, and each result segment is stored under its sn. When a
 * result is marked last, the encoder is finished and onResultCallback gets the joined text, the
 * current state and the elapsed seconds. Failures in init, start, file setup and recognition all
 * go to onErrorCallback with a code from the companion.
 */
package app.recorder

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 录音转文字
 */
class SpeechTranscriber(private val context: Context,
          private val onBeginCallback: () -> Unit,
          private val onResultCallback: (String, Int, Int) -> Unit,
          private val onErrorCallback: (Int, String, Int) -> Unit) {

    private val initListener: InitListener = InitListener { code ->
        if (code != 0) {
            onErrorCallback(ERROR_START, "init error , error code is $code", 0)
        }
    }

    /**
     * Declared after initListener because property initializers run in declaration order; in the
     * other order, the listener passed here would still be null.
     */
    private val recognizer = SpeechRecognizer.createRecognizer(context, initListener)

    /**
     * Keeps insertion order, so the joined text follows the order in which segments first arrived;
     * a repeated sn replaces its text in place.
     */
    private val resultMap = LinkedHashMap<String, String>()
    private var timeoutDisposable: Disposable? = null
    private val encoder = PcmMp3Encoder()
    /**
     * Sent with the final result: IDLE after start, STOPPED after stopRecognition, FINISHED when
     * the last result arrives in under one second.
     */
    private var state: Int = STATE_IDLE
    private var recordFile: File? = null
    private var recordTime: Int = 0   // 录音时长（秒）
    private var startTime: Long = 0   // 开始录音的时间（毫秒）

    private val recognizerListener = object : RecognizerListener {
        override fun onBeginOfSpeech() {  //开始说话
            // 预处理
            resultMap.clear()
            onBeginCallback()
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
        }

        override fun onEndOfSpeech() { //结束说话
        }

        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
            if (data != null) {
                // Each callback queues this chunk and encodes one queued chunk into the MP3.
                encoder.encodePcm(data)   // 编码录音数据
            }
        }

        override fun onError(error: SpeechError?) {
            // Whole seconds, truncated: 2999 ms gives 2.
            recordTime = ((System.currentTimeMillis() - startTime) / 1000).toInt()  // 计算时间
            val errorMessage = error?.getPlainDescription(true) ?: "转化失败"
            onErrorCallback(ERROR_RECOGNIZE, errorMessage, recordTime)
        }

        override fun onResult(result: RecognizerResult?, isLast: Boolean) {
            // 获取所有结果
            try {
                if (result != null && result.resultString != null) {
                    val words = parseWords(result.resultString)
                    // optString gives an empty string when sn is absent, so such segments share
                    // one key and overwrite each other.
                    val sn = JSONObject(result.resultString).optString("sn")
                    resultMap[sn] = words
                    val sb = StringBuilder()
                    for (key in resultMap.keys) {
                        sb.append(resultMap[key])
                    }
                    // Only the last segment triggers the callback; earlier ones just update
                    // resultMap.
                    if (isLast) { // 是最后一段
                        encoder.finish()
                        recordTime = ((System.currentTimeMillis() - startTime) / 1000).toInt()
                        // A session under one second, such as stopping after 800 ms (0 s), is
                        // reported as FINISHED; otherwise the state set by start or stop is passed
                        // on.
                        if (recordTime < 1) {
                            state = STATE_FINISHED
                        }
                        onResultCallback(sb.toString(), state, recordTime)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    init {
        // Temporary PCM file that the recognizer saves audio to through asr_audio_path; if
        // creating it fails, the error reaches onErrorCallback while the object is still being
        // constructed.
        val recordFile = File(context.externalCacheDir, "translate_temp.pcm")
        try {
            if (!recordFile.exists()) {
                recordFile.createNewFile()
            }
            this.recordFile = recordFile   // 保存文件地址
        } catch (e: IOException) {
            onErrorCallback(ERROR_FILE, "file not exist", 0)
        }
    }
    fun setRecordPath(recordPath: String) { // 把要压缩的mp3放到这个文件中
        // Opens the output stream at once, so the path must be writable now; call this before
        // startRecognition so that encoded chunks are written rather than queued.
        encoder.setRecordFile(File(recordPath))
    }

    private fun cancelTimeout() {
        timeoutDisposable?.run {
            if (!isDisposed) {
                dispose()
            }
        }
        timeoutDisposable = null
    }

    private fun configRecognizer() {
        // 设置参数
        recognizer.setParameter("params", null)
        // 设置识别引擎
        recognizer.setParameter("engine_type", "cloud")
        // 设置返回结果格式
        recognizer.setParameter("result_type", "json")
        // 设置语言
        recognizer.setParameter("language", "zh_cn")
        // 设置语言区域
        recognizer.setParameter("accent", "mandarin")
        // 设置静音超时
        recognizer.setParameter("vad_bos", "9999")
        // 结束录音后多久没声音就会停止
        recognizer.setParameter("vad_eos", "9999")
        // 设置是否返回标点符号
        recognizer.setParameter("asr_ptt", "1")
        // 设置音频保存格式
        recognizer.setParameter("audio_format", "pcm")
        // Falls back to an empty path when the temporary file could not be created.
        recognizer.setParameter("asr_audio_path", recordFile?.absolutePath ?: "")
    }

    fun startRecognition() {
        state = STATE_IDLE
        try {
            encoder.initEncoder()
            configRecognizer()
            val ret = recognizer.startListening(recognizerListener)

            // A nonzero code is reported, but the start time and the timeout are still set
            // afterwards.
            if (ret != 0) {
                onErrorCallback(ERROR_START, "error_code is $ret", 0)
            }
            // 开始录音时间
            startTime = System.currentTimeMillis()
            startTimeout()
        } catch (e: Exception) {
            print(e.message)
        }

    }

    /**
     * Only stops listening; the text still comes through onResult, which also finishes the
     * encoder.
     */
    fun stopRecognition() {
        if(recognizer.isListening){
            recognizer.stopListening()
        }

        state = STATE_STOPPED //结束了
    }

    /**
     * Replaces any pending timer. After 60 s it stops on the main thread and sets recordTime to
     * 60, though onResult recomputes recordTime from startTime when the last segment arrives.
     */
    private fun startTimeout() {
        cancelTimeout()
        // 60秒后自动停止
        timeoutDisposable = Observable.timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理
                .subscribe({
                    stopRecognition()   // 60s后停止
                    recordTime = 60
                }, ErrorHandler())
    }

    /**
     * Reports RESULT_CANCEL in the state slot of onResultCallback, with empty text and zero
     * seconds.
     */
    fun cancelRecognition() {
        recognizer.cancel()
        onResultCallback("", RESULT_CANCEL, 0)
    }

    /**
     * Expects ws to be an array of words, each with a cw list of candidates, and keeps the w of
     * candidate 0: {"ws":[{"cw":[{"w":"你好"}]},{"cw":[{"w":"。"}]}]} gives "你好。". On a parse error
     * it returns whatever was appended before the failure.
     */
    private fun parseWords(result: String): String {
        val sb = StringBuilder()

        if (result != "") {
            try {
                val resultJson = JSONTokener(result)
                val resultJsonObject = JSONObject(resultJson)
                val nameArray = resultJsonObject.getJSONArray("ws")
                val wordArrays = (0 until nameArray.length()).map { nameArray.getJSONObject(it).getJSONArray("cw") }
                // 每个分词取第一个候选词
                val wordJsons = wordArrays.map { it.getJSONObject(0) }
                for (wordJSON in wordJsons) {
                    sb.append(wordJSON.getString("w"))  // 拼接每个词
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return sb.toString()
    }

    /**
     * Ignores any error from the timeout timer.
     */
    internal class ErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {

        }
    }

    /**
     * States 2 to 4 and RESULT_CANCEL travel in the second argument of onResultCallback, while
     * error codes 1 to 3 go to onErrorCallback, so RESULT_CANCEL and ERROR_START sharing the value
     * 1 never meet. The getters return the same constants.
     */
    companion object {
        const val STATE_IDLE = 3 //闲置
        const val STATE_STOPPED = 2 //录音终止
        const val STATE_FINISHED = 4 //完成
        const val RESULT_CANCEL = 1
        const val ERROR_START = 1 //错误开始
        const val ERROR_FILE = 2  //错误文件
        const val ERROR_RECOGNIZE = 3 //错误识别

        fun getErrorFile(): Int {
            return ERROR_FILE
        }

        fun getErrorStart(): Int {
            return ERROR_START
        }

        fun getErrorRecognize(): Int {
            return ERROR_RECOGNIZE
        }

        fun getResultCancel(): Int {
            return RESULT_CANCEL
        }

        fun getStateIdle(): Int {
            return STATE_IDLE
        }

        fun getStateFinished(): Int {
            return STATE_FINISHED
        }

        fun getStateStopped(): Int {
            return STATE_STOPPED
        }
    }
}
