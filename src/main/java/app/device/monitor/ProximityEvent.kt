/*
 * Turns proximity sensor readings into an RxJava stream of near/far Booleans. subscribe checks
 * that it runs on the main thread, then registers a ProximityListener at UI delay. Each reading
 * emits the result of isNear. When the stream is disposed, ProximityCancellable unregisters the
 * listener. A device without a proximity sensor gets a single false followed by completion.
 */
package app.device.monitor

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Looper
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * description:接近光传感器监听
 */
class ProximityEvent(context: Context) : ObservableOnSubscribe<Boolean> {
    /**
     * Holding the context weakly means a live subscription source does not keep it from being
     * collected.
     */
    private val contextRef = WeakReference<Context>(context)

    @SuppressLint("NewApi")
    @Throws(Exception::class)
    override fun subscribe(e: ObservableEmitter<Boolean>) {
        // Called off the main thread, subscribe only emits an error and registers nothing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val msg = "Expected to be called on the main thread but was " + Thread.currentThread().name
            e.onError(IllegalStateException(msg))
            return
        }

        val listener = ProximityListener(e)
        val manager = contextRef.get()?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (sensor != null) {
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            e.onNext(false)
            e.onComplete()
        }
        // The cancellable is set in both branches. Cancel does nothing when there is no sensor,
        // because nothing was registered.
        e.setCancellable ( ProximityCancellable(manager, sensor, listener) )

    }

    class ProximityCancellable(private val manager: SensorManager?, private val sensor: Sensor?, private val listener: ProximityListener) : Cancellable {

        @Throws(Exception::class)
        override fun cancel() {
            if (manager != null && sensor != null) {
                manager.unregisterListener(listener, sensor)
                Timber.d("proximity_sensor : cancel emiter and unregister listener")
            }
        }
    }

    class ProximityListener(private val emitter: ObservableEmitter<Boolean>) : SensorEventListener {

        @SuppressLint("InlinedApi")
        override fun onSensorChanged(event: SensorEvent) {
            emitter.onNext(isNear(event))
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }

        fun isNear(event: SensorEvent): Boolean {
            val distance = event.values[0]
            val sensor = event.sensor
            val maxRange = sensor.maximumRange
            // The threshold depends on the sensor's range. If maxRange is 1023 or more, a reading
            // is near when it is below 4.001. If maxRange is from 255 up to 1023, only 0 or less
            // counts as near. Otherwise the cutoff is the smaller of maxRange and 4.001: with
            // maxRange 1, a reading of 1 is far and 0 is near, and with maxRange 5, a reading of 3
            // is near.
            if (maxRange >= 1023) {
                return distance < 4.001f
            } else if (maxRange >= 255) {
                return distance <= 0.0f
            } else {
                return distance < if (maxRange > 4.001f) 4.001f else maxRange
            }
        }
    }
}
