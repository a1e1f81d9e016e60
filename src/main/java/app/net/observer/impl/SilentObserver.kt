/*
 * Subscribes to a stream while ignoring every event; errors still pass through the global handler
 * in BaseObserver.onError.
 */
package app.net.observer.impl

import app.net.observer.BaseObserver
import io.reactivex.disposables.Disposable

open class SilentObserver<T> : BaseObserver<T>() {
    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {

    }

    override fun onNext(t: T) {

    }

    override fun handleError(e: Throwable) {

    }
}
