/*
 * Supplies a two-page pager of invite-list fragments, both tied to the same sessionId and told
 * apart by the number passed to newInstance.
 */
package app.lark.list

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.Fragment
import me.zennerel.larkmodule.fragment.LarkInviteListFragment

class InvitePagerAdapter(private val sessionId: String?, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Page 0 gets list number 1, and every other position gets 0.
     */
    override fun getItem(position: Int): Fragment {
        return if (position != 0) {
            LarkInviteListFragment.newInstance(sessionId, 0)
        } else LarkInviteListFragment.newInstance(sessionId, 1)
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position != 0) "你的友逎" else "最近游戏"
    }
}
