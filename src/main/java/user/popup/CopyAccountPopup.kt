/*
 * Shows a small popup that copies an account number. The constructor inflates the layout and
 * measures it so its size is known before showing. It also wires the copy button to put the number
 * on the clipboard as plain text, show a toast and close. showAboveView then places the measured
 * popup above an anchor view.
 */
package user.popup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.res.drawable2.ViewIds
import app.ui.CustomToast

class CopyAccountPopup(private var context: Context?, accountNumber: String): PopupWindow() {
    init {
        (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)
                ?.inflate(ResLayout.user_pop_copy_account, null)
                ?.apply {
                    // Measuring here fills measuredWidth and measuredHeight, which showAboveView
                    // uses for its offsets. Without it both would read 0.
                    measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                    contentView = this
                    this@CopyAccountPopup.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    this@CopyAccountPopup.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    this@CopyAccountPopup.isFocusable = true
                    isOutsideTouchable = true
                    this.findViewById<TextView?>(ViewIds.tv_copy_account)?.setOnClickListener {
                        (this@CopyAccountPopup.context?.getSystemService(
                                Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip = ClipData.newPlainText("text", accountNumber)
                        CustomToast.showText(this@CopyAccountPopup.context,
                                this@CopyAccountPopup.context?.getString(StringResourceIds.mine_copy_account_tips), 0)
                        dismiss()
                    }
                    update()
                }
    }

    /**
     * For an anchor at screen (100, 400) that is 80 px wide, with a popup measured at 60×40: x =
     * 100 + 80 − 30 = 150 and y = 400 − 40 = 360.
     */
    fun showAboveView(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // 弹窗底边贴着view顶部，水平中心对齐view右边缘
        showAtLocation(view, Gravity.NO_GRAVITY,
                location[0] + view.width - contentView.measuredWidth.div(2),
                location[1] - contentView.measuredHeight)
    }

}
