/*
 * Streams raw call state integers from TelephonyManager as an RxJava Observable. On the main
 * thread, subscribe registers a TelephoneStateListener for call state changes. That listener
 * forwards each state to the emitter, and TelephoneCancellable stops listening when the stream is
 * disposed.
 */
package app.device.monitor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import java.lang.ref.WeakReference
import timber.log.Timber

@SuppressLint("NewApi")
class TelephoneEvent (context: Context) : ObservableOnSubscribe<Int> {

        private val contextRef = WeakReference<Context>(context)

        @Throws(Exception::class)
        override fun subscribe(e: ObservableEmitter<Int>) {
            // Called from any other thread, the subscriber only gets an IllegalStateException and
            // no listener is registered.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                val msg = "Expected to be called on the main thread but was " + Thread.currentThread().name
                e.onError(IllegalStateException(msg))
                return
            }

            val listener = TelephoneStateListener(e)
            val manager = contextRef.get()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            // Disposing the stream calls listen with LISTEN_NONE on the same listener, which ends
            // call-state updates for it.
            e.setCancellable(TelephoneCancellable(manager, listener))
        }

        class TelephoneCancellable(private val manager: TelephonyManager?, private val listener: TelephoneStateListener) : Cancellable {
            @Throws(Exception::class)
            override fun cancel() {
                if (manager != null) {
                    manager.listen(listener, PhoneStateListener.LISTEN_NONE)
                }
                Timber.d("telephone : cancel emiter and unregister listener")
            }
        }

        class TelephoneStateListener(private val emitter: ObservableEmitter<Int>) : PhoneStateListener() {

            /**
             * The state is forwarded unchanged; the incoming number is ignored.
             */
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                Timber.d("telephone : call state changed $state")
                emitter.onNext(state)
            }
        }
}
