/*
 * An error consumer that prints each throwable's stack trace and nothing more.
 */
package account.presenter

import io.reactivex.functions.Consumer

object PrintErrorConsumer : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
