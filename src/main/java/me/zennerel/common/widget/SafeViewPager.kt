/*
 * Falls back to not intercepting touches when the base ViewPager throws IllegalArgumentException
 * or ArrayIndexOutOfBoundsException, printing the stack trace instead of letting the exception
 * propagate.
 */
package me.zennerel.common.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * 捕获onInterceptTouchEvent中抛出异常的viewpager
 */
class SafeViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            return super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }
        // False leaves the event to the child views.
        return false
    }
}
