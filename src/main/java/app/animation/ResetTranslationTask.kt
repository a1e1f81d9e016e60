/*
 * Animates a view's vertical translation back to zero; the weak reference makes a late run do
 * nothing once the view is gone.
 */
package app.animation

import android.view.View
import java.lang.ref.WeakReference

class ResetTranslationTask(view: View) : Runnable {

    private val viewRef: WeakReference<View> = WeakReference<View>(view)

    override fun run() {
        val view = viewRef.get()
        view?.animate()?.translationY(0f)?.start()
    }


}
