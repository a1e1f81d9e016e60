package app.live.presenter

import e.a.x.f_2

object IgnoreErrorConsumer : f_2<Throwable> {

    /**
     * Errors are dropped here: nothing is logged or rethrown.
     */
    override fun a(t: Throwable) {}

}
