/*
 * Shows a full-screen, non-cancelable dialog during audio recording, with three visual states:
 * recording (an animation and a counter from 0:01 to 0:59), cancel, and too short. initViews must
 * run before the state methods, because until then every view reference is null and their updates
 * do nothing. Each state method shows the dialog if it is hidden. Touches go to an optional
 * listener, and a tap on the click area calls onCancelAction.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v4.content.ContextCompat
import keep.peiwo.peiwo.R
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class RecordingDialog(context: Context, theme: Int, val onCancelAction: () -> Unit) : Dialog(context, theme) {
    // 录音状态显示
    private var statusText: TextView? = null
    // 录音状态图片
    private var animationView: ImageView? = null
    // 录音时间
    private var timeText: TextView? = null
    // 录音时间定时器
    private var timerDisposable: Disposable? = null
    // 点击区域
    private var cancelView: View? = null
    // 手势监听
    private var touchListener: RecordingTouchListener? = null

    object TimerErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {

        }
    }

    /**
     * The listener receives every event before the dialog's views do, including events those views
     * consume, so a gesture can be followed across the whole window.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        touchListener?.onTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Window attributes are set after super.show(). They make the dialog cover the whole screen,
     * anchored to the bottom, with the decor view's padding removed.
     */
    override fun show() {
        super.show()
        window?.apply {
            val params = attributes
            params.gravity = Gravity.BOTTOM
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            decorView.setPadding(0, 0, 0, 0)
            attributes = params
        }
    }

    fun initViews() {
        val root = LayoutInflater.from(context).inflate(R.layout.widget_recording_audio, null)
        setContentView(root)
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        statusText = root?.findViewById(R.id.tv_record_audio)
        animationView = root?.findViewById(R.id.iv_record_audio)
        root?.findViewById<LinearLayout>(R.id.fl_record_audio) is LinearLayout
        timeText = root?.findViewById(R.id.tv_count_time)
        cancelView = root?.findViewById(R.id.v_click)
        cancelView?.let {
            // throttleFirst drops taps that arrive within one second of a handled one, so
            // onCancelAction runs at most once in any one-second window.
            RxView.clicks(it).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
                onCancelAction()
            })
        }
    }

    fun setOnDialogTouchListener(listener: RecordingTouchListener) {
        touchListener = listener
    }

    /**
     * Stops the animation before swapping the image, so the recording animation is not left
     * running.
     */
    fun showCancelState() {
        if (!isShowing) {
            show()
        }
        timeText?.visibility = View.INVISIBLE
        statusText?.setText(R.string.widget_recording_dialog_cancel)
        statusText?.setTextColor(ContextCompat.getColor(context, R.color.recording_dialog_text_color_cancel))
        (animationView?.drawable as? AnimationDrawable)?.stop()
        animationView?.setImageResource(R.drawable.widget_recording_dialog_cancel)
    }

    fun showShortState() {
        if (!isShowing) {
            show()
        }
        timeText?.visibility = View.INVISIBLE
        statusText?.setText(R.string.widget_recording_dialog_short)
        statusText?.setTextColor(ContextCompat.getColor(context, R.color.recording_dialog_text_color_default))
        (animationView?.drawable as? AnimationDrawable)?.stop()
        animationView?.setImageResource(R.drawable.widget_recording_dialog_short)
    }

    interface RecordingTouchListener {
        fun onTouch(event: MotionEvent)
    }


    /**
     * Disposes any running timer and shows 0:00, then ticks every second starting now. The first
     * tick (0) shows 0:01 at once and tick 58 shows 0:59. From tick 59 on, the text stays at 0:59
     * while the interval keeps running until resetTimer.
     */
    fun startTimer() {
        resetTimer()
        timerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    val count = it + 1L
                    val interval = 60
                    if (count < interval) {
                        timeText?.text = String.format("0:%02d", count % interval)
                    }
                }, TimerErrorConsumer)
    }

    /**
     * Restarts the current image if it is an AnimationDrawable; otherwise it sets the recording
     * animation resource and starts that.
     */
    fun showRecording(resId: Int) {
        if (!isShowing) {
            show()
        }
        timeText?.visibility = View.VISIBLE
        statusText?.setText(resId)
        statusText?.setTextColor(ContextCompat.getColor(context, R.color.recording_dialog_text_color_default))
        val d = animationView?.drawable
        if (d is AnimationDrawable) {
            d.start()
        } else {
            animationView?.setImageResource(R.drawable.widget_recording_dialog_animation)
            (animationView?.drawable as? AnimationDrawable)?.start()
        }
    }

    fun resetTimer() {
        timeText?.text = "0:00"
        val timer = timerDisposable
        if (timer != null && !timer.isDisposed) {
            timer.dispose()
        }
    }

    /**
     * Stops the timer first, so that no tick updates the text of a dismissed dialog.
     */
    override fun dismiss() {
        resetTimer()
        super.dismiss()
    }
}
