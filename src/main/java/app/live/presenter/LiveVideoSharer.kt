/*
 * Builds share payloads for a recorded live video and sends them to QQ, QZone, WeChat or Weibo,
 * through entry activities or the WeChat API. Each share entry point first checks that the target
 * app is installed. When hasVideo is false, it hands off to shareByChannel. That method uploads
 * the local video, stores the returned key in videoKey, registers the key with the server and then
 * calls the matching share method again so the payload includes the key. The shareChannel set just
 * before a share launches is what onShareResult reports to the server, and onDestroy deletes the
 * local cover and video files passed in.
 */
package app.live.presenter

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import app.api.ApiClient
import app.api.UrlConstants
import app.compress.BitmapCompressor
import app.drawable.StringRes
import app.event.JsonRxTransformers
import app.model.types.JumpTarget
import app.model.types.OperationResult
import app.model.types.SharePlatform
import app.net.observer.impl.SilentObserver
import app.net.params.RequestParams
import app.util.QiniuUploader
import com.bumptech.glide.Glide
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.zennerel.common.activity.QQEntryActivity
import me.zennerel.common.activity.WBEntryActivity
import me.zennerel.core.model.PwError
import me.zennerel.live.activity.LiveVideoShareActivity
import org.json.JSONObject
import java.io.File

/**
 * Shares a recorded live video to QQ, QZone, WeChat and Weibo.
 */
