/*
 * Serves a two-page fragment pager in which both pages are MomentsIndexFragment instances that
 * differ only by the argument 1 or 2. Because getCount is fixed at 2, the pager asks for positions
 * 0 and 1 only, and the else branches stay as fallbacks.
 */
package app.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import me.zennerel.larkmodule.fragment.LarkIndexFragment
import me.zennerel.moments.fragment.MomentsIndexFragment

class MomentsTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int = 2

    override fun getItem(position: Int): Fragment? {
        return when (position) {
            // 1: recommend tab, 2: moments tab
            0 -> MomentsIndexFragment.newInstance(1)
            1 -> MomentsIndexFragment.newInstance(2)
            else -> LarkIndexFragment()

        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "推荐"
            1 -> "\u53cb\u9039"
            else -> ""
        }
    }

}
