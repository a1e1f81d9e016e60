/*
 * Wraps a fresh HeadSetEvent source in an RxJava Observable of Boolean on each create call.
 */
package app.device.monitor

import android.content.Context
import io.reactivex.Observable
import me.zennerel.core.device.HeadSetEvent

class HeadsetEvents {
    companion object Creator{
        fun create(context: Context): Observable<Boolean>{
            return Observable.create(HeadSetEvent(context))
        }
    }}
