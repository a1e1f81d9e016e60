/*
 * Share presenter for the live room dialog. It passes its constructor values to the base class and
 * records a share with the server only after a successful share. It also opens the screen-record
 * dialog on supported Android versions. The presenter is attached to the fragment's activity, so
 * the fragment must already be attached to a LiveActivity when this is built, or the cast throws.
 */
package app.live.presenter

import android.os.Build
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.event.JsonRxTransformers
import app.model.types.JumpTarget
import app.model.types.OperationResult
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.fragment.LiveShareDialogFragment
import org.json.JSONObject

/**
 * 分享直播的presenter
 */
class ScreenRecordSharePresenter(
    val fragment: LiveShareDialogFragment,
    private val liveId: String,
    private val isRecording: Boolean,
    private val ownerName: String?,
    private val imageUrl: String?) : SharePresenter<LiveActivity>(fragment.activity as LiveActivity) {

    override fun getShareId(): String? {
        return liveId
    }

    override fun getOwnerName(): String? {
        return ownerName
    }

    override fun isLive(): Boolean {
        return isRecording
    }

    override fun getImageUrl(): String? {
        return imageUrl
    }

    /**
     * Any result other than SUCCESS closes the dialog without a request. On success, a LIVE_ROOM
     * record with the current shareChannel is posted, and the dialog is closed when the server
     * answers or returns an error.
     */
    override fun onShareResult(operationResult: OperationResult) {
        if (operationResult !== OperationResult.SUCCESS) {
            fragment.dismiss()
            return
        }

        val context = JSONObject()
        context.put("liveId", liveId)

        val params = RequestParams.create()
        params.put("context", context)

        params.put("source", JumpTarget.LIVE_ROOM.ordinal)
        params.put("channel", shareChannel.ordinal)

        val request = params.toRequestBody()
        ApiClient.apiService.shareContent(request)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(`object`: JSONObject) {
                        fragment.dismiss()
                    }

                    override fun onPwError(error: PwError) {
                        fragment.dismiss()
                    }
                })
    }

    fun startScreenRecordShare() {
        // Versions below Lollipop get a toast and no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view?.showToastText("当前系统版本过低，无法录屏分享")
            return
        }
        view?.showRecordDialog(liveId, isRecording, ownerName, imageUrl)
    }
}
