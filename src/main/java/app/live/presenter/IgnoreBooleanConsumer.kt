/*
 * An RxJava Consumer that drops every Boolean it receives.
 */
package app.live.presenter

import io.reactivex.functions.Consumer

object IgnoreBooleanConsumer : Consumer<Boolean> {

    override fun accept(t: Boolean) {}

}
