/*
 * Text field that refuses paste from the text context menu: the paste item returns true as if
 * handled, without inserting anything, and every other menu item goes to the normal
 * AppCompatEditText handling.
 */
package me.zennerel.larkmodule.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class NoPastingEditText extends AppCompatEditText {
    public NoPastingEditText(Context context) {
        super(context);
    }

    public NoPastingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoPastingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            return true;
        } else {
            return super.onTextContextMenuItem(id);
        }
    }
}
