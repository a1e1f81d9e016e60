package app.net.observer

import network.error.ErrorHandler
import e.a.m_2

abstract class BaseObserver<T> : m_2<T> {
    // Every error goes to the global handler first, then to the subclass
    final override fun a(e: Throwable) {
        ErrorHandler.handleError(e)
        handleError(e)
    }

    abstract fun handleError(e: Throwable)
}
