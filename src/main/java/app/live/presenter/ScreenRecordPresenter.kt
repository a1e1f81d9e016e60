/*
 * Runs a screen-recording flow for the live record dialog. It asks for screen-capture consent,
 * then records the screen to an mp4 on a ScreenRecorder thread and the call audio to an aac file
 * through the Agora engine, both in the video directory. On stop it either deletes both files or,
 * after a short delay, merges them with VideoComposer and opens LiveVideoShareActivity with the
 * resulting paths. The calls follow this order: requestScreenCapture, then onActivityResult,
 * startProjection, and finally onStopRequested. videoFile and audioFile are shared state; they are
 * set when recording starts and cleared on discard, on failure and after hand-off.
 */
package app.live.presenter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import app.agora.events.AgoraManager
import app.base.BasePresenter
import app.live.record.ScreenRecorder
import app.live.record.VideoComposer
import app.util.FileManager
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.live.activity.LiveVideoShareActivity
import me.zennerel.live.fragment.LiveRecordDialogFragment
import java.io.File
import java.util.concurrent.TimeUnit

class ScreenRecordPresenter(
    fragment: LiveRecordDialogFragment,
    private val liveId: String,
    private val isOwner: Boolean,
    private val ownerName: String?,
    private val ownerAvatar: String?
) : BasePresenter<LiveRecordDialogFragment>(fragment) {
    var videoFile: File? = null
    var audioFile: File? = null
    private var recordThread: ScreenRecorder? = null
    /**
     * Zero means no recording has started in this presenter; onStopRequested relies on this for
     * its duration check.
     */
    private var recordStartTime: Long = 0
    /**
     * Links startActivityForResult to onActivityResult; results carrying any other code are
     * ignored.
     */
    private val requestCode: Int = 1001
    private var projectionManager: MediaProjectionManager? = null

    init {
        if (Build.VERSION.SDK_INT >= 21) {
            // On API levels below 21, or if the cast fails, this stays null and
            // requestScreenCapture reports that recording is unsupported.
            projectionManager = fragment.activity?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
        }

        // Empties the video directory when the presenter is built, so leftover mp4 and aac files
        // from earlier sessions are removed.
        clearCacheDir()
    }

    /**
     * Deletes only the direct entries of the directory; File.delete fails on a non-empty
     * subdirectory, and a null listFiles result is skipped.
     */
    fun clearCacheDir() {
        val audioDir = FileManager.getVideoDir()
        if (audioDir.exists()) {
            val files = audioDir.listFiles()
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Runs composeAndShare on the main thread 500 ms after this call; the timer's disposable is
     * kept in compositeDisposable.
     */
    fun scheduleCompose() {
        compositeDisposable.add(Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(t: Long?) {
                        composeAndShare()
                    }
                })
        )

    }

    private fun composeAndShare() {
        val audio = audioFile
        val video = videoFile
        // Both files must exist to merge; otherwise any file that does exist is deleted, both
        // fields are cleared, a failure toast is shown and the dialog closes.
        if (audio == null || !audio.exists() || video == null || !video.exists()) {
            if (audioFile != null && audioFile!!.exists()) {
                audioFile!!.delete()
            }
            if (videoFile != null && videoFile!!.exists()) {
                videoFile!!.delete()
            }
            audioFile = null
            videoFile = null
            view?.showToast("录屏失败")
            view?.dismiss()
            return
        }
        // compose emits the merged File; its subscription is added to compositeDisposable in
        // onSubscribe.
        VideoComposer.compose(view!!.context, audio, video)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<File> {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(composeFile: File) {
                        // This counts as a failure only when both the merged file and the raw
                        // video are missing; for example, a missing merged file with the video
                        // present still opens the share screen.
                        if (!composeFile.exists() && videoFile?.exists() != true) {
                            view?.showToast("录屏失败")
                        } else {
                            val intent = Intent(view?.context, LiveVideoShareActivity::class.java)
                            intent.putExtra("liveId", liveId)
                            intent.putExtra("isOwner", isOwner)
                            intent.putExtra("ownerName", ownerName)
                            intent.putExtra("ownerAvatar", ownerAvatar)
                            intent.putExtra("videoPath", videoFile?.absolutePath)
                            intent.putExtra("mp4Path", composeFile.absolutePath)
                            view?.startActivity(intent)
                            // Only the audio file is deleted, because the video path was just
                            // passed as videoPath; clearing the fields keeps a later discard from
                            // deleting it.
                            audioFile?.delete()
                            audioFile = null
                            videoFile = null
                        }
                        view?.dismiss()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        view?.showToast("录屏失败")
                        // The raw video stays on disk but is no longer referenced once videoFile
                        // is cleared.
                        audioFile?.delete()
                        audioFile = null
                        videoFile = null
                        view?.dismiss()
                    }

                    override fun onComplete() {

                    }
                })
    }

    fun showScreenRecordUnsupported() {
        view?.showToast("当前系统暂不支持录屏分享")
        view?.dismiss()
    }

    fun startAudioCapture() {
        // A millisecond timestamp names the file; clearCacheDir removes it later.
        audioFile = File(FileManager.getVideoDir(), "${System.currentTimeMillis()}.aac")
        AgoraManager.agoraRtcEngine?.startAudioRecording(audioFile?.absolutePath, 2)
    }

    fun requestScreenCapture() {
        // This is null below API 21 or without a projection manager, and both cases lead to the
        // unsupported toast.
        val requestIntent = if (Build.VERSION.SDK_INT >= 21) projectionManager?.createScreenCaptureIntent() else null
        try {
            if (requestIntent != null) {
                view?.startActivityForResult(requestIntent, requestCode)
            } else {
                showScreenRecordUnsupported()
            }
        } catch (e: ActivityNotFoundException) {
            showScreenRecordUnsupported()
        }
    }

    fun discardRecording() {
        // Both writers are stopped before their output files are deleted.
        stopRecording()
        if (audioFile?.exists() == true) {
            audioFile?.delete()
        }
        if (videoFile?.exists() == true) {
            videoFile?.delete()
        }
        audioFile = null
        videoFile = null
    }

    fun stopRecording() {
        recordThread?.stopRecording()
        AgoraManager.agoraRtcEngine?.stopAudioRecording()
    }

    fun showPermissionDenied() {
        view?.showToast("录屏权限没打开，打开后，再来录屏吧！")
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode) {
            return
        }
        // A declined consent only shows a toast; the dialog stays open.
        if (resultCode != Activity.RESULT_OK) {
            showPermissionDenied()
        } else {
            if (Build.VERSION.SDK_INT >= 21)
                startProjection(resultCode, data)
        }
    }

    fun startProjection(resultCode: Int, intent: Intent?) {
        // getMediaProjection needs the OK result code and the data Intent from the consent screen.
        if (Build.VERSION.SDK_INT >= 21 && intent != null) {
            val projection = projectionManager?.getMediaProjection(resultCode, intent)
            if (projection != null) {
                this.videoFile = File(FileManager.getVideoDir(), "${System.currentTimeMillis()}.mp4")
                // A previous recorder thread that is still alive is interrupted before its
                // reference is replaced.
                if (recordThread != null && recordThread!!.isAlive) {
                    recordThread!!.interrupt()
                }
                recordThread = ScreenRecorder(System.currentTimeMillis().toString(), 1080, 1920, 1036800, 1, projection, this.videoFile?.absolutePath)
                recordThread?.start()
                startAudioCapture()
                // The start time is set after both recorders start, so the three-second check
                // measures from this point.
                recordStartTime = System.currentTimeMillis()
                view?.showRecordTip()
                view?.updateRecordButton(true)
                view?.startProgress()
            }
        }

    }

    /**
     * Cancel deletes the recording and closes the dialog. Otherwise the duration decides: stopping
     * 2500 ms after start discards the files, while stopping at 3000 ms or later stops the
     * recorders and schedules the merge.
     */
    fun onStopRequested(cancel: Boolean) {
        view?.resetProgress()
        view?.updateRecordButton(false)
        view?.showCancelTip()
        if (cancel) {
            discardRecording()
            view?.dismiss()
        } else {
            // Recordings shorter than three seconds are discarded.
            val enough = recordStartTime > 0 && System.currentTimeMillis() - recordStartTime >= 3000
            if (!enough) {
                view?.showToast("录屏时间不可小于3秒")
                discardRecording()
                view?.dismiss()
            } else {
                stopRecording()
                scheduleCompose()
            }
        }

    }
}
