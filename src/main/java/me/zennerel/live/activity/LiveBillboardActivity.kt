/*
 * Shows an income or spending leaderboard as swipeable tab pages, with a BillboardPresenter that
 * does the work and calls back into this activity. onCreate runs loadData, which asks the
 * presenter to set up the tabs; setupViewPager binds a given adapter to the pager and tab strip.
 * The two menu items change the title and tell the presenter which set of tabs to show. clickCount
 * is shared state: advanceStep raises it, and once it is exactly 4, both advanceStep and later
 * page changes refresh the tab fragments.
 */
package me.zennerel.live.activity

import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.base.BaseWebActivity
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.LiveLayoutHelper
import me.obvenia.peiwo.R.menu as MenuRes
import app.drawable.StringRes
import app.drawable.ViewIds
import app.live.presenter.BillboardPresenter
import app.live.presenter.LiveBillboardPagerAdapter
import com.jakewharton.rxbinding2.support.v4.view.RxViewPager

class LiveBillboardActivity : BaseWebActivity() {
    /**
     * Built with the activity when it is constructed and released in onDestroy before super, so
     * subscriptions added through addDisposable end with the screen.
     */
    val presenter = BillboardPresenter(this)

    /**
     * Counts calls to advanceStep; refreshes fire only while it is exactly 4, so a value of 5 or
     * more stops both refresh paths.
     */
    var clickCount = 0

    public override fun onDestroy() {
        this.presenter.destroy()
        super.onDestroy()
    }

    fun getCurrentTabIndex(): Int {
        // Gives -1 when the pager is not in the current layout.
        return this.findViewById<ViewPager>(ViewIds.vp_container)?.getCurrentItem() ?: -1
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (LiveLayoutHelper.isCompact() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        this.setContentView(LayoutIds.live_activity_billboard)

        this.setTitle(StringRes.title_live_billboard_income)
        this.loadData()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.getMenuInflater().inflate(MenuRes.live_billboard, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds.menu_billboard_in ->{
                this.setTitle(StringRes.title_live_billboard_income)
                this.presenter.selectGetGiftTab()
            }

            ViewIds.menu_billboard_out -> {
                this.setTitle(StringRes.title_live_billboard_consume)
                this.presenter.selectGiveGiftTab()
            }
        }
        // Always returns the superclass result, including for the two handled items.
        return super.onOptionsItemSelected(item)
    }

    fun setupViewPager(adapter: LiveBillboardPagerAdapter) {
        val viewPager = this.findViewById<ViewPager>(ViewIds.vp_container)
        // Keeps up to four pages on each side of the current one alive instead of destroying them
        // while swiping.
        viewPager.setOffscreenPageLimit(4)
        viewPager.setAdapter(adapter)

        val tabLayout = this.findViewById<TabLayout>(ViewIds.tabs_info)
        tabLayout.setupWithViewPager(viewPager)

        // Once all four tabs have been set up, refresh the tab fragments on every page change
        this.presenter.addDisposable(RxViewPager.pageSelections(viewPager).subscribe({
            if (this.clickCount == 4) {
                this.presenter.refreshTabFragments()
            }
        }))
    }

    fun advanceStep() {
        this.clickCount++
        if (this.clickCount == 4) {
            this.presenter.refreshTabFragments()
        }
    }

    fun loadData() {
        this.presenter.setupTabs()
    }
}
