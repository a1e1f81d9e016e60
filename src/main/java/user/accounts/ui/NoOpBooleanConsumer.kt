/*
 * Consumer that accepts a possibly null Boolean and ignores it.
 */
package user.accounts.ui

import io.reactivex.functions.Consumer

object NoOpBooleanConsumer : Consumer<Boolean> {
    override fun accept(t: Boolean?) {}
}
