/*
 * Supplies a two-page pager for one user. Page 0 holds the moments fragment, which also gets the
 * isSelf flag. Page 1 holds the profile data fragment, and the page titles follow the same order.
 */
package app.buddy.list

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import me.zennerel.user.userinfo.fragment.DataInfoFragment
import me.zennerel.user.userinfo.fragment.MomentsUserFragment

class AchievementPagerAdapter(fragmentManager: FragmentManager, private var userId: Int, private val isSelf: Boolean) : FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment =
            when (position) {
                // Every position other than 0 builds the data fragment, which with a count of 2
                // means only position 1.
                0 -> MomentsUserFragment.newInstance(userId, isSelf)
                else -> DataInfoFragment.newInstance(userId)
            }

    override fun getCount(): Int{
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "动态"
            1 -> "资料"
            else -> ""
        }
    }

}
