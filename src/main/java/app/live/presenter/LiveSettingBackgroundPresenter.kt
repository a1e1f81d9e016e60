/*
 * Drives a screen where the user picks a square cover image and a screen-shaped background image
 * for a live room, then returns them to the calling activity. Each image goes through the same
 * chain: an album pick, a uCrop crop, compression into the user's settings image folder, and an
 * upload whose returned key and local path are kept in fields. handleActivityResult sends each
 * result code to the next step of that chain. When the settings ask for a guide, it also moves a
 * step-by-step guide along, cover first and then background. confirm, finishWithBackground and
 * submitCover turn the kept fields into the activity result, and saveState and restoreState carry
 * them across recreation.
 */
package app.live.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import app.api.ApiClient
import app.base.BasePresenter
import app.compress.ImageCompressor
import app.core.SettingsStore
import me.obvenia.peiwo.R.color as ColorRes
import app.drawable.StringRes
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.util.FileManager
import app.util.HashUtil
import app.util.QiniuUploader
import com.yalantis.ucrop.UCrop
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveSettings
import me.zennerel.live.activity.LiveSettingBackgroundActivity
import timber.log.Timber
import org.json.JSONObject

class LiveSettingBackgroundPresenter(activity: LiveSettingBackgroundActivity) : BasePresenter<LiveSettingBackgroundActivity>(activity) {
    /**
     * True from the moment a cover upload is subscribed until it errors or completes; confirm
     * refuses to leave the screen while it is set.
     */
    private var coverUploading: Boolean = false
    /**
     * Local path of the compressed cover, set only when a cover upload emits its key; a non-empty
     * value makes confirm show the save dialog instead of finishing.
     */
    private var coverUrl: String? = null
    /**
     * Key emitted by the cover upload; submitCover sends it as coverImage.
     */
    private var coverKey: String? = null

    private var backgroundUploading: Boolean = false
    /**
     * Key emitted by the background upload, returned to the caller as backgroundUrl; unlike the
     * cover, the key rather than the local path is stored here.
     */
    private var backgroundUrl: String? = null
    /**
     * Local path of the uploaded background file, returned alongside backgroundUrl.
     */
    private var backgroundPath: String? = null

    /**
     * Taken from the intent's liveSettings extra; its cover state decides how the cover is shown
     * and whether the guide skips the album.
     */
    private var liveSettings: LiveSettings

    /**
     * Guide progress: each flag is set once its step has been passed, and nothing in this class
     * clears it again.
     */
    private var coverGuided: Boolean = false
    private var backgroundGuided: Boolean = false
    /**
     * Copied from liveSettings.isShowGuide at creation; when false, none of the guide view calls
     * are made.
     */
    private var needGuide: Boolean

    /**
     * Lets the activity read the background step's progress without being able to change it.
     */
    val isBackgroundGuided: Boolean
        get() = backgroundGuided

    // request codes for the album picker and the uCrop screens
    private val coverRequestCode = 1
    private val backgroundRequestCode = 2
    /**
     * Crop codes differ from pick codes so handleActivityResult can tell an album result from a
     * uCrop result.
     */
    private val cropCoverRequestCode = 3
    private val cropBackgroundRequestCode = 4

    private var toolbarColor: Int = 0
    /**
     * Both colors are read once in init and applied to every uCrop screen this presenter opens.
     */
    private val statusBarColor: Int

    /**
     * Selects the folder that compressed images are written to; it is saved and restored with the
     * rest of the state.
     */
    private var uid: Int = 0

    init {
        this.toolbarColor = ContextCompat.getColor(activity, ColorRes.crop_toolbar_olor)
        this.statusBarColor = ContextCompat.getColor(activity, ColorRes.crop_status_bar_color)
        this.uid = SettingsStore.userId
        // If there is no view or the extra is missing, a fresh LiveSettings is used, so
        // liveSettings always holds an instance.
        this.liveSettings = view?.intent?.getParcelableExtra<LiveSettings>("liveSettings") ?: LiveSettings()
        this.needGuide = liveSettings.isShowGuide
    }

