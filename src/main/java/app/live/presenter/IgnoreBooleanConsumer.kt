package app.live.presenter

import e.a.x.f_2

object IgnoreBooleanConsumer : f_2<Boolean> {

    /**
     * The value is discarded; this consumer has no effect.
     */
    override fun a(t: Boolean) {}

}
