/*
 * Serves the greeting dialog. It asks for the microphone or storage permission by request code,
 * and it uploads a recorded voice file. The uploaded file's key, plus the caller's length and
 * voice tag, goes back through the listener set with setOnSendCallGreetingListener. If no listener
 * is set when the upload ends, the key is dropped.
 */
package im.presenter

import android.Manifest
import app.base.BasePresenter
import app.ui.CustomToast
import app.event.JsonRxTransformers
import app.util.QiniuUploader
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.zennerel.im.fragment.ImGreetLikeDialogFragment

class GreetLikePresenter(dialogFragment: ImGreetLikeDialogFragment) : BasePresenter<ImGreetLikeDialogFragment>(dialogFragment) {

    private var sendCallGreetingListener: ((String, String?, Int, String?) -> Unit)? = null

    //权限申请
    fun requestPermission(requestCode: Int) {
        // Only 2307, for audio recording, and 2305, for storage writing, trigger a request; any
        // other code does nothing. The same code is passed on so the fragment can match the
        // permission result.
        when (requestCode) {
            2307 -> {
                view?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
            }

            2305 -> {
                view?.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2305)
            }
        }
    }


    /**
     * 设置录音回调事件
     */
    fun setOnSendCallGreetingListener(l: (audioKey: String, audioLength: String?, voiceTagId: Int, voiceTagText: String?) -> Unit) {
        this.sendCallGreetingListener = l
    }


    /**
     * 上传录音
     * @param  filePath 录音文件路径
     */
    fun uploadAudio(filePath: String, audioLength: String?, voiceTagId: Int, voiceTagText: String?) {
        // The subscription is kept in the presenter's disposables. A failed upload never calls the
        // listener and shows an upload-failed toast instead.
        QiniuUploader.uploadFile(filePath, 2)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(audioKey: String) {
                        sendCallGreetingListener?.invoke(audioKey, audioLength, voiceTagId, voiceTagText)
                        view?.hideLoading()
                    }

                    override fun onError(e: Throwable) {
                        view?.hideLoading()
                        CustomToast.showText(view?.activity, "语音上传失败", 0)
                    }

                    override fun onComplete() {
                    }
                })
    }
}
