/*
 * Supplies a pager of count grid fragments, each created with a one-based page index and the
 * shared gift params and titled by its position.
 */
package live.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import me.zennerel.live.fragment.LiveGiftsGridFragment
import me.zennerel.live.model.GiftParams

/**
 * Gift fragment pager adapter.
 *
 */
class GiftPagerAdapter(
        private val count: Int,
        supportFragmentManager: FragmentManager,
        private val giftParams: GiftParams
) : FragmentPagerAdapter(supportFragmentManager) {

    override fun getCount() = count

    override fun getItem(position: Int): Fragment {
        // The fragment receives position+1, so page 0 gets index 1.
        return LiveGiftsGridFragment.newInstance(position+1, giftParams)
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Only positions 0 to 2 have titles; any other position throws, so a count above 3 fails
        // once those titles are requested.
        return when (position) {
            0 -> "普通"
            1 -> "特效"
            2 -> "道具"
            else -> throw Throwable("error")
        }
    }

}
