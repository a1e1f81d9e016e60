package app.live.presenter

import app.model.types.AudioRoute
import e.a.x.b_2

/** 耳机监听 */
object HeadsetRouteFunction : b_2<Boolean, Boolean, AudioRoute> {

    /**
     * A wired headset wins over Bluetooth when both are true; DEFAULT applies only when neither is
     * true.
     */
    override fun a(earphoneHeadset: Boolean, bluetoothHeadset: Boolean): AudioRoute {
        return if (earphoneHeadset) {
            AudioRoute.EARPHONE
        } else if (bluetoothHeadset) {
            AudioRoute.BLUETOOTH
        } else {
            AudioRoute.DEFAULT
        }
    }

}
