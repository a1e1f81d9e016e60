/*
 * Backs an upload screen with two jobs: submitting a share string and reading a link from a QR
 * image. The type set through setShareType picks the title constant and is split into the source
 * and type fields of the request; reportShare posts them for the stored user id and tells the
 * activity about success or cancellation while a loading dialog is shown. analyzeQrCode wraps the
 * callback-based ImageDecoder in an Observable through QrAnalyzeSource, so the decoded link or a
 * failure reaches the caller's DecodeCallback after loading is dismissed.
 */
package cyrotix.presenter

import android.graphics.Bitmap
import app.api.ApiClient
import app.api.UrlConstants
import app.base.BasePresenter
import common.R
import app.core.SettingsStore
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.scan.luminance.ImageDecoder
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.cyrotix.activty.CyroTixUploadActivity
import org.json.JSONObject

class CyroTixUploadPresenter(activity: CyroTixUploadActivity)
    : BasePresenter<CyroTixUploadActivity>(activity) {
    /**
     * Defaults to 1; getShareTitle treats any value other than 2, 3 or 4 like 1.
     */
    private var shareType = 1

    fun setShareType(type: Int) {
        shareType = type
    }

    fun getShareTitle(): String {
        return when (shareType) {
            2 -> UrlConstants.shareTypeUrl2
            3 -> UrlConstants.shareTypeUrl3
            4 -> UrlConstants.shareTypeUrl4
            else -> UrlConstants.shareTypeUrl1
        }
    }

    /**
     * 歌单提交
     */
    fun reportShare(share: String) {
        // The type maps onto two separate flags: 1 gives source 1 and type 1, 2 gives 2 and 1, 3
        // gives 1 and 2, 4 gives 2 and 2; any other value gives 2 and 2.
        val source = if (shareType == 1 || shareType == 3) 1 else 2
        val type = if (shareType == 1 || shareType == 2) 1 else 2
        val params = RequestParams.create()
        params.put("source", source)
        params.put("type", type)
        params.put("share", share)
        val body = params.toRequestBody()
        ApiClient.apiService.updateCyroTixSongs(SettingsStore.userId, body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        // The loading dialog appears as soon as the request is subscribed, and
                        // both outcome callbacks dismiss it.
                        getView()?.showLoading(false, R.string.music_see_upload_send_loading)
                    }

                    override fun onNext(json: JSONObject) {
                        getView()?.onUploadSuccess()
                        getView()?.dismissLoading()
                    }

                    override fun onPwError(pe: PwError) {
                        // A failure reports a canceled result to the activity instead of a
                        // success.
                        getView()?.setResultCanceled()
                        getView()?.dismissLoading()
                    }
                })
    }

    fun analyzeQrCode(path: String, callback: ImageDecoder.DecodeCallback) {
        Observable.create(QrAnalyzeSource(path))
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        getView()?.showLoading(false)
                    }

                    // Only the text reaches this observer, so the caller receives a null bitmap.
                    override fun onNext(link: String) {
                        getView()?.dismissLoading()
                        callback.onDecodeSuccess(null, link)
                    }

                    override fun onError(e: Throwable) {
                        getView()?.dismissLoading()
                        callback.onDecodeFailed()
                    }

                    // Nothing to do here: the source never signals completion, and loading is
                    // already dismissed in onNext or onError.
                    override fun onComplete() {}
                })
    }


    class QrAnalyzeSource(private val path: String) : ObservableOnSubscribe<String> {
        override fun subscribe(emitter: ObservableEmitter<String>) {
            // Each subscription starts a new decode of the file at path, and the callback feeds
            // its result into this emitter.
            ImageDecoder.decode(path, true, QrAnalyzeCallback(emitter))
        }

        class QrAnalyzeCallback(private val emitter: ObservableEmitter<String>) : ImageDecoder.DecodeCallback {
            override fun onDecodeSuccess(bitmap: Bitmap?, s: String?) {
                if (!s.isNullOrBlank()) {
                    // Emitting is skipped once the subscription has been disposed.
                    if (!emitter.isDisposed) {
                        emitter.onNext(s)
                    }
                } else {
                    if (!emitter.isDisposed) {
                        emitter.onError(PwError(10001, "Failure of two-dimensional code analyze"))
                    }
                }
            }

            override fun onDecodeFailed() {
                if (!emitter.isDisposed) {
                    emitter.onError(PwError(10001, "Failure of two-dimensional code analyze"))
                }
            }

        }
    }
}
