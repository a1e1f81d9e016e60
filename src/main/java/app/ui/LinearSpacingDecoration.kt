/*
 * Gives every item the configured offsets, then clears the left offset of the first adapter
 * position and the right offset of the last.
 */
package app.ui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class LinearSpacingDecoration(): RecyclerView.ItemDecoration() {

	/**
	 * 设置具体间距的数值
	 */
	var left: Int = 0
	var top: Int = 0
	var right: Int = 0
	var bottom: Int = 0

	fun setOffsets(left: Int, top: Int, right: Int, bottom: Int) {
		this.left = left
		this.top = top
		this.right = right
		this.bottom = bottom
	}

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		outRect.left = left
		outRect.right = right
		outRect.bottom = bottom
		outRect.top = top

		val layoutManager = parent.adapter
		if (layoutManager == null) return

		val itemCount = layoutManager.itemCount
		val pos = parent.getChildAdapterPosition(view)

		// The checks are exclusive: with a single item, position 0 loses only its left offset and
		// keeps its right offset.
		if (pos == 0){
			outRect.left=0
		} else if (pos ==itemCount-1){
			outRect.right=0
		}
	}
}
