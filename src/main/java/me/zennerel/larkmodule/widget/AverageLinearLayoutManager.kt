/*
 * Lays out RecyclerView items in a plain vertical list. It overrides child measuring so that every
 * item gets the same exact width, one column's share of the inner width, while each item keeps its
 * own height.
 */
package me.zennerel.larkmodule.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

class AverageLinearLayoutManager(context: Context, private val columnCount: Int, private val spacing: Int) :
        LinearLayoutManager(context) {
    override fun measureChildWithMargins(child: View, widthUsed: Int, heightUsed: Int) {
        val lp = child.layoutParams as RecyclerView.LayoutParams
        // Split the available width evenly between the columns, minus the gaps between them
        val width = getWidth() - getPaddingLeft() - getPaddingRight() - spacing * (columnCount - 1)
        // The width is exact and uses integer division. A 1000px list with no padding, spacing 10
        // and 3 columns gives (1000 - 20) / 3 = 326px per child. Margins and the used-space
        // arguments are not subtracted, and the height spec leaves the child free to choose its
        // height.
        child.measure(View.MeasureSpec.makeMeasureSpec(width / columnCount, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.UNSPECIFIED))
    }
}
