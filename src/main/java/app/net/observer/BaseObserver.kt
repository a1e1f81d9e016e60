package app.net.observer

import network.error.ErrorHandler
import io.reactivex.Observer

abstract class BaseObserver<T> : Observer<T> {
    // Every error goes to the global handler first, then to the subclass
    final override fun onError(e: Throwable) {
        ErrorHandler.handleError(e)
        handleError(e)
    }

    abstract fun handleError(e: Throwable)
}
