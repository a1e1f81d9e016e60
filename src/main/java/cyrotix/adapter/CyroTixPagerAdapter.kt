/*
 * A fixed two-page FragmentPagerAdapter for one user, where isQqSource picks one of two pairs of
 * pages. When it is true, both pages are CyroTixSongListFragment built with 1 or 2. When it is
 * false, the pages are a homepage fragment and a song fragment. getPageTitle and getItem branch on
 * the same flag and position, so each title stays paired with its fragment.
 */
package cyrotix.adapter

import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import me.zennerel.cyrotix.fragment.CyroTixHomepageFragment
import me.zennerel.cyrotix.fragment.CyroTixSongFragment
import me.zennerel.cyrotix.fragment.CyroTixSongListFragment

class CyroTixPagerAdapter(private val userId: Int, fragmentManager: FragmentManager, private val isQqSource: Boolean = false)
    : FragmentPagerAdapter(fragmentManager) {

    override fun getPageTitle(position: Int): CharSequence {
        // Position 0 gets the first title and every other position gets the second, matching the
        // branches in getItem.
        return if (isQqSource){
            when (position) {
                0 -> "网易云音乐"
                else -> "QQ音乐"
            }
        }else{
            when (position) {
                0 -> "个人主页"
                else -> "歌单"
            }
        }
    }


    override fun getItem(position: Int): Fragment {
        return if (isQqSource){
             when (position) {
                0 -> CyroTixSongListFragment.newInstance(userId, 1)
                else -> CyroTixSongListFragment.newInstance(userId, 2)
            }
        }else{
            when (position) {
                0 -> CyroTixHomepageFragment.newInstance(userId)
                else -> CyroTixSongFragment.newInstance(userId)
            }
        }
    }

    /**
     * The count is always 2, so only positions 0 and 1 are requested and each else branch serves
     * position 1.
     */
    override fun getCount(): Int {
        return 2
    }
}
