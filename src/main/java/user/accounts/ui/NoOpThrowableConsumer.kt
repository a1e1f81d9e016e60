/*
 * Error consumer that swallows any Throwable it is given, doing nothing.
 */
package user.accounts.ui

import io.reactivex.functions.Consumer

object NoOpThrowableConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {}
}
