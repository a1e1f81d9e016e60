package app.net.observer.impl

import app.net.observer.BaseObserver
import io.reactivex.disposables.Disposable

open class SilentObserver<T> : BaseObserver<T>() {
    override fun a() {

    }

    override fun a(d: Disposable) {

    }

    override fun b(t: T) {

    }

    override fun handleError(e: Throwable) {

    }
}
