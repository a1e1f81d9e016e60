/*
 * Shows a full-width rules popup below an anchor view and reports its open state through the
 * callback. show passes true before showing, and dismiss passes false before closing, so the
 * caller can update its own UI to match.
 */
package user.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import me.obvenia.peiwo.R.layout as ResLayout

class LabelRulePopup(private val context: Context?, private val block: (Boolean) -> Unit): PopupWindow() {
    init {
        (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)?.let {
            contentView = it.inflate(ResLayout.user_pop_label_rule, null)
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            setBackgroundDrawable(ColorDrawable(0x00000000))
            isFocusable = true
            isOutsideTouchable = true
            isTouchable = true
            update()
        }
    }

    override fun dismiss() {
        // This runs on every call to dismiss, including the one PopupWindow makes when the user
        // taps outside.
        block.invoke(false)
        super.dismiss()
    }

    fun show(view: View) {
        block.invoke(true)
        showAsDropDown(view)
    }

}
