/*
 * Turns Bluetooth adapter, connection and bond broadcasts into an RxJava stream of Boolean values.
 * Subscribing on the main thread builds a receiver whose construction emits a starting value from
 * the default adapter. The receiver is then registered for three actions, so each later broadcast
 * emits true or false. Disposing the stream unregisters the receiver through the cancellable,
 * which is set before registration.
 */
package me.zennerel.core.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * 蓝牙耳機連接狀態
 */
class BluetoothHeadsetEvent(context: Context) : ObservableOnSubscribe<Boolean> {

    /**
     * Held weakly so a subscription does not keep the context alive; every use goes through get(),
     * and the step is skipped when it returns null.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        // 只能在主線程訂閱
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The error ends the stream before any receiver exists, so this path has nothing to
            // cancel.
            emitter.onError(IllegalStateException("Expected to be called on the main thread but was ${Thread.currentThread().name}"))
            return
        }

        val receiver = object : BroadcastReceiver() {
            // Runs while the receiver object is built, so the starting value is emitted
            // synchronously inside subscribe, before the cancellable is set and before
            // registration; if the context is already gone, no starting value is emitted.
            init {
                // 檢查是否有綁定過的耳機
                if (contextRef.get() != null) {
                    var isHeadSet = false
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    // Any bonded device counts, whatever its type: an adapter that is on with 2
                    // bonded devices gives true, while an adapter that is off gives false even
                    // with bonded devices.
                    if (adapter != null && adapter.state == BluetoothAdapter.STATE_ON
                            && adapter.bondedDevices.size > 0) {
                        isHeadSet = true
                    }
                    Timber.d("bluetooth : firstHeadset=$isHeadSet adapter?.state=${adapter?.state}")
                    emitter.onNext(isHeadSet)
                }
            }

            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                // Stays false unless a branch below sets it, so each broadcast received emits a
                // value, and an adapter state change always emits false.
                var isBluetooth = false

                // The non-null assertions below hold because action matched a non-null constant,
                // which can only happen when intent is non-null.
                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    when (intent!!.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )) {
                        BluetoothAdapter.STATE_OFF -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_OFF")
                        }
                        BluetoothAdapter.STATE_ON -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_ON")
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_TURNING_OFF")
                        }
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_TURNING_ON")
                        }
                        else -> {
                            Timber.d("bluetooth : ACTION_STATE_CHANGED BluetoothAdapter else")
                        }
                    }
                } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED == action) {
                    // Only STATE_CONNECTED yields true; the other states, or a missing extra read
                    // as BluetoothAdapter.ERROR, leave false.
                    when (intent!!.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.ERROR
                    )) {
                        BluetoothAdapter.STATE_CONNECTED -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_CONNECTED")
                            isBluetooth = true
                        }
                        BluetoothAdapter.STATE_CONNECTING -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_CONNECTING")
                        }
                        BluetoothAdapter.STATE_DISCONNECTED -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_DISCONNECTED")
                        }
                        BluetoothAdapter.STATE_DISCONNECTING -> {
                            Timber.d("bluetooth : BluetoothAdapter.STATE_DISCONNECTING")
                        }
                        else -> {
                            Timber.d("bluetooth : ACTION_CONNECTION_STATE_CHANGED BluetoothAdapter else")
                        }
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                    // BOND_BONDED yields true; bonding, BOND_NONE or a missing extra leave false.
                    when (intent!!.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothAdapter.ERROR
                    )) {
                        BluetoothDevice.BOND_BONDED -> {
                            Timber.d("bluetooth : BluetoothDevice.BOND_BONDED")
                            isBluetooth = true
                        }
                        BluetoothDevice.BOND_BONDING -> {
                            Timber.d("bluetooth : BluetoothDevice.BOND_BONDING")
                        }
                        BluetoothDevice.BOND_NONE -> {
                            Timber.d("bluetooth : BluetoothDevice.BOND_NONE")
                        }
                        else -> {
                            Timber.d("bluetooth : BluetoothDevice else")
                        }
                    }
                }

                // Example: a device that finishes bonding emits true, and a later
                // STATE_TURNING_OFF broadcast emits false.
                emitter.onNext(isBluetooth)
            }
        }

        // On dispose, the receiver is unregistered only if the context is still reachable.
        emitter.setCancellable(object : Cancellable {
            override fun cancel() {
                contextRef.get()?.unregisterReceiver(receiver)
                Timber.d("bluetooth : cancel emiter and unregister receiver")
            }
        })

        // When the context is gone, nothing is registered and no further values arrive.
        contextRef.get()?.also { context ->
            val filter = IntentFilter()
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            context.registerReceiver(receiver, filter)
        }
    }

}
