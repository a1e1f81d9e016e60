/*
 * Movement method that fires a ClickableSpan's click when the finger lifts and selects the span's
 * text when the finger goes down, returning true only when the touch hits a link. Touches off any
 * link clear the selection, go to LinkMovementMethod and return false so the widget can handle
 * them itself. Other actions, such as move, go to Touch for scrolling. A RichTextView widget is
 * also told through setSpanClick that a span took the touch.
 */
package app.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import me.zennerel.common.widget.RichTextView;

public class LinkTouchMovement extends LinkMovementMethod {
    public static LinkTouchMovement instance = null;

    public LinkTouchMovement() {
        super();
    }

    /**
     * Created on the first call and shared by every later caller.
     */
    public static LinkTouchMovement getInstance() {
        if (instance == null) {
            instance = new LinkTouchMovement();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates: padding is removed, then the scroll
            // offset is added so scrolled text maps to the right character.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Spans covering the touched character; when several overlap only the first is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }
                if (widget instanceof RichTextView) {
                    ((RichTextView) widget).setSpanClick(true);
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
                super.onTouchEvent(widget, buffer, event);
                // False even though the superclass saw the event, so a touch on plain text is
                // reported as not handled.
                return false;
            }
        }

        return Touch.onTouchEvent(widget, buffer, event);
    }

}
