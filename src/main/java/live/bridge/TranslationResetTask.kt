/*
 * Animates a view's vertical translation back to zero, holding the view weakly so the task does
 * nothing once it is collected.
 */
package live.bridge

import android.view.View
import java.lang.ref.WeakReference

class TranslationResetTask(view: View) : Runnable {

    private val viewRef = WeakReference<View>(view)

    override fun run() {
        viewRef.get()?.animate()?.translationY(0f)?.start()
    }
}
