/*
 * Turns a press-and-hold or tap on the inflated button into RecordListener events while keeping a
 * RecordingDialog and the button text in step. A touch down first checks permissions and call
 * state; the long-click or click listener then starts the dialog's timer and fires onRecordStart.
 * Once startRecording has run, moves switch between the recording and cancel tips by finger
 * height. Release picks onRecordFinish, onRecordDiscard or nothing from press length and the tip
 * state. The state field holds 1 for idle, 2 for recording and 3 for the cancel zone.
 */
package me.zennerel.common.widget

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.core.AppState
import app.core.CallState
import app.base.common.R
import app.model.types.ChannelScene
import app.util.PermissionUtils
import app.ui.CustomToast
import app.ui.RecordingDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.widget_record_audio.view.*
import java.util.concurrent.TimeUnit

class RecordAudioView : FrameLayout {
    private var recording: Boolean = false
    private var finished: Boolean = false
    private var screenHeight: Int = 0
    // 时间记录
    private var pressTime: Long = 0
    private var releaseTime: Long = 0
    private var recordDialog: RecordingDialog? = null
    /**
     * Minimum press length in milliseconds; a release sooner than this is treated as a short press
     * rather than a finished recording.
     */
    var validDuration = 1000L
    private var recordListener: RecordListener? = null

    // 录音手指向上滑
    private var moveUp = false

    // 长按触发了录音的开始
    private var longPressTriggered = false

    private var clickRecordEnabled = false

    private var delayDisposable: Disposable? = null

    private var state = 1
    private val recordDialogTip: Int
        get() = if (moveUp) R.string.widget_recording_dialog_move_up else R.string.widget_recording_dialog_recording

    interface RecordListener {
        fun onRecordDiscard() {}

        fun onRecordStart() {}

        fun onRecordFinish() {}

        fun onRecordError(errorCode: Int) {}
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle) {
        initViews(context)
    }

    private fun resetState() {
        moveUp = false
        longPressTriggered = false
        recording = false
        finished = false
        updateTipForState(1)
    }

    fun abortRecord() {
        recordListener?.onRecordDiscard()
        dismissDialog()
        resetState()
    }

    fun cancelRecord() {
        recordListener?.onRecordFinish()
        dismissDialog()
        resetState()
    }

    /**
     * Shows the dialog's short state, then resets and fires onRecordDiscard at once, but leaves
     * the dialog up for 500 ms on the main thread before dismissing it; the handle is kept so that
     * detaching can dispose it.
     */
    fun scheduleDismissDialog() {
        recordDialog?.showShortState()
        // 延迟关闭对话框，错误直接忽略
        delayDisposable = Observable.timer(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Long> { dismissDialog() }, Consumer<Throwable> { })

        resetState()
        recordListener?.onRecordDiscard()
    }

    /**
     * Marks finished for onRelease, fires onRecordStart and starts the dialog's timer and tip;
     * both the long-click listener and the first click reach it.
     */
    private fun finishRecording() {
        finished = true
        recordListener?.onRecordStart()
        recordDialog?.startTimer()
        recordDialog?.showRecording(recordDialogTip)
    }

