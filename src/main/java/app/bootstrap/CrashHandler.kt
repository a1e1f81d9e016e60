/*
 * Records uncaught exceptions to a file before passing them on. The handler present at
 * construction becomes the delegate, and setDefaultUncaughthandler can replace it.
 * uncaughtException writes the stack frames to a timestamped file in FileManager.getLarkLogDir(),
 * then forwards to the delegate or kills the process if there is none.
 */
package app.bootstrap

import android.os.Process
import app.core.AppState
import app.util.FileManager
import kotlin.text.Charsets
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CrashHandler : Thread.UncaughtExceptionHandler {

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    private class CrashLogWriter(private val throwable: Throwable) : Runnable {

        override fun run() {
            try {
                // Second-level timestamps, so two crashes in the same second append to one file.
                val df = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ENGLISH)
                val time = df.format(Date())
                val error = File(FileManager.getLarkLogDir(), "crash-$time.log")
                if (!error.exists()) {
                    error.createNewFile()
                }
                val os = FileOutputStream(error, true)
                val elements = throwable.stackTrace
                for (element in elements) {
                    // Only the stack frames are written, not the message or causes.
                    os.write(element.toString().toByteArray(Charsets.UTF_8))
                }
                os.flush()
                os.close()
            } catch (ignored: Exception) {
            }

        }
    }

    init {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    private fun reportCrash(throwable: Throwable?) {
        if (throwable != null) {
            // Written on the crashing thread before delegating, so the file is complete before the
            // process ends.
            CrashLogWriter(throwable).run()
        }
    }

    fun setDefaultUncaughthandler(defaultHandler: Thread.UncaughtExceptionHandler?) {
        this.defaultHandler = defaultHandler
    }

    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        reportCrash(throwable)
        if (defaultHandler != null) {
            defaultHandler!!.uncaughtException(thread, throwable)
        } else {
            Process.killProcess(Process.myPid())
        }
    }
}
