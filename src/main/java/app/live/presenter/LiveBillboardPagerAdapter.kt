/*
 * Shows a live billboard across four tabs. Each tab gets a fresh fragment from newInstance
 * whatever its position, so the tabs differ only in their titles.
 */
package app.live.presenter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import me.zennerel.live.fragment.LiveBillboardFragment

class LiveBillboardPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = LiveBillboardFragment.newInstance()

    override fun getCount(): Int = 4

    /**
     * Positions 0 to 3 have single-character titles; any other position gets an empty title.
     */
    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> "时"
        1 -> "日"
        2 -> "周"
        3 -> "月"
        else -> ""
    }
}
