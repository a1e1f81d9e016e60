/*
 * Toggles audio recording with taps on an inflated layout. The first tap checks permissions and
 * call state, then starts the dialog timer and notifies the listener. The next tap stops it: a
 * recording shorter than validDuration shows a short state, closes the dialog after 500 ms and is
 * reported as discarded, while a longer one is reported as finished. isRecording and the two
 * timestamps are the shared state, and resetState clears them after either outcome. Detaching
 * cancels the pending dismiss and closes the dialog.
 */
package me.zennerel.moments.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.CustomToast
import app.ui.RecordingDialog
import app.core.AppState
import app.core.CallState
import app.model.types.ChannelScene
import app.util.PermissionUtils
import app.moments.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.common.widget.RecordAudioView
import java.util.concurrent.TimeUnit

class RecordAudioViewClick : LinearLayout {
    /**
     * 录音开始时间, 单位ms
     */
    private var recordStartTime: Long = 0
    /**
     * 录音结束时间, 单位ms
     */
    private var recordStopTime: Long = 0
    /**
     * Chooses what a click does: when true, the next click stops the recording.
     */
    private var isRecording: Boolean = false
    private var recordDialog: RecordingDialog? = null

    private var recordListener: RecordAudioView.RecordListener? = null

    /**
     * 录音时长容错
     */
    private var validDuration: Long = 1000

    fun setOnRecordListener(onRecordListener: RecordAudioView.RecordListener) {
        recordListener = onRecordListener
    }

    fun setValidDuration(validDuration: Long) {
        this.validDuration = validDuration
    }

    /**
     * 设置录音弹框触摸监听回调
     *
     * @param recordingTouchListener 回调接口
     */
    fun setOnDialogTouchListener(recordingTouchListener: RecordingDialog.RecordingTouchListener) {
        // Has no effect if initView returned early on a null context, since the dialog is then
        // never created.
        recordDialog?.setOnDialogTouchListener(recordingTouchListener)
    }

    fun setRecordButtonTip(recordButtonTip: String) {

    }

    private var mRecordLabel: TextView? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    /**
     * Holds the pending 500 ms dismiss so onDetachedFromWindow can cancel it.
     */
    private var delayDisposable: Disposable? = null

    private fun beginPressTimer() {
        recordDialog?.showShortState()
        // Dismisses on the main thread after 500 ms, so the short state stays visible briefly;
        // errors go to IgnoreErrorConsumer, which does nothing with them.
        delayDisposable = Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Long> { dismissDialog() }, IgnoreErrorConsumer)

        // State is cleared before onRecordDiscard, so listeners see no active recording.
        resetState()
        recordListener?.onRecordDiscard()
    }

    private object NoOpAction : () -> Unit {
        override fun invoke() {

        }
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {

        }
    }

    private fun initView(context: Context?) {
        // With a null context nothing is inflated and no click listener is set, so the label and
        // dialog stay null.
        if (context == null) return
        LayoutInflater.from(context).inflate(R.layout.layout_audio_record, this, true)
        mRecordLabel = findViewById(R.id.tv_record_label)

        recordDialog = RecordingDialog(context, R.style.Theme_RecordDialog, NoOpAction)
        recordDialog?.initViews()
        setOnClickListener {
            if (isRecording) stopRecording()
            else startRecording()
        }
    }

    fun setIsSupportClickRecord(isSupportClick: Boolean) {

    }

    /**
     * 录音弹框消失
     */
    private fun dismissDialog() {
        // Skips dismissing when the hosting activity is already destroyed; any other context is
        // dismissed without that check.
        if (context is Activity) {
            if (!(context as Activity).isDestroyed) {
                recordDialog?.dismiss()
            }
        } else {
            recordDialog?.dismiss()
        }
    }

    /**
     * 重置录音状态
     */
    private fun resetState() {
        isRecording = false
        recordStartTime = 0
        recordStopTime = 0
    }

    override fun onDetachedFromWindow() {
        // Cancelled first so the timer cannot call dismissDialog again after detach.
        delayDisposable?.dispose()
        dismissDialog()
        super.onDetachedFromWindow()
    }

    /***********************************************************************
     * record
     */
    private fun startRecording() {
        if (!canStartRecording()) return
        isRecording = true
        recordStartTime = System.currentTimeMillis()
        mRecordLabel?.text = "点击结束"
        // Toggled here and again in stopRecording, so selection follows recording on and off.
        this.isSelected = !this.isSelected
        recordListener?.onRecordStart()
        recordDialog?.startTimer()
        recordDialog?.showRecording(R.string.widget_recording_dialog_recording)
    }

    private fun stopRecording() {
        // Stopping always restores the label and selection; only the duration check below decides
        // between discard and finish.
        recordStopTime = System.currentTimeMillis()
        mRecordLabel?.text = "点击添加录音"
        this.isSelected = !this.isSelected
        // 录音时长短于有效时长
        if ((recordStopTime - recordStartTime) < validDuration) beginPressTimer()
        else cancelRecording()
    }

    private fun cancelRecording() {
        // A long enough recording ends here: the listener gets onRecordFinish, then the dialog
        // closes and the state is cleared.
        recordListener?.onRecordFinish()
        dismissDialog()
        resetState()
    }

    /**
     * Checks run in order: record permission, storage permission, live scene, then active call.
     * The first failure reports a code to the listener or shows a toast and returns false before
     * any state changes.
     */
    private fun canStartRecording(): Boolean {
        val application = AppState.application
        if (!PermissionUtils.hasAllPermissions(application, Manifest.permission.RECORD_AUDIO)) {
            // 缺少录音权限
            recordListener?.onRecordError(2307)
            return false
        }
        if (!PermissionUtils.hasAllPermissions(application, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 缺少存储写入权限
            recordListener?.onRecordError(2305)
            return false
        }
        val callBusiness = CallState.getCallBusiness()
        if (callBusiness == ChannelScene.LIVE_OWNER || callBusiness == ChannelScene.LIVE_GUEST) {
            CustomToast.showResource(application, R.string.audio_record_is_live, 0)
            return false
        }
        if (CallState.isInCall()) {
            CustomToast.showResource(application, R.string.audio_record_is_calling, 0)
            return false
        }
        return true
    }
}