    /**
     * Sends each activity result on by request code: album results lead to a crop, and crop
     * results lead to compression and upload. A missing intent or empty result shows a toast and
     * stops the chain.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Guide steps move on before the result code is checked, so even a cancelled pick advances
        // the guide. Returning from the cover album shows the background guide, and returning from
        // the background album shows the last guide.
        if (needGuide) {
            if (!coverGuided && requestCode == coverRequestCode) {
                coverGuided = true
                view?.showBackgroundGuide()
            } else if (!backgroundGuided && requestCode == backgroundRequestCode) {
                backgroundGuided = true
                view?.showBackGuide()
            }
        }
        // Any code other than RESULT_OK, including a user cancel, ends here without a toast.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == coverRequestCode) {
            if (data == null) {
                view?.showToast(StringRes.pick_photo_failed)
                return
            }
            val result = data.getStringArrayListExtra("album_result")
            // Only the first entry is used, matching the single image the picker was asked for.
            if (result != null && result.size > 0) {
                val path = result[0]
                cropCover(path)
            } else {
                view?.showToast(StringRes.pick_photo_failed)
            }
        } else if (requestCode == backgroundRequestCode) {
            if (data == null) {
                view?.showToast(StringRes.pick_photo_failed)
                return
            }
            val result = data.getStringArrayListExtra("album_result")
            if (result != null && result.size > 0) {
                val path = result[0]
                cropBackground(path)
            } else {
                view?.showToast(StringRes.pick_photo_failed)
            }
        } else if (requestCode == cropCoverRequestCode) {
            if (data == null) {
                view?.showToast(StringRes.crop_photo_failed)
                return
            }
            // UCrop.getOutput reads back the destination uri that cropCover handed to uCrop.
            val uri = UCrop.getOutput(data)
            if (uri == null) {
                view?.showToast(StringRes.crop_photo_failed)
            } else {
                saveCoverImage(uri)
            }
        } else if (requestCode == cropBackgroundRequestCode) {
            if (data == null) {
                view?.showToast(StringRes.crop_photo_failed)
                return
            }
            val uri = UCrop.getOutput(data)
            if (uri == null) {
                view?.showToast(StringRes.crop_photo_failed)
            } else {
                saveBackgroundImage(uri)
            }
        }
    }

    /**
     * Chooses how to leave the screen. While either upload runs it only shows a toast. A cover
     * leads to the save dialog, a background alone is returned at once, and with neither the
     * result is RESULT_CANCELED.
     */
    fun confirm() {
        if (coverUploading || backgroundUploading) {
            this.view?.showToast(StringRes.uploading_photo)
            return
        }
        // The cover is checked first, so when both images are set the background reaches the
        // caller only through submitCover.
        if (!coverUrl.isNullOrEmpty()) {
            this.view?.showSaveDialog()
        } else if (!backgroundUrl.isNullOrEmpty()) {
            val data = Intent()
            data.putExtra("backgroundUrl", backgroundUrl)
            data.putExtra("backgroundPath", backgroundPath)
            this.view?.setResult(Activity.RESULT_OK, data)
            this.view?.finish()
        } else {
            this.view?.setResult(Activity.RESULT_CANCELED)
            this.view?.finish()
        }
    }

    /**
     * Keys written here must match those read in restoreState; the two uploading flags are written
     * but never read back.
     */
    fun saveState(outState: Bundle) {
        outState.putParcelable("liveSettings", liveSettings)
        outState.putBoolean("liveCoverUploading", coverUploading)
        outState.putString("liveCoverUrl", coverUrl)
        outState.putString("liveCoverKey", coverKey)

        outState.putBoolean("liveBackgroundUploading", backgroundUploading)
        outState.putString("liveBackgroundUrl", backgroundUrl)
        outState.putString("liveBackgroundLocalPath", backgroundPath)
        outState.putInt("uid", uid)

        outState.putBoolean("needGuide", needGuide)
        outState.putBoolean("coverGuided", coverGuided)
        outState.putBoolean("backgroundGuided", backgroundGuided)
    }

