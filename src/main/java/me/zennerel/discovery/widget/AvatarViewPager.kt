package me.zennerel.discovery.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class AvatarViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    // Re-measures and lays out the pager at its current size after each layout request
    private val measureLayoutTask = object : Runnable {
        override fun run() {
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
    }

    /**
     * Each request posts one extra exact measure and layout at the current bounds. Posting the
     * same Runnable again can queue it more than once.
     */
    override fun requestLayout() {
        super.requestLayout()
        post(measureLayoutTask)
    }
}
