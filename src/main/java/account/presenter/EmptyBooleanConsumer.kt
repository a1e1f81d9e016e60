/*
 * A Boolean consumer that accepts any value and does nothing.
 */
package account.presenter

import io.reactivex.functions.Consumer

object EmptyBooleanConsumer : Consumer<Boolean> {
    override fun accept(aBoolean: Boolean) {}
}
