/*
 * Drives the report screen. readIntent takes the source and the reported id from the launch
 * intent. openAlbum starts the album picker for a single image, and the REQUEST_ALBUM result
 * replaces selectedImages and uploads the image through QiniuUploader, storing the returned key. A
 * preview can come back empty, which removes the shown photo. submitSpam builds the request from
 * the fields, leaving out any that are unset, and finishes the screen with a result on success.
 */
package app.presenter

import android.app.Activity
import android.content.Intent
import app.api.ApiClient
import app.base.BasePresenter
import app.core.AppState
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.util.QiniuUploader
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.PostPreviewActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.core.model.setting.Reason
import org.json.JSONObject

class SpamPresenter : BasePresenter<SpamActivity> {

    companion object {
        const val REQUEST_ALBUM = 1100
        const val REQUEST_PREVIEW = 1101
    }

    var from = 0
    var spamId: String? = null
    val selectedImages = arrayListOf<String>()
    var imageKey: String? = null
    var content: String? = null
    /**
     * A value of -1 for reasonId or textId means "not chosen", and submitSpam leaves that field
     * out of the request.
     */
    var reasonId = -1
    var textId = -1

    constructor(activity: SpamActivity) : super(activity)

    /**
     * Stores the choice and returns the same value unchanged to the caller.
     */
    fun selectReason(reason: Int): Int {
        reasonId = reason
        return reason
    }

    fun uploadImage(imagePath: String) {
        val qinniuUploader = QiniuUploader.uploadFile(imagePath, 10)
        qinniuUploader.compose(JsonRxTransformers.ioToMain()).subscribe(object : Observer<String> {
            // Loading and the local photo are shown as soon as the upload starts, before any key
            // is known.
            override fun onSubscribe(d: Disposable) {
                view?.showLoading(true)
                view?.showPhoto(imagePath)
                compositeDisposable.add(d)
            }

            override fun onNext(imageKey: String) {
                // The qualified this is needed because the onNext parameter shadows the property;
                // the stored key is what submitSpam sends as "image".
                this@SpamPresenter.imageKey = imageKey
                view?.showToastText("上传照片成功")
            }

            override fun onError(e: Throwable) {
                view?.dismissLoading()
                view?.showToastText("上传照片失败")
            }

            override fun onComplete() {
                view?.dismissLoading()
            }
        })
    }

    fun openPreview() {
        view?.let {
            val intent = Intent(it, PostPreviewActivity::class.java)
            // The preview always opens at the first image of the current selection.
            intent.putExtra("selected_images", selectedImages)
            intent.putExtra("position", 0)
            it.startActivityForResult(intent, REQUEST_PREVIEW)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_PREVIEW -> {
                data ?: return

                val result = data.getStringArrayListExtra("selected_images")
                // An empty list coming back from the preview means the image was removed, so only
                // the shown photo is cleared here.
                if (result.size == 0) {
                    view?.removePhoto()
                }
            }
            REQUEST_ALBUM -> {
                data ?: return

                // Reads the key AlbumPresenter.returnResult writes. Only the first path is used,
                // and it replaces any earlier selection before uploading.
                val result = data.getStringArrayListExtra("album_result") ?: return
                if (result.size == 0) {
                    return
                }

                val path = result[0]
                selectedImages.clear()
                selectedImages.add(path)
                uploadImage(path)
            }
        }
    }

    fun openAlbum() {
        view?.let {
            val intent = Intent(it, AlbumCompatActivity::class.java)
            intent.putExtra("choose", 1)
            intent.putExtra("max_select", 1)
            intent.putExtra("from", "report")
            it.startActivityForResult(intent, REQUEST_ALBUM)
        }
    }

    /**
     * Copies AppState.reportReasons so the shared list is not reordered, then rotates the first
     * item to the end: [A, B, C] becomes [B, C, A]. Empty and single-item lists come back
     * unchanged.
     */
    fun loadReasons(): MutableList<Reason> {
        val reasons = arrayListOf<Reason>()
        reasons.addAll(AppState.reportReasons)
        // Move the first reason to the end of the list
        if (reasons.size > 0) {
            val reason0 = reasons[0]
            reasons.removeAt(0)
            reasons.add(reason0)
        }
        return reasons
    }

    fun submitSpam() {
        val body = RequestParams.create()
        // Without a reported id nothing is sent and the user gets no message.
        if (spamId.isNullOrEmpty()) {
            return
        }

        body.put("identification", spamId)
        body.put("source", from)

        if (textId != -1) {
            body.put("textId", textId)
        }

        if (!imageKey.isNullOrEmpty()) {
            body.put("image", imageKey)
        }

        if (!content.isNullOrEmpty()) {
            body.put("content", content)
        }

        if (reasonId != -1) {
            body.put("block", reasonId)
        }

        // Only onNext is overridden here. On success the screen shows a confirmation toast and
        // finishes with a result.
        ApiClient.apiService.reportSpam(body.toRequestBody())
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(t: JSONObject) {
                        view?.showToastText("举报成功，我们会尽快处理")
                        view?.finishWithResult()
                    }
                })
    }

    fun readIntent() {
        // Falls back to 0 when the extra is missing or the view is gone.
        from = view?.intent?.getIntExtra("from", 0) ?: 0
        spamId = view?.intent?.getStringExtra("spamId")

        // For source values 2 and 3 the friend layout is hidden.
        if (from == 2 || from == 3) {
            view?.hideFriendLayout()
        }
    }
}
