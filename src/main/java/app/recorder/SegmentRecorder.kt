/*
 * Records to a file through Mp3Recorder and ends each recording on its own after 60 seconds. start
 * begins writing, notes the wall-clock start time and arms a one-shot RxJava timer. stop halts
 * writing and disarms the timer without calling back. When the timer fires on the main thread,
 * onTimerElapsed stops the writer and passes the elapsed whole seconds to onRecordEnd.
 */
package app.recorder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 录制，60 秒后自动停止并回调录制时长（秒）
 */
class SegmentRecorder(file: File?, val onRecordEnd : (Int)->Unit) {

    private var writer = Mp3Recorder(file)

    private var startTime = 0.toLong()
    private var timer: Disposable? = null

    fun stop() {
        writer.stop2()

        cancelTimer()
    }

    @Throws(IOException::class)
    fun start() {

        writer.start2()
        startTime = System.currentTimeMillis()

        startTimer()
    }

    fun setRecordFile(file: File) {

        writer.setRecordFile(file)
    }

    private fun startTimer() {
        // Clearing any earlier timer keeps a restart from leaving two timers that would each call
        // back.
        cancelTimer()
        timer = Observable.timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { onTimerElapsed() }, ErrorIgnorer)
    }

    private fun cancelTimer() {
        if (timer?.isDisposed == false) {
            timer?.dispose()
        }

        // Nulling the reference makes a later cancel a no-op.
        timer = null
    }

    /**
     * Timer errors are swallowed, so such an error ends the wait without calling onRecordEnd.
     */
    private object ErrorIgnorer : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
        }
    }

    fun onTimerElapsed() {

        writer.stop2()

        // Integer division truncates, so 60,400 ms gives 60.
        val dur = ((System.currentTimeMillis() - startTime) / 1000).toInt()

        onRecordEnd(dur)

        // The timer has already fired, so this only clears the stored reference.
        cancelTimer()
    }
}