    override fun onDetachedFromWindow() {
        delayDisposable?.dispose()
        dismissDialog()
        super.onDetachedFromWindow()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        if (e != null) {
            val action = e.action
            val y = e.rawY
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning false on down means the view receives no further events of this
                    // gesture, so no long click or click fires.
                    if (!canStartRecord()) {
                        return false
                    }

                    updateTipForState(1)
                    pressTime = System.currentTimeMillis()
                }
                MotionEvent.ACTION_MOVE -> {
                    // recording is set only by startRecording, so moves before that call skip both
                    // the tip logic and the base handling.
                    if (!recording) {
                        // 长按逻辑没有触发时，在移动过程中不响应此事件
                        return false
                    }
                    if (isInCancelZone(y.toInt())) {
                        updateTipForState(3)
                        recordDialog?.showCancelState()
                    } else {
                        updateTipForState(2)
                        recordDialog?.showRecording(recordDialogTip)
                    }
                }
                // Up and cancel share onRelease, and any other action value aborts the session.
                MotionEvent.ACTION_UP  -> onRelease()
                MotionEvent.ACTION_CANCEL -> onRelease()
                else -> abortRecord()
            }
        }

        return super.onTouchEvent(e)
    }

    fun setIsSupportClickRecord(useClickFlag: Boolean) {
        this.clickRecordEnabled = useClickFlag
    }

    /**
     * Checked in order: moveUp without finished schedules the delayed dismissal, and moveUp
     * without recording dismisses and resets with no callback; otherwise press length decides.
     * With validDuration 1000, a press from 0 to 600 ms is short, while one from 0 to 1500 ms
     * fires onRecordFinish in state 2 and onRecordDiscard otherwise.
     */
    fun onRelease() {
        if (!finished && moveUp) {
            scheduleDismissDialog()
            return
        } else if (!recording && moveUp) {
            dismissDialog()
            resetState()
            return
        }
        releaseTime = System.currentTimeMillis()
        // 弹起时间跟按下时间间隔太短，是个无效点击
        if (releaseTime - pressTime < validDuration) {
            if (moveUp || !moveUp && longPressTriggered) {
                scheduleDismissDialog()
            }
        } else {
            when (state) {
                2      -> cancelRecord()
                3 -> abortRecord()
                else   -> abortRecord()
            }
        }
        moveUp = false
    }

    fun setOnDialogTouchListener(listener: RecordingDialog.RecordingTouchListener) {
        // 暂不处理对话框的触摸事件
    }

    private fun isInCancelZone(y: Int): Boolean {
        // Integer math in raw screen coordinates: with screenHeight 1920 the limit is 1920/5*4 =
        // 1536, so a finger at y 1536 or higher up the screen counts as cancelling.
        return y <= screenHeight / 5 * 4
    }

    private fun initViews(context: Context?) {
        if (context == null) {
            return
        }
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.widget_record_audio, this, true)
        val resources = context.resources
        val displayMetrics = resources?.displayMetrics
        screenHeight = displayMetrics?.heightPixels ?: 0
        // When the dialog invokes this callback and click recording is on, the callback is treated
        // as a release and the click toggle is cleared.
        recordDialog = RecordingDialog(context, R.style.Theme_RecordDialog) {
            if (clickRecordEnabled) {
                onRelease()
                longPressTriggered = false
            }
        }
        recordDialog?.initViews()
        // A hold sets moveUp so that onRelease treats the release as the end of a held session;
        // returning true consumes the long press, so no click follows on that touch.
        setOnLongClickListener(View.OnLongClickListener {
            moveUp = true
            longPressTriggered = false
            finishRecording()
            true
        })

        setOnClickListener {
            if ( !clickRecordEnabled) {
                return@setOnClickListener
            }
            // Clicks toggle: the first starts a session and sets longPressTriggered, and the
            // second only clears it.
            if ( !longPressTriggered) {
                finishRecording()
                longPressTriggered = true
            } else {
                longPressTriggered = false
            }
            moveUp = false
        }
    }

    fun startRecording() {
        recording = true
        updateTipForState(2)
    }

    /**
     * Runs on every touch down. The two permission checks report an error code to the listener,
     * while a live role or an active call shows a toast; any failure blocks the gesture.
     */
    fun canStartRecord(): Boolean {
        val context: Context = AppState.application
        if ( !PermissionUtils.hasAllPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            // 没有录音权限
            recordListener?.onRecordError(2307)
            return false
        }
        if ( !PermissionUtils.hasAllPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 没有存储权限
            recordListener?.onRecordError(2305)
            return false
        }
        val callBusiness = CallState.getCallBusiness()
        if (callBusiness == ChannelScene.LIVE_OWNER || callBusiness == ChannelScene.LIVE_GUEST) {
            CustomToast.showResource(context, R.string.audio_record_is_live, 0)
            return false
        } else if (CallState.isInCall()) {
            CustomToast.showResource(context, R.string.audio_record_is_calling, 0)
            return false
        }
        return true
    }

    private fun updateTipForState(newState: Int) {
        // Skipping an unchanged state means repeated moves in one zone don't rewrite the text; it
        // also means the state-2 text reflects moveUp only at the moment of change.
        if (state == newState) {
            return
        }
        state = newState
        when (state) {
            1 -> if (clickRecordEnabled) {
                tv_record_audio.text = "长按或点击录音"
            } else {
                tv_record_audio.text = "按住说话"
            }
            2 -> if (clickRecordEnabled) {
                if (moveUp) {
                    tv_record_audio.text = "松开结束"
                } else {
                    tv_record_audio.text = "点击结束"
                }
            } else {
                tv_record_audio.text = "松开结束"
            }
            3 -> tv_record_audio.text = "松开手指 取消发送"
        }
    }

    fun resetAll() {
        recording = false
        longPressTriggered = false
        dismissDialog()
        updateTipForState(1)
    }

    fun setOnRecordListener(onRecordListener: RecordListener) {
        recordListener = onRecordListener
    }

    fun setRecordButtonTip(recordButtonTip: String) {
        tv_record_audio.text = recordButtonTip
    }

    fun dismissDialog() {
        if (context is Activity) {
            // Activity.isDestroyed exists from API 17, so older versions dismiss without checking,
            // while newer ones skip a destroyed host.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if ( !(context as Activity).isDestroyed) {
                    recordDialog?.dismiss()
                }
            } else {
                recordDialog?.dismiss()
            }
        } else {
            recordDialog?.dismiss()
        }
    }
}
