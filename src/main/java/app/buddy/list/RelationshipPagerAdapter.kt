/*
 * Supplies the four relationship tabs in a fixed order of buddies, likes, fans and clusters,
 * building a new fragment whenever the pager asks for one. Any index outside 0 to 3 falls back to
 * the first tab's fragment and title.
 */
package app.buddy.list

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import me.zennerel.user.userinfo.fragment.BuddyListFragment
import me.zennerel.user.userinfo.fragment.ClusterListFragment
import me.zennerel.user.userinfo.fragment.FanListFragment
import me.zennerel.user.userinfo.fragment.FavoriteListFragment

class RelationshipPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> BuddyListFragment()
            1 -> FavoriteListFragment()
            2 -> FanListFragment()
            3 -> ClusterListFragment()
            else -> BuddyListFragment()
        }
    }

    /**
     * Must match the number of branches in getItem and getPageTitle.
     */
    override fun getCount(): Int {
        return 4
    }

    override fun getPageTitle(i: Int): CharSequence {
        return when (i) {
            0 -> "友達"
            1 -> "喜欢"
            2 -> "粉丝"
            3 -> "群组"
            else -> "友達"
        }
    }

}
