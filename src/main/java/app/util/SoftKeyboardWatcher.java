/*
 * Reports the soft keyboard opening and closing by watching the visible height of the activity's
 * window. The constructor registers a global layout callback on the decor view; that callback
 * compares each new visible height with the last recorded one and calls the listener that is set
 * later. The first layout only records a baseline, so a keyboard that is already open at that
 * point becomes part of the baseline.
 */
package app.util;

import app.core.AppState;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * watch for soft keyboard changes
 */
public class SoftKeyboardWatcher {

    public View decorView;
    public KeyboardListener listener;
    /**
     * This is the last visible height that was accepted; 0 means no baseline has been taken yet.
     */
    public int previousHeight;

    public SoftKeyboardWatcher(Activity activity) {
        this.decorView = activity.getWindow().getDecorView();

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visibleRect = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleRect);
            int currentHeight = visibleRect.height();

            if (previousHeight == 0) {
                previousHeight = currentHeight;
                return;
            }

            if (previousHeight == currentHeight) {
                return;
            }

            // The threshold is 60dp converted to pixels, which is 180px at density 3. A drop from
            // 1920 to 1200 reports onKeyboardShown(720).
            if (previousHeight - currentHeight > UiUtils.dpToPx(AppState.INSTANCE.getApplication(), 60)) {
                if (listener != null) {
                    listener.onKeyboardShown(previousHeight - currentHeight);
                }
                previousHeight = currentHeight;
            } else if (currentHeight - previousHeight > UiUtils.dpToPx(AppState.INSTANCE.getApplication(), 60)) {
                if (listener != null) {
                    listener.onKeyboardHidden(currentHeight - previousHeight);
                }
                // Changes under the threshold do not update previousHeight, so several small
                // changes add up until one crosses it.
                previousHeight = currentHeight;
            }
        });
    }

    public void setOnSoftKeyBoardChangeListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks receive the positive height difference in pixels between the old and new
     * visible frames.
     */
    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden(int keyboardHeight);
    }
}