    fun restoreState(savedInstanceState: Bundle) {
        // An upload does not outlive the screen that started it, so the flags start cleared.
        this.coverUploading = false
        this.coverUrl = savedInstanceState.getString("liveCoverUrl")
        this.coverKey = savedInstanceState.getString("liveCoverKey")

        this.backgroundUploading = false
        this.backgroundUrl = savedInstanceState.getString("liveBackgroundUrl")
        this.backgroundPath = savedInstanceState.getString("liveBackgroundLocalPath")
        this.uid = savedInstanceState.getInt("uid")

        this.needGuide = savedInstanceState.getBoolean("needGuide")
        this.coverGuided = savedInstanceState.getBoolean("coverGuided")
        this.backgroundGuided = savedInstanceState.getBoolean("backgroundGuided")

        // liveSettings is replaced only if the bundle holds one; otherwise the value taken from
        // the intent stays.
        val settings = savedInstanceState.getParcelable<LiveSettings>("liveSettings")
        if (settings != null) {
            this.liveSettings = settings
        }
    }

    /**
     * Opens the cover album, except during the guide when the cover is under review (state 1). In
     * that case the cover step is marked done, the review notice shows and the background guide
     * appears, without opening the album.
     */
    fun pickCover() {
        if (needGuide) {
            if (!coverGuided) {
                // The cover guide is hidden as soon as the user taps, whether or not the album
                // opens afterwards.
                view?.hideCoverGuide()
            }
            if (!coverGuided) {
                val cover = liveSettings.cover
                if (cover != null && cover.state == 1) {
                    coverGuided = true
                    view?.showCoverInReview()
                    view?.showBackgroundGuide()
                    return
                }
            }
        }
        val intent = Intent(view, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        // A max_select of 1 limits the pick to one image, which is all handleActivityResult reads.
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "live_cover")
        this.view?.startActivityForResult(intent, coverRequestCode)
    }

    /**
     * Unlike pickCover, no guide check happens here; the background step advances only when the
     * album returns.
     */
    fun pickBackground() {
        val intent = Intent(view, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "live_background")
        this.view?.startActivityForResult(intent, backgroundRequestCode)
    }

    /**
     * Meant to run once the view is ready: it shows the background, then the cover, then the first
     * guide step if one is needed.
     */
    fun init() {
        showBackgroundFromIntent()
        showCoverImage()
        if (needGuide) {
            view?.showCoverGuide()
        }
    }

    fun isNeedGuide(): Boolean {
        return needGuide
    }

    private fun showBackgroundFromIntent() {
        val background = view?.intent?.getStringExtra("backgroundUrl")
        // With no backgroundUrl extra, the view's setWindowBackgroundFromImage is used instead of
        // loading a URL.
        if (background.isNullOrEmpty()) {
            view?.setWindowBackgroundFromImage()
        } else {
            view?.loadBackground(background)
        }
    }

    private fun showCoverImage() {
        val cover = liveSettings.cover
        // state 1: cover is under review
        if (cover != null && cover.state == 1) {
            // A cover under review shows its auditingImage rather than its approved image.
            val url = cover.auditingImage
            if (url.isNullOrEmpty()) {
                view?.resetCover()
            } else {
                view?.loadCover(url)
            }
            view?.showCoverInReview()
            // During the guide the cover stays enabled while its step is unfinished, so a tap can
            // reach pickCover's review branch.
            if (needGuide) {
                if (!coverGuided) {
                    view?.enableCover()
                }
            }
        } else {
            val url = liveSettings.cover?.image
            if (url.isNullOrEmpty()) {
                view?.resetCover()
            } else {
                view?.loadCover(url)
            }
        }
    }

