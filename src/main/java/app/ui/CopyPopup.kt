/*
 * Shows a small popup built from the widget_copy layout; tapping its copy item puts the given text
 * on the clipboard and dismisses the popup. The constructor inflates and measures the view, so
 * showAboveCentered can place the popup by its measured size before it is first shown.
 */
package app.ui

import keep.peiwo.peiwo.R
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.util.UiUtils

class CopyPopup(context: Context?, content: String): PopupWindow() {

    init {
        // With a null context there is no inflater, so no content view, size or click handler is
        // set.
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            val root = inflater.inflate(R.layout.widget_copy, null)
            root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            contentView = root

            //控件大小
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT


            isFocusable = true

            //点击空白区域隐藏
            isOutsideTouchable = true



            //弹框点击事件
            root.findViewById<TextView>(R.id.tv_copy_moments)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    UiUtils.setClipboardText(content)
                    this@CopyPopup.dismiss()
                }
            })

            update()
        }
    }

    /**
     * 确定显示的位置
     */
    fun showAboveCentered(anchor: View) {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // Example: with the anchor at screen (100, 500) and the popup measured at 80x40, x is 140
        // and y is 460, so the popup's bottom edge meets the anchor's top.
        val x = location[0] + contentView.measuredWidth / 2
        val y = location[1] - contentView.measuredHeight
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
    }
}
