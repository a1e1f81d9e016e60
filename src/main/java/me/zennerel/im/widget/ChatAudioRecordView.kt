/*
 * A press-and-hold button that drives voice recording through a RecordListener and a
 * RecordingDialog. Pressing starts a recording, sliding the finger off the view arms cancellation,
 * and releasing either finishes or cancels it. onTouchEvent holds the state machine: recordState
 * (0 idle, 1 recording with the finger inside, 2 finger outside) and isRecording carry over
 * between the DOWN, MOVE and UP events of one gesture. A press is accepted only when
 * canStartRecording passes and at least 500 ms have passed since the last release. Every
 * constructor builds the dialog once, and it is torn down with any pending timer when the view
 * leaves the window.
 */
package me.zennerel.im.widget

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import app.core.AppState
import app.core.CallState
import app.model.types.ChannelScene
import app.util.PermissionUtils
import com.app.im.R
import app.ui.CustomToast
import app.ui.RecordingDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class ChatAudioRecordView : AppCompatTextView {

    private var recordState = 0

    private var recordListener: RecordListener? = null

    fun setOnRecordListener(recordListener: RecordListener?) {
        this.recordListener = recordListener
    }

    /**
     * Both hold wall-clock milliseconds. Their difference at release decides between finish and
     * cancel, and releaseTime also gates the next press.
     */
    private var pressTime: Long = 0
    private var releaseTime: Long = 0

    private var isRecording = false

    private var mRecordDialog: RecordingDialog? = null
    private var timerSubscription: Disposable? = null

    private val vTouch = RectF()
    /**
     * Minimum hold in milliseconds for a recording to count. With the default 1500, a release 1200
     * ms after the press is reported as onRecordCancel, and one at 2000 ms as onRecordFinish.
     */
    private var validDuration: Long = 1500

    fun setValidDuration(validDuration: Long) {
        this.validDuration = validDuration
    }

    interface RecordListener {
        fun onRecordStart()
        fun onRecordFinish()
        fun onRecordCancel()
        fun onPermissionDenied(requestCode: Int)
    }

    private fun initDialog() {
        // The dialog's callback is empty, so every outcome is reported from onTouchEvent, not from
        // the dialog.
        mRecordDialog = RecordingDialog(context, R.style.Theme_RecordDialog) { }
        mRecordDialog?.initViews()
    }

    /**
     * After this reset a following MOVE is ignored, and an UP takes the early-return path without
     * calling the listener.
     */
    fun dismissDialog() {
        isRecording = false
        mRecordDialog?.dismiss()
        recordState = 0
    }

    /**
     * The checks run in order and stop at the first failure: no listener, missing microphone
     * permission, missing storage permission, being a live-room owner or guest, then being in a
     * call. The two permission failures go to the listener, each with its own request code; the
     * other failures only show a toast.
     */
    private fun canStartRecording(): Boolean {
        if (recordListener == null) {
            CustomToast.showResource(context, R.string.audio_record_failed, Toast.LENGTH_SHORT)
            return false
        }
        // Permissions and toasts here use the application object, not this view's context.
        val context = AppState.application
        if (!PermissionUtils.hasAllPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            recordListener?.onPermissionDenied(2307)
            return false
        }
        if (!PermissionUtils.hasAllPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            recordListener?.onPermissionDenied(2305)
            return false
        }
        val business = CallState.getCallBusiness()
        if (business == ChannelScene.LIVE_OWNER || business == ChannelScene.LIVE_GUEST) {
            CustomToast.showResource(context, R.string.audio_record_is_live, Toast.LENGTH_SHORT)
            return false
        }
        if (CallState.isInCall()) {
            CustomToast.showResource(context, R.string.audio_record_is_calling, Toast.LENGTH_SHORT)
            return false
        }
        return true
    }

    /**
     * Shows the dialog's short-recording state, then dismisses the dialog 500 ms later on the main
     * thread; timer errors are swallowed. The Disposable is kept so that onDetachedFromWindow can
     * cancel a pending dismissal.
     */
    private fun scheduleDismiss() {
        mRecordDialog?.showShortState()
        timerSubscription = Observable
                .timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> { mRecordDialog?.dismiss() }, Consumer<Throwable> { })
    }

    /**
     * Disposing first stops a pending timer from touching the dialog after the view is gone.
     */
    override fun onDetachedFromWindow() {
        timerSubscription?.dispose()
        mRecordDialog?.dismiss()
        super.onDetachedFromWindow()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                //距上次松开不足500毫秒时忽略本次按下
                if (System.currentTimeMillis() - releaseTime < 500) {
                    recordState = 0
                    // Returning false from DOWN means this view receives no further events of the
                    // gesture, so no MOVE or UP follows.
                    return false
                }
                // A refused start also returns false, so the rest of that gesture is not delivered
                // here.
                if (!canStartRecording()) {
                    return false
                }
                setTextColor(ContextCompat.getColor(this.context, R.color.im_chat_record_view_text_color_pressed))
                setBackgroundResource(R.drawable.im_chat_record_view_pressed)
                recordState = 1
                isRecording = true
                recordListener?.onRecordStart()
                mRecordDialog?.startTimer()
                mRecordDialog?.showRecording(R.string.widget_recording_dialog_move_up)
                setText("\u677e\u5f00\u7ed3\u675f")
                // Stamped after the listener and dialog have started, so the measured hold does
                // not include their startup time.
                pressTime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_MOVE -> {
                if (!isRecording)
                    return true

                // Raw coordinates are relative to the screen, matching the bounds isTouchInside
                // builds. Moving back inside turns state 2 into 1 again, so cancellation is only
                // decided at release.
                if (isTouchInside(this, event.rawX, event.rawY)) {
                    recordState = 1
                    mRecordDialog?.showRecording(R.string.widget_recording_dialog_move_up)
                } else {
                    recordState = 2
                    mRecordDialog?.showCancelState()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Stamped before any early return, so even a release with no recording starts the
                // 500 ms guard for the next press.
                releaseTime = System.currentTimeMillis()
                mRecordDialog?.dismiss()
                setTextColor(ContextCompat.getColor(this.context, R.color.im_chat_record_view_text_color_default))
                setBackgroundResource(R.drawable.im_chat_record_view_default)
                setText("\u6309\u4f4f\u8bf4\u8bdd")
                if (!isRecording) {
                    recordState = 0
                    isRecording = false
                    return true
                }
                // State 2 cancels whatever the duration; only state 1 compares the hold time with
                // validDuration.
                if (recordState == 2) {
                    recordListener?.onRecordCancel()
                } else if (recordState == 1) {
                    if (releaseTime - pressTime < validDuration) {
                        scheduleDismiss()
                        recordListener?.onRecordCancel()
                    } else {
                        recordListener?.onRecordFinish()
                    }
                }
                recordState = 0
                isRecording = false
            }
        }
        return true
    }

    /**
     * Fills the reused vTouch with the view's on-screen rectangle, so no object is allocated on
     * each MOVE event.
     */
    private fun isTouchInside(view: View, x: Float, y: Float): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        vTouch.left = location[0].toFloat()
        vTouch.top = location[1].toFloat()
        vTouch.right = (location[0] + view.width).toFloat()
        vTouch.bottom = (location[1] + view.height).toFloat()
        return vTouch.contains(x, y)
    }

    constructor(context: Context) : super(context) {
        initDialog()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initDialog()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initDialog()
    }
}