class LiveVideoSharer(activity: LiveVideoShareActivity, private val liveId: String?, private val isOwner: Boolean, private val anchorName: String?, private val coverImageUrl: String?,
                      val coverPath: String?, private val videoPath: String?) : SharePresenter<LiveVideoShareActivity>(activity) {

  /**
   * Stays null until an upload in shareByChannel returns a non-empty key; once it is set, later
   * share calls skip the upload and reuse the key in the share link.
   */
  private var videoKey: String? = null

  override fun getShareId(): String? = liveId

  override fun getOwnerName(): String? = anchorName

  override fun getImageUrl(): String? = coverImageUrl

  override fun isLive() = isOwner

  init {
    // An empty id finishes the screen, but construction still continues, so shareUrl is set either
    // way.
    if (liveId.isNullOrEmpty()) {
      view?.finish()
    }
    // buildShareUrl appends the video key and liveId to this prefix.
    shareUrl = UrlConstants.videoUrlPrefix
  }

  override fun shareToQQ() {
    if (!isQQInstalled()) {
      view?.showToast(StringRes.toast_qq_not_installed)
      return
    }
    // Without an uploaded key, the upload path runs first and re-enters this method when it
    // succeeds.
    if (hasVideo()) {
      val params = Bundle()
      params.putInt("req_type", 1)
      if (isOwner) {
        params.putString("title", "你的 $anchorName 录制了一段视频")
      } else {
        params.putString("title", "我偷录了 $anchorName 的一段视频")
      }
      params.putString("summary", "这个主播的声音好听skr人，安排一下")
      params.putString("targetUrl", buildShareUrl(videoKey, liveId))
      params.putString("appName", view?.getString(StringRes.app_name) ?: "")
      // The image URL is added only when it is non-empty, so a missing cover leaves the key absent
      // rather than blank.
      if (!coverImageUrl.isNullOrEmpty()) {
        params.putString("imageUrl", coverImageUrl)
      }
      // Set before launching so that a later onShareResult reports the QQ channel.
      shareChannel = SharePlatform.QQ
      val qqIntent = Intent(view, QQEntryActivity::class.java)
      qqIntent.putExtra("action", 20)
      qqIntent.putExtra("share_params", params)
      view?.startActivity(qqIntent)
    } else {
      shareByChannel(videoPath, SharePlatform.QQ)
    }
  }

  override fun shareToQZone() {
    if (!isQQInstalled()) {
      view?.showToast(StringRes.toast_qq_not_installed)
      return
    }
    if (hasVideo()) {
      val params = Bundle()
      params.putInt("req_type", 1)
      if (isOwner) {
        params.putString("title", "你的 $anchorName 录制了一段视频")
      } else {
        params.putString("title", "我偷录了 $anchorName 的一段视频")
      }
      params.putString("summary", "这个主播的声音好听skr人，安排一下")
      params.putString("targetUrl", buildShareUrl(videoKey, liveId))
      params.putString("appName", view?.getString(StringRes.app_name) ?: "")
      if (!coverImageUrl.isNullOrEmpty()) {
        // Unlike the QQ share, QZone takes the cover as a one-element string list under the same
        // key.
        params.putStringArrayList("imageUrl", arrayListOf(coverImageUrl))
      }
      shareChannel = SharePlatform.QZONE
      val qqIntent = Intent(view, QQEntryActivity::class.java)
      qqIntent.putExtra("action", 20)
      qqIntent.putExtra("share_params", params)
      view?.startActivity(qqIntent)
    } else {
      shareByChannel(videoPath, SharePlatform.QZONE)
    }
  }

  /**
   * Both WeChat entry points go through onShareTo and differ only by the scene constant, which
   * later decides the channel that is recorded.
   */
  fun shareToWechatSession() {
    onShareTo(SendMessageToWX.Req.WXSceneSession)
  }

  fun shareToWechatTimeline() {
    onShareTo(SendMessageToWX.Req.WXSceneTimeline)
  }

  override fun shareToWeibo() {
    if (!isWeiboInstalled()) {
      view?.showToast(StringRes.toast_weibo_not_installed)
      return
    }
    if (hasVideo()) {
      // With no cover URL there is no thumbnail fetch, and the Weibo post goes out as text only.
      if (coverImageUrl.isNullOrEmpty()) {
        shareWeiboWithImage(null)
      } else {
        Observable.create<Bitmap> {
          // get() blocks until Glide has produced a 120 by 120 bitmap, which is why the load sits
          // inside an Observable composed with ioToMain instead of running directly.
          val thumb = Glide.with(view!!).asBitmap().load(coverImageUrl).submit(120, 120).get()
          // The source emits one bitmap and never completes, so loading is dismissed from onNext
          // or onError.
          it.onNext(thumb)
        }.compose(JsonRxTransformers.ioToMain()).subscribe(object : Observer<Bitmap> {
          override fun onSubscribe(d: Disposable) {
            addDisposable(d)
          }

          override fun onNext(t: Bitmap) {
            view?.dismissLoading()
            shareWeiboWithImage(t)
          }

          override fun onError(e: Throwable) {
            view?.dismissLoading()
            // A failed thumbnail load still shares, just without an image.
            shareWeiboWithImage(null)
          }

          override fun onComplete() {
            view?.dismissLoading()
          }
        })
      }
    } else {
      shareByChannel(videoPath, SharePlatform.WEIBO)
    }
  }

  override fun onShareTo(type: Int) {
    if (!isWxInstalled()) {
      view?.showToast(StringRes.toast_wechat_not_installed)
      return
    }
    if (hasVideo()) {
      if (coverImageUrl.isNullOrEmpty()) {
        sendWechatMessage(type, null)
      } else {
        Observable.create<Bitmap> {
          val thumb = Glide.with(view!!).asBitmap().load(coverImageUrl).submit(120, 120).get()
          it?.onNext(thumb)
        }.compose(JsonRxTransformers.ioToMain()).subscribe(object : Observer<Bitmap> {
          override fun onSubscribe(d: Disposable) {
            addDisposable(d)
            // The loading indicator shows only while the WeChat thumbnail loads; if loading fails,
            // the message is still sent, without a thumbnail.
            view?.showLoading(false)
          }

          override fun onNext(t: Bitmap) {
            view?.dismissLoading()
            sendWechatMessage(type, t)
          }

          override fun onError(e: Throwable) {
            view?.dismissLoading()
            sendWechatMessage(type, null)
          }

          override fun onComplete() {
            view?.dismissLoading()
          }
        })
      }
    } else {
      shareByChannel(videoPath, SharePlatform.WECHAT)
    }
  }

  // True once the video has been uploaded (a video key exists) and a local video path is set.
  fun hasVideo() = !videoKey.isNullOrEmpty() && !videoPath.isNullOrEmpty()

  override fun onShareResult(result: OperationResult) {
    view?.dismissLoading()
    // Only a SUCCESS with a non-null liveId is reported. The request carries liveId in a JSON
    // context, the LIVE_VIDEO source ordinal and the ordinal of the shareChannel set by the last
    // share call.
    if (result == OperationResult.SUCCESS) {
      liveId?.let {
        val json = JSONObject()
        json.put("liveId", it)
        val params = RequestParams.create()
        params.put("context", json)
        params.put("source", JumpTarget.LIVE_VIDEO.ordinal)
        params.put("channel", shareChannel.ordinal)
        val requestBody = params.toRequestBody()
        // The response is handed to SilentObserver, and nothing here reads it.
        ApiClient.apiService.shareContent(requestBody).compose(JsonRxTransformers.scheduledJsonTransformer()).subscribe(SilentObserver<JSONObject>())
      }
    }
  }

  private fun sendWechatMessage(scene: Int, bitmap: Bitmap?) {
    val wxMediaMessage = WXMediaMessage()
    wxMediaMessage.title = if (isOwner) "你的 $anchorName 录制了一段视频" else "我偷录了 $anchorName 的一段视频"
    // The card links to the web page built from videoKey and liveId, not to the video file itself.
    wxMediaMessage.mediaObject = WXWebpageObject(buildShareUrl(videoKey, liveId))
    bitmap?.let {
      val thumbBytes = BitmapCompressor.compress(it)
      // The compressed thumbnail is attached only when compression returns bytes and they number
      // fewer than 32000; otherwise the message goes out without thumbData.
      if (thumbBytes != null && thumbBytes.size < 32000) {
        wxMediaMessage.thumbData = thumbBytes
      }
    }
    wxMediaMessage.description = "这个主播的声音好听skr人，安排一下"
    val req = SendMessageToWX.Req()
    req.scene = scene
    // The scene also selects the recorded channel: session maps to WECHAT and anything else to
    // PENYOUQUAN. The transaction tag carries the current millisecond time, so requests made in
    // different milliseconds get different tags.
    if (scene == SendMessageToWX.Req.WXSceneSession) {
      req.transaction = "live:session:" + System.currentTimeMillis()
      shareChannel = SharePlatform.WECHAT
    } else {
      req.transaction = "live:timeline:" + System.currentTimeMillis()
      shareChannel = SharePlatform.PENYOUQUAN
    }
    req.message = wxMediaMessage
    wxApi.sendReq(req)
  }

  fun buildShareUrl(videoKey: String?, liveId: String?): String {
    // For videoKey "abc" and liveId "42", the result is the prefix followed by "abc&liveId=42".
    // Callers reach this only inside a hasVideo branch, so the key is non-empty.
    return shareUrl + videoKey + "&" + "liveId=" + liveId
  }

  override fun onDestroy() {
    // Files are deleted after the superclass cleanup. Each one is removed only if it still exists,
    // and either path may be null.
    super.onDestroy()
    coverPath?.let {
      val coverFile = File(it)
      if (coverFile.exists()) {
        coverFile.delete()
      }
    }
    videoPath?.let {
      val videoFile = File(it)
      if (videoFile.exists()) {
        videoFile.delete()
      }
    }
  }

  private fun shareWeiboWithImage(bitmap: Bitmap?) {
    val intent = Intent(view, WBEntryActivity::class.java)
    intent.putExtra("action", 17)
    val textObject = TextObject()
    // Weibo gets one text block: the owner-dependent title, the summary and the share link,
    // separated by newlines.
    textObject.text = if (isOwner) "你的 $anchorName 录制了一段视频 \n这个主播的声音好听skr人，安排一下 \n${buildShareUrl(videoKey, liveId)}" else "我偷录了 $anchorName 的一段视频 \n这个主播的声音好听skr人，安排一下 \n${buildShareUrl(videoKey, liveId)}"
    intent.putExtra("text_object", textObject)
    // The image object is attached only when a thumbnail was loaded.
    bitmap?.let {
      val imageObject = ImageObject()
      imageObject.setImageObject(bitmap)
      intent.putExtra("image_object", imageObject)
    }
    shareChannel = SharePlatform.WEIBO
    view?.startActivity(intent)
  }

  // Uploads the video, registers it with the server, then retries the share on the given platform.
  fun shareByChannel(path: String?, platform: SharePlatform) {
    // The upload is subscribed on the io scheduler, and the key it emits feeds the flatMap below.
    QiniuUploader.uploadFile(path, 5)
        .subscribeOn(Schedulers.io())
        .flatMap {
          // Both liveId and the uploaded key must be non-empty; otherwise the chain fails with
          // IllegalArgumentException and onError shows the fallback toast.
          if (!liveId.isNullOrEmpty() && it.isNotEmpty()) {
            // videoKey is written before the server call, so hasVideo can turn true once the
            // upload succeeds, even if registration then fails.
            videoKey = it
            val json = JSONObject()
            json.put("liveId", liveId)
            val params = RequestParams.create()
            params.put("context", json)
            params.put("videoKey", it)
            params.put("source", JumpTarget.LIVE_VIDEO.ordinal)
            val requestBody = params.toRequestBody()
            ApiClient.apiService.shareVideo(requestBody).compose(JsonRxTransformers.scheduledJsonTransformer())
          } else {
            Observable.error<JSONObject>(IllegalArgumentException("empty liveId"))
          }
        }
        .compose(JsonRxTransformers.ioToMain())
        .subscribe(object : Observer<JSONObject> {
          override fun onSubscribe(d: Disposable) {
            view?.showLoading(false)
            // Added to the shared disposables container, together with the subscriptions the share
            // methods register through addDisposable.
            disposables.add(d)
          }

          override fun onNext(t: JSONObject) {
            // Re-dispatching to the platform method now finds hasVideo true, as long as videoPath
            // is set, so it builds the share instead of uploading again.
            if (videoKey.isNullOrEmpty()) {
              view?.showToastText("分享失败")
            } else {
              when (platform) {
                SharePlatform.WEIBO -> shareToWeibo()
                SharePlatform.PENYOUQUAN -> shareToWeChatMoments()
                SharePlatform.WECHAT -> shareToWeChat()
                SharePlatform.QZONE -> shareToQZone()
                SharePlatform.QQ -> shareToQQ()
                else -> {
                }
              }
            }
          }

          override fun onError(e: Throwable) {
            view?.dismissLoading()
            // A PwError with a message shows that message; any other throwable, or a PwError
            // without a message, shows a fixed fallback text.
            val error = e as? PwError
            val msg = error?.msg ?: "分享失败"
            view?.showToastText(msg)
          }

          override fun onComplete() {
            view?.dismissLoading()
          }
        })
  }
}
