/*
 * Swallows any Throwable passed to it, without logging or rethrowing.
 */
package app.live.presenter

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {}

}
