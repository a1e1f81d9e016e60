/*
 * Drives a gift presenter's countdown while holding the presenter only weakly. Each tick passes on
 * the remaining milliseconds and the finish resets the selection. Both do nothing once the
 * presenter has been collected.
 */
package app.live.presenter

import android.os.CountDownTimer
import java.lang.ref.WeakReference

class WeakCountDownTimer(presenter: LiveGiftPresenter, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    private val presenterRef: WeakReference<LiveGiftPresenter> = WeakReference(presenter)

    val presenter: LiveGiftPresenter?
        get() = presenterRef.get()

    override fun onFinish() {
        presenter?.resetSelection()
    }

    override fun onTick(millisUntilFinished: Long) {
        presenter?.onTimerTick(millisUntilFinished)
    }
}
