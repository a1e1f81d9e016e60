/*
 * Builds system toasts and, on API 25 only, swaps the handler inside the toast's TN object for a
 * wrapper that swallows exceptions thrown while handling messages. The private fields mTN and
 * mHandler are looked up once by reflection when the object initializes. If that lookup fails,
 * both fields stay null and toasts are returned unchanged.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Message
import android.widget.Toast
import java.lang.reflect.Field

object ToastReflector {

    private var toastTnField: Field? = null
    private var toastHandlerField: Field? = null

    init {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            try {
                // 得到 TN 类型的 mTN 字段
                toastTnField = Toast::class.java.getDeclaredField("mTN")
                toastTnField?.isAccessible = true

                // 得到 mTN.mHandler 字段
                // 这个 mHandler 是需要注入我们自己的 Handler 的地方
                toastHandlerField = toastTnField?.type?.getDeclaredField("mHandler")
                toastHandlerField?.isAccessible = true
            } catch (e: Exception) {
                /* ignore */
            }

        }
    }

    private fun injectHandler(toast: Toast) {
        try {
            // 只有 mTN.mHandler 是 Handler 时才替换
            val tn = toastTnField?.get(toast)
            // A null TN or any reflection error ends here without replacing anything.
            val originHandler = toastHandlerField?.get(tn) as? Handler ?: return
            // The wrapper is built with Handler(), so it takes the looper of the thread calling
            // makeText.
            toastHandlerField?.set(tn, SafeToastHandler(originHandler))
        } catch (e: Exception) {
            /* ignore */
        }

    }

    @SuppressLint("ShowToast")
    fun makeText(context: Context, text: CharSequence, duration: Int): Toast {
        val toast = Toast.makeText(context, text, duration)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            injectHandler(toast)
        }
        return toast
    }

    @SuppressLint("ShowToast")
    fun makeTextRes(context: Context, resId: Int, duration: Int): Toast {
        val toast = Toast.makeText(context, resId, duration)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            injectHandler(toast)
        }
        return toast
    }

    /**
     * 安全的 [Handler]
     */
    class SafeToastHandler(internal val impl: Handler) : Handler() {

        /**
         * Forwards each message to the original handler and drops any exception it throws, so that
         * exception never reaches the looper.
         */
        override fun handleMessage(msg: Message) {
            try {
                impl.handleMessage(msg)
            } catch (e: Exception) {
                /* ignore */
            }

        }
    }
}
