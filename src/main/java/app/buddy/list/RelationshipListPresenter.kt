/*
 * Reads "tabIndex" from the launch intent (0 when absent) and passes it with a new
 * RelationshipPagerAdapter to the activity's setupPager.
 */
package app.buddy.list

import app.base.BasePresenter
import me.zennerel.user.userinfo.activity.RelationshipListActivity

class RelationshipListPresenter(activity: RelationshipListActivity) : BasePresenter<RelationshipListActivity>(activity) {

    fun initTabs() {
        view?.let {
            val tabIndex = it.intent.getIntExtra("tabIndex", 0)
            val pagerAdapter = RelationshipPagerAdapter(it.supportFragmentManager)
            it.setupPager(pagerAdapter, tabIndex)
        }
    }
}
