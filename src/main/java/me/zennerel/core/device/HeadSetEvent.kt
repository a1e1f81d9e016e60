/*
 * Turns wired headset plug broadcasts into an RxJava stream of Boolean values. A main-thread
 * subscription first emits the AudioManager's current wired headset state, then registers a
 * receiver for ACTION_HEADSET_PLUG. Disposing the stream unregisters that receiver while the
 * weakly held context is still reachable.
 */
package me.zennerel.core.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * 耳机上下线状态
 */
class HeadSetEvent(context: Context) : ObservableOnSubscribe<Boolean> {

    private val contextRef: WeakReference<Context> = WeakReference(context)

    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        // 只能在主线程订阅
        if (Looper.myLooper() != Looper.getMainLooper()) {
            emitter.onError(IllegalStateException("Expected to be called on the main thread but was ${Thread.currentThread().name}"))
            return
        }

        val context = contextRef.get()
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager == null)
            emitter.onNext(false)
        else
            emitter.onNext(audioManager.isWiredHeadsetOn)

        val headSetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // State 0 emits false and state 1 emits true; a broadcast without the extra, or
                // with any other value, emits nothing.
                if (intent.hasExtra("state")) {
                    when {
                        intent.getIntExtra("state", 0) == 0 -> emitter.onNext(false)
                        intent.getIntExtra("state", 0) == 1 -> emitter.onNext(true)
                    }
                }
            }
        }
        // Registered before the cancellable is set; with a collected context, no receiver is
        // registered.
        context?.registerReceiver(headSetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))

        emitter.setCancellable(object : Cancellable {
            override fun cancel() {
                contextRef.get()?.unregisterReceiver(headSetReceiver)
                Timber.d("headSet : cancel emiter and unregister receiver")
            }
        })
    }
}
