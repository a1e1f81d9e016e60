/*
 * Chooses the audio route from two headset flags, checked in a fixed order.
 */
package app.live.presenter

import app.model.types.AudioRoute
import io.reactivex.functions.BiFunction

/** 耳机监听 */
object HeadsetRouteFunction : BiFunction<Boolean, Boolean, AudioRoute> {

    override fun apply(earphoneHeadset: Boolean, bluetoothHeadset: Boolean): AudioRoute {
        // A wired earphone wins when both flags are set, so (true, true) gives EARPHONE, not
        // BLUETOOTH.
        return if (earphoneHeadset) {
            AudioRoute.EARPHONE
        } else if (bluetoothHeadset) {
            AudioRoute.BLUETOOTH
        } else {
            AudioRoute.DEFAULT
        }
    }

}
