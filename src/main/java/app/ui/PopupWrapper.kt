/*
 * Builds a PopupWindow around a view inflated from layoutId, sized by the constructor's width and
 * height, with a transparent background. The other members forward to that window.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow

open class PopupWrapper(var context: Context, var layoutId: Int, var width: Int, var height: Int) {
    /**
     * The view is inflated with no parent, so the layout root's own size attributes are not
     * applied, and the window size comes from width and height.
     */
    val contentView: View = LayoutInflater.from(context).inflate(layoutId, null)
    val popupWindow: PopupWindow = PopupWindow(contentView).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setWidth(width)
        setHeight(height)
    }

    fun setOutsideTouchable(touchable: Boolean) {
        popupWindow.setOutsideTouchable(touchable)
    }

    val isShowing: Boolean get() = popupWindow.isShowing

    open fun dismiss() {
        popupWindow.dismiss()
    }

    fun showAtLocation(parent: View, gravity: Int = Gravity.BOTTOM, x: Int = 0, y: Int = 0) {
        popupWindow.showAtLocation(parent, gravity, x, y)
    }
}
