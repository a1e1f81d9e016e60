/*
 * Supplies a fragment pager with live-section tabs, building a new fragment and a matching title
 * for each position. The page count comes from the constructor, so a count below four hides the
 * later tabs. Positions beyond 3 fall to the else branches, which build a LiveNearbyFragment
 * directly and give an empty title.
 */
package app.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import me.zennerel.larkmodule.fragment.LarkIndexFragment
import me.zennerel.live.fragment.LiveFreshFragment
import me.zennerel.live.fragment.LiveNearbyFragment
import me.zennerel.live.fragment.LiveRecommendFragment

class LiveTabAdapter : FragmentPagerAdapter {

    private val count: Int

    constructor(count: Int, fm: FragmentManager) : super(fm) {
        this.count = count
    }


    override fun getCount() = count

    /**
     * FragmentPagerAdapter calls this only when it needs a fragment it does not already hold, so
     * each call returns a new instance.
     */
    override fun getItem(position: Int): Fragment? {
        when (position) {
            0 -> {
                return LiveRecommendFragment.newInstance()
            }
            1 -> {
                return LiveFreshFragment.newInstance()
            }
            2 -> {
                return LiveNearbyFragment.newInstance()
            }
            3 -> {
                return LarkIndexFragment.newInstance()
            }
            else -> {
                return LiveNearbyFragment()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "推荐"
            1 -> "萌新"
            2 -> "隔壁"
            3 -> "抢唱"
            else -> ""
        }
    }
}
