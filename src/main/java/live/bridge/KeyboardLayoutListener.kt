/*
 * Follows the soft keyboard on each layout pass of the input dialog. It moves LiveActivity's
 * movable view while the input container sits above the bottom margin and dismisses input once it
 * reaches it. The container and fragment are held weakly so the listener keeps neither alive. It
 * shares the inputVisible flag.
 */
package live.bridge

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.fragment.LiveInputDialogFragment

class KeyboardLayoutListener(inputContainer: View, dialogFragment: LiveInputDialogFragment, private val offset: Int, private val screenHeight: Int) : ViewTreeObserver.OnGlobalLayoutListener {

    private val containerRef = WeakReference<View>(inputContainer)
    private val fragmentRef = WeakReference<LiveInputDialogFragment>(dialogFragment)

    override fun onGlobalLayout() {
        val inputView = containerRef.get()
        val dialogFragment = fragmentRef.get()
        if (inputView == null || dialogFragment == null) return
        // Only the first pass records the container height as keyboardHeight.
        if (dialogFragment.keyboardHeight == 0) {
            dialogFragment.keyboardHeight = inputView.height
        }
        // Gap below the container less offset, e.g. 1920 - 1000 - 120 - 100 = 700, which moves the
        // view; zero or less dismisses input only if it was shown.
        val distance = screenHeight - inputView.top - inputView.height - offset
        if (distance <= 0 && inputVisible) {
            dialogFragment.dismissInput()
            inputVisible = false
        } else {
            val activity = dialogFragment.activity
            if (activity is LiveActivity && distance > 0) {
                activity.moveMovableView(distance, inputView.height, offset)
                inputVisible = true
            }
        }
    }
}
