/*
 * Shows short messages as a system toast when notifications are enabled, and otherwise as a view
 * added straight to the WindowManager. Overlay toasts go into one shared queue. A single loop
 * runnable on a shared handler shows the queue head, posts its removal, and posts itself again
 * after the head's duration. pendingCount acts as the loop's running flag, so show2 starts the
 * loop only when it is idle. Overlay toasts need the view that makeText or makeTextRes inflates.
 */
package app.ui

import keep.peiwo.peiwo.R
import android.support.v4.app.NotificationManagerCompat
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

open class CustomToast(val context: Context) {
    private var view: View? = null
    private var duration = 0
    private var windowManager: WindowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams().apply {
        height = WindowManager.LayoutParams.WRAP_CONTENT
        width = WindowManager.LayoutParams.WRAP_CONTENT
        format = PixelFormat.TRANSLUCENT
        packageName = context.applicationContext.packageName
        windowAnimations = android.R.style.Animation_Toast
        // API 26 and above use the overlay type, API 25 (above N and below O) uses TYPE_PHONE, and
        // API 24 and lower use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            type = WindowManager.LayoutParams.TYPE_PHONE
        } else {
            type = WindowManager.LayoutParams.TYPE_TOAST
        }
        setTitle("Toast")
        // The window is neither touchable nor focusable, so taps and key input reach the windows
        // beneath the toast.
        flags = (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        
        this.y = context.resources.getDimensionPixelSize(R.dimen.pwtoast_y_default)

        gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
    }
    private val lock = Any()
    private fun getDuration(): Int {
        // LENGTH_SHORT maps to 1000 ms and any other value, such as LENGTH_LONG, maps to 5000 ms.
        // That is both the time the view stays attached and the gap before the loop moves on.
        return if (duration == Toast.LENGTH_SHORT) 1000 else 5000
    }

    fun setText(s: CharSequence) {
        if (view == null) {
            throw RuntimeException("This Toast was not created with Toast.makeText()")
        }
        val tvMessage = view?.findViewById<TextView>(R.id.tv_message)
        if (tvMessage == null) {
            throw RuntimeException("This Toast was not created with Toast.makeText()")
        } else {
            tvMessage.text = s
        }
    }

    fun setWindowParams(layoutParams: WindowManager.LayoutParams) {
        this.layoutParams = layoutParams
    }

    fun show2() {
        // The toast is queued first. The loop is posted only when pendingCount shows it idle.
        queue.offer(this)
        if (pendingCount.get() == 0) {
            pendingCount.incrementAndGet()
            handler.post(loopRunnable)
        }
    }

    private val addViewRunnable = object : Runnable {
        override fun run() {
            synchronized(lock) {
                if (view == null) return
                try {
                    // A view that still has a parent is removed first, because WindowManager
                    // rejects adding a view that is already attached.
                    if (view?.parent != null) {
                        windowManager?.removeView(view)
                    }
                    // Any exception from addView is swallowed, and the toast then stays at the
                    // queue head until its removal runnable runs.
                    windowManager?.addView(view, layoutParams)
                } catch (e: Exception) { }
            }
        }
    }

    private val removeViewRunnable = object : Runnable {
        override fun run() {
            if (view == null) return
            if (view?.parent != null) {
                windowManager?.removeView(view)
                // The queue head is dropped only here, after its view leaves the window or fails to
                // be added. That lets the loop reach the next toast.
            }
            queue.poll()
        }
    }

    companion object {
        fun showText(context: Context?, s: String?, duration: Int) {
            if (context == null || s == null) return
            if (context is Activity && context.isFinishing) return
            val compat = NotificationManagerCompat.from(context)
            // With notifications allowed, the system toast is used. Otherwise the overlay toast is
            // queued directly on API 24 and lower, and on newer APIs only when overlay drawing is
            // permitted; in every other case the message is dropped.
            if (compat.areNotificationsEnabled()) {
                ToastReflector.makeText(context, s, duration).show()
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                makeText(context, s, duration).show2()
            } else {
                if (Settings.canDrawOverlays(context)) {
                    makeText(context, s, duration).show2()
                }
            }
        }
        fun makeText(context: Context, s: CharSequence, duration: Int): CustomToast {
            val customToast = CustomToast(context)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.widget_toast, null as ViewGroup?)
            val tv = view.findViewById<TextView>(R.id.tv_message)
            tv.text = s
            customToast.view = view
            customToast.duration = duration
            return customToast
        }
        /**
         * 0 means the loop is idle. show2 sets it to 1 when it posts the loop, and cancelAll sets
         * it back to 0.
         */
        var pendingCount: AtomicInteger = AtomicInteger(0)
        fun showResource(context: Context?, resId: Int, duration: Int) {
            if (context == null) return
            if (context is Activity && context.isFinishing) return
            val compat = NotificationManagerCompat.from(context)
            if (compat.areNotificationsEnabled()) {
                ToastReflector.makeTextRes(context, resId, duration).show()
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                makeTextRes(context, resId, duration).show2()
            } else {
                if (Settings.canDrawOverlays(context)) {
                    makeTextRes(context, resId, duration).show2()
                }
            }
        }
        fun makeTextRes(context: Context, resId: Int, duration: Int): CustomToast {
            val s = context.resources.getText(resId)
            return makeText(context, s, duration)
        }
        fun cancelAll() {
            // Runnables already posted to the handler stay posted, so a toast on screen still
            // leaves after its duration.
            pendingCount.set(0)
            queue.clear()
        }

        /**
         * It is created without a looper, so it binds to the looper of the thread that first
         * initializes the companion, and every add and remove runs on that thread.
         */
        private val handler = Handler()
        private val queue = LinkedBlockingQueue<CustomToast>()
        private val loopRunnable = object : Runnable {
            override fun run() {
                val peek = queue.peek()
                if (peek == null) {
                    // An empty queue ends the loop and resets pendingCount, so the next show2
                    // restarts it.
                    pendingCount.set(0)
                    return
                }
                handler.post(peek.addViewRunnable)
                // Removal and the next loop step share the same delay, but removal is posted
                // first, so it runs first. Example: a LENGTH_SHORT head is added now and removed
                // at about 1000 ms, and then the loop peeks at the next toast.
                handler.postDelayed(peek.removeViewRunnable, peek.getDuration().toLong())
                handler.postDelayed(this, peek.getDuration().toLong())
            }
        }
    }
}