    /**
     * Uploads the compressed cover file. The observer updates the cover fields and the uploading
     * flag on the main thread, and its disposable joins the presenter's set.
     */
    fun uploadCover(path: String) {
        QiniuUploader.uploadFile(path, 4)
                .compose(JsonRxTransformers.ioToMain<String>())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        coverUploading = true
                        view?.showCoverUploading()
                    }

                    // coverUrl keeps the local path for the result intent, while coverKey keeps
                    // the server key for submitCover.
                    override fun onNext(imageKey: String) {
                        coverUrl = path
                        coverKey = imageKey
                    }

                    // On failure coverUrl and coverKey keep their earlier values, so an upload
                    // that succeeded before still counts in confirm.
                    override fun onError(e: Throwable) {
                        Timber.e(e.message)
                        coverUploading = false
                        view?.finishCoverUpload()
                        view?.showToast(StringRes.upload_photo_failed)
                    }

                    override fun onComplete() {
                        coverUploading = false
                        view?.finishCoverUpload()
                    }
                })
    }

    /**
     * Same flow as uploadCover, but the key goes into backgroundUrl and the local path into
     * backgroundPath.
     */
    fun uploadBackground(path: String) {
        QiniuUploader.uploadFile(path, 4)
                .compose(JsonRxTransformers.ioToMain<String>())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        backgroundUploading = true
                        view?.showBackgroundLoading()
                    }

                    override fun onNext(imageKey: String) {
                        backgroundUrl = imageKey
                        backgroundPath = path
                    }

                    override fun onError(e: Throwable) {
                        Timber.e(e.message)
                        backgroundUploading = false
                        view?.showBackground()
                        view?.showToast(StringRes.upload_photo_failed)
                    }

                    override fun onComplete() {
                        backgroundUploading = false
                        view?.showBackground()
                    }
                })
    }

    /**
     * Returns only the background and ignores any cover; with no uploaded background the result is
     * RESULT_CANCELED.
     */
    fun finishWithBackground() {
        if (!backgroundUrl.isNullOrEmpty()) {
            val data = Intent()
            data.putExtra("backgroundUrl", backgroundUrl)
            data.putExtra("backgroundPath", backgroundPath)
            this.view?.setResult(Activity.RESULT_OK, data)
            this.view?.finish()
        } else {
            this.view?.setResult(Activity.RESULT_CANCELED)
            this.view?.finish()
        }
    }

    /**
     * Opens uCrop with the screen's width-to-height ratio, so a 1080x1920 display crops to 9:16.
     * The JPEG is written into the temp folder under a name hashed from the current time.
     */
    private fun cropBackground(path: String) {
        view?.let {
            val options = UCrop.Options()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setHideBottomControls(true)
            options.setToolbarColor(this.toolbarColor)
            options.setStatusBarColor(this.statusBarColor)
            val maxWidth = it.resources.displayMetrics.widthPixels
            val maxHeight = it.resources.displayMetrics.heightPixels
            val uri = Uri.fromFile(File(path))
            val dest = Uri.fromFile(File(FileManager.getTempDir(),
                    HashUtil.md5String(System.currentTimeMillis().toString())))
            UCrop.of(uri, dest)
                    .withOptions(options)
                    .withAspectRatio(maxWidth.toFloat(), maxHeight.toFloat())
                    .start(it, cropBackgroundRequestCode)
        }
    }

    /**
     * Same crop setup as cropBackground but with a fixed 1:1 ratio, so the cover comes back
     * square.
     */
    private fun cropCover(path: String) {
        view?.let {
            val options = UCrop.Options()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setHideBottomControls(true)
            options.setToolbarColor(this.toolbarColor)
            options.setStatusBarColor(this.statusBarColor)
            val uri = Uri.fromFile(File(path))
            val dest = Uri.fromFile(File(FileManager.getTempDir(),
                    HashUtil.md5String(System.currentTimeMillis().toString())))
            UCrop.of(uri, dest)
                    .withOptions(options)
                    .withAspectRatio(1f, 1f)
                    .start(it, cropCoverRequestCode)
        }
    }

    /**
     * Compresses the cropped image into the user's settings image folder at quality 80, shows it
     * as a preview at once, then uploads it. ImageCompressor is set up through setters, so
     * destination and file name are set right before each compression.
     */
    private fun saveCoverImage(uri: Uri) {
        val dir = FileManager.getSettingImageDir(uid)
        val dest = dir.absolutePath
        val fileName = HashUtil.md5String(System.currentTimeMillis().toString())

        ImageCompressor.setDestPath(dest)
        ImageCompressor.setFileName(fileName)
        ImageCompressor.setQuality(80)
        // Needs a live view: view!! throws if the activity is gone when the crop result arrives.
        disposables.add(ImageCompressor
                .compressUriObservable(view!!, uri)
                .compose<File>(JsonRxTransformers.ioToMain<File>())
                .subscribe(Consumer<File> {
                    val desFile = File(it.absolutePath)
                    val resultUrl = Uri.fromFile(desFile)
                    view?.loadCover(resultUrl.toString())
                    // The upload starts only when the file uri yields a path; the preview is
                    // loaded either way.
                    val path = resultUrl.path
                    if (path != null) {
                        uploadCover(path)
                    }
                }, Consumer<Throwable> {
                    Timber.e(it.message)
                    view?.showToast(StringRes.upload_photo_failed)
                }))
    }

    /**
     * Same steps as saveCoverImage for the background, except that no quality is set here.
     */
    private fun saveBackgroundImage(uri: Uri) {
        val dir = FileManager.getSettingImageDir(uid)
        val dest = dir.absolutePath
        val fileName = HashUtil.md5String(System.currentTimeMillis().toString())

        ImageCompressor.setDestPath(dest)
        ImageCompressor.setFileName(fileName)
        disposables.add(ImageCompressor
                .compressUriObservable(view!!, uri)
                .compose<File>(JsonRxTransformers.ioToMain<File>())
                .subscribe(Consumer<File> {
                    val desFile = File(it.absolutePath)
                    val resultUrl = Uri.fromFile(desFile)
                    view?.loadBackground(resultUrl.toString())
                    val path = resultUrl.path
                    if (path != null) {
                        uploadBackground(path)
                    }
                }, Consumer<Throwable> {
                    Timber.e(it.message)
                    view?.showToast(StringRes.upload_photo_failed)
                }))
    }

    /**
     * Sends the uploaded cover key to updateLiveSettings. When the call completes, it returns the
     * cover path and, if present, the background key and path to the caller. It reads coverKey, so
     * it belongs after a successful cover upload.
     */
    fun submitCover() {
        val params = RequestParams.create()
        params.put("coverImage", coverKey)
        val requestBody = params.toRequestBody()
        ApiClient.apiService.updateLiveSettings(requestBody)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    // Fallback message text given to ToastErrorObserver for errors that carry no
                    // message of their own.
                    override fun getDefaultMessage(): String? = "保存失败"

                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    // The response body is not used; all result handling waits for onComplete.
                    override fun onNext(jsonObject: JSONObject) {

                    }

                    // A server error only hides the loading state, and the screen stays open so
                    // the user can try again.
                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun onComplete() {
                        view?.dismissLoading()
                        val data = Intent()
                        if (!backgroundUrl.isNullOrEmpty()) {
                            data.putExtra("backgroundUrl", backgroundUrl)
                            data.putExtra("backgroundPath", backgroundPath)
                        }
                        if (!coverUrl.isNullOrEmpty()) {
                            data.putExtra("coverUrl", coverUrl)
                        }
                        view?.setResult(Activity.RESULT_OK, data)
                        view?.finish()
                    }
                })
    }
}
