/*
 * Hosts a tabbed pager screen at a routed path: onCreate inflates the layout, sets the title, then
 * builds a CyroTixPagerAdapter keyed by the "remoteId" intent extra and links the tab strip to
 * that pager.
 */
package me.zennerel.cyrotix.activty

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.alibaba.android.arouter.facade.annotation.Route
import app.base.BaseWebActivity
import app.call.R
import app.call.StringIds
import app.call.ViewIds
import cyrotix.adapter.CyroTixPagerAdapter

@Route(path = "/cyrotix/CyroTixActivity")
class CyroTixActivity : BaseWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.music_see_activity_index)
        setupTitle()
        setupViewPager()
    }

    private fun setupTitle() {
        setTitle(StringIds.title_music_see)
    }

    private fun setupViewPager() {
        val remoteId = intent.getIntExtra("remoteId", 0)
        // A missing extra reads as 0, so the screen closes before any pager or tabs are set up.
        if (remoteId == 0) {
            // 关闭页面
            finish()
            return
        }
        val viewPager = findViewById<ViewPager>(ViewIds.vp_music_see_homepage)
        viewPager.adapter = CyroTixPagerAdapter(remoteId, supportFragmentManager)
        val tabLayout = findViewById<TabLayout>(ViewIds.tab_layout)
        tabLayout.setupWithViewPager(findViewById<ViewPager>(ViewIds.vp_music_see_homepage))
    }
}
