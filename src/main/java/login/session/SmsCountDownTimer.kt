package login.session

import android.os.CountDownTimer
import android.widget.TextView

/**
 * Countdown timer that updates the label of the SMS verification button.
 */
class SmsCountDownTimer(
    millisInFuture: Long,
    countDownInterval: Long,
    private val tv: TextView?,
    private val idleText: String
) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * The countdown steps once per second.
     */
    constructor(tv: TextView, millisInFuture: Long) : this(millisInFuture, 1000L, tv, "重新获取")

    /**
     * Called when the timer finishes.
     */
    override fun onFinish() {
        // A null view makes both callbacks no-ops.
        tv?.apply {
            isEnabled = true
            text = "获取验证码"
        }
    }

    /**
     * Updates the countdown text while the timer runs.
     */
    override fun onTick(millisUntilFinished: Long) {
        tv?.apply {
            // Integer division truncates, so 59500 ms left shows "(59)" followed by idleText. The
            // button stays disabled until onFinish re-enables it.
            text = "(${millisUntilFinished / 1000})$idleText"
            isEnabled = false
        }
    }
}
