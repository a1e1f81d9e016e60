package app.log

import timber.log.Timber

/**
 * The app's log calls, written to the Timber trees planted at start.
 */
object Logger {
    @JvmStatic fun info(msg: String?) = Timber.i(msg)
    @JvmStatic fun i(msg: String?) = Timber.i(msg)
    @JvmStatic fun log(msg: String?) = Timber.d(msg)
    @JvmStatic fun d(msg: String?) = Timber.d(msg)
    @JvmStatic fun debug(msg: String?) = Timber.d(msg)
    @JvmStatic fun warn(msg: String?) = Timber.w(msg)
    @JvmStatic fun w(msg: String?) = Timber.w(msg)
    @JvmStatic fun e(msg: String?) = Timber.e(msg)
    @JvmStatic fun error(msg: String?) = Timber.e(msg)
}
