/*
 * Exposes call states as an RxJava Observable of Int backed by TelephoneEvent. Subscription must
 * happen on the main thread, or the stream ends with an IllegalStateException.
 */
package app.device.monitor

import android.annotation.SuppressLint
import android.content.Context
import io.reactivex.Observable

/**
 * 电话监听
 */

class TelephoneEvents {
    companion object Creator {

        /**
         * 电话状态
         * [TelephonyManager.CALL_STATE_IDLE]挂断电话
         * [TelephonyManager.CALL_STATE_OFFHOOK]接通电话
         * [TelephonyManager.CALL_STATE_RINGING]来电响铃
         */
        @SuppressLint("MissingPermission")
        fun create(context: Context): Observable<Int> {
            return Observable.create(TelephoneEvent(context))
        }
    }
}
