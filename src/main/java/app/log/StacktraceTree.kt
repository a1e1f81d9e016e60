/*
 * Timber tree that ignores the tag and message and prints only the throwable's stack trace, for
 * INFO, ERROR and ASSERT logs that carry one.
 */
package app.log

import android.util.Log
import timber.log.Timber

/**
 * 除VERBOSE、DEBUG、WARN级别外，带异常的日志打印其Stacktrace
 */
class StacktraceTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE ||
            priority == Log.DEBUG ||
            priority == Log.WARN || t == null
        ) return
        t.printStackTrace()
    }
}
