/*
 * Exposes near/far proximity readings as an Observable backed by a new ProximityEvent.
 */
package app.device.monitor

import android.content.Context
import io.reactivex.Observable

/**
 * 距离传感器
 */
class RangeEvents {
    companion object Creator {
        fun create(context: Context):Observable<Boolean>{
            return Observable.create(ProximityEvent(context))
        }
    }
}
