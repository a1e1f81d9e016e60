package me.obvenia.peiwo.main.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.ashokvarma.bottomnavigation.BottomNavigationItem
import com.ashokvarma.bottomnavigation.ShapeBadgeItem
import com.ashokvarma.bottomnavigation.TextBadgeItem
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import keep.peiwo.peiwo.R
import app.event.EventBus
import app.base.BaseWebActivity
import me.obvenia.peiwo.main.fragment.TabConversationFragment
import me.obvenia.peiwo.main.fragment.TabDiscoveryFragment
import me.obvenia.peiwo.main.fragment.TabLiveIndexFragment
import me.obvenia.peiwo.main.fragment.TabMineFragment
import me.obvenia.peiwo.main.fragment.TabMomentsFragment
import app.discovery.tab.MainPresenter
import me.zennerel.core.model.main.MainBundle
import org.json.JSONObject

@Route(path = "/app/MainActivity")
class MainActivity : BaseWebActivity() {
    private var mineBadge: ShapeBadgeItem? = null
    private var chatBadge: ShapeBadgeItem? = null
    private var messageBadge: TextBadgeItem? = null
    private var conversationFragment: TabConversationFragment = TabConversationFragment.newInstance()
    private var discoveryFragment: TabDiscoveryFragment = TabDiscoveryFragment.create()
    private var liveIndexFragment: TabLiveIndexFragment = TabLiveIndexFragment.newInstance()
    /**
     * Must match the fragment that initNavigation leaves visible. The live index is added last and
     * never hidden.
     */
    private var currentFragment: Fragment = liveIndexFragment
    private var momentsFragment: TabMomentsFragment = TabMomentsFragment.create()
    private var mineFragment: TabMineFragment = TabMineFragment.create()

    /**
     * NONE skips the lock, so the presenter must only be touched from the main thread.
     */
    val presenter: MainPresenter by lazy(LazyThreadSafetyMode.NONE) {
        MainPresenter(this)
    }

    private var viewCache4: HashMap<Int, View?>? = null

    fun createBadge(): ShapeBadgeItem {
        val badge = ShapeBadgeItem().setShape(0).setSizeInDp(this, 7, 7).setShapeColorResource(R.color.zennerel_color_c5)
        // Dots start hidden and only appear when show() is called.
        return badge.setGravity(8388661).setEdgeMarginInDp(this, 8).hide()
    }

    fun createCountBadge(): TextBadgeItem {
        val badge = TextBadgeItem().setBackgroundColorResource(R.color.zennerel_color_c5).setTextColorResource(R.color.zennerel_color_c6)
        return badge.setGravity(8388661).setHideOnSelect(false)
    }

    /**
     * Only an explicit finish stops the sync service. Back press keeps the activity alive, so sync
     * keeps running in the background.
     */
    public override fun finish() {
        super.finish()
        this.presenter.stopSyncService()
    }

    fun selectTab(index: Int) {
        (findViewCached(me.obvenia.peiwo.R.id.bottom_navigation_bar) as BottomNavigationBar).selectTab(index)
    }

    /**
     * Back sends the whole task to the background instead of destroying this screen.
     */
    public override fun onBackPressed() {
        moveTaskToBack(true)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initNavigation()
        this.presenter.start()
    }

    public override fun onDestroy() {
        this.presenter.refresh()
        EventBus.getDefault().removeStickyEvents()
        super.onDestroy()
    }

    /**
     * Replaced so that later getIntent() calls see the newest intent rather than the launch one.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        this.presenter.handlePendingIntent(intent)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Switches to tab 1, the discovery tab.
        if (requestCode == 4097 && resultCode == -1) {
            selectTab(1)
        }
        // The discovery tab opens profiles from this activity (UserProfileLauncher) and reads their result.
        discoveryFragment.onActivityResult(requestCode, resultCode, data)
    }

    fun initNavigation() {
        val badge: BottomNavigationItem
        this.setTitle(null)
        this.messageBadge = this.createCountBadge()
        this.chatBadge = this.createBadge()
        this.mineBadge = this.createBadge()
        // Both branches build the same chat item. API 21+ gets the numeric count badge, older
        // versions get the plain dot.
        if (Build.VERSION.SDK_INT >= 21) {
            badge = BottomNavigationItem(R.drawable.navigation_indicator_chat_selected, "聊天")
            badge.setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.navigation_indicator_chat_default))
            badge.setBadgeItem(this.messageBadge)
        } else {
            badge = BottomNavigationItem(R.drawable.navigation_indicator_chat_selected, "聊天")
            badge.setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.navigation_indicator_chat_default))
            badge.setBadgeItem(this.chatBadge)
        }
        (findViewCached(me.obvenia.peiwo.R.id.bottom_navigation_bar) as BottomNavigationBar).addItem(BottomNavigationItem(R.drawable.navigation_indicator_home_selected, "首页").setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.navigation_indicator_home_default))).addItem(BottomNavigationItem(R.drawable.navigation_indicator_find_selected, "找人").setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.navigation_indicator_find_default))).addItem(BottomNavigationItem(R.drawable.navigation_indicator_moments_selected, "小事").setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.navigation_indicator_moments_default))).addItem(badge).addItem(BottomNavigationItem(R.drawable.navigation_indicator_user_selected, "我的").setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.navigation_indicator_user_default)).setBadgeItem(this.mineBadge)).initialise()
        // The mine and chat dots are already hidden by createBadge. The count badge has no hide()
        // call there and needs one here.
        this.mineBadge?.hide()
        this.messageBadge?.hide()
        (findViewCached(me.obvenia.peiwo.R.id.bottom_navigation_bar) as BottomNavigationBar).setTabSelectedListener(object : BottomNavigationBar.OnTabSelectedListener {
                override fun onTabSelected(position: Int) {
                    when (position) {
                        0 -> switchFragment(this@MainActivity.liveIndexFragment, "TabLiveIndexFragment")
                        1 -> {
                            this@MainActivity.switchFragment(this@MainActivity.discoveryFragment, "TabDiscoveryFragment")
                            SensorsDataAPI.sharedInstance(this@MainActivity).track("clickWildCallTab", JSONObject())
                        }
                        2 -> {
                            this@MainActivity.switchFragment(this@MainActivity.momentsFragment, "TabMomentsFragment")
                            SensorsDataAPI.sharedInstance(this@MainActivity).track("clickFeedTab", JSONObject())
                        }
                        3 -> {
                            this@MainActivity.switchFragment(this@MainActivity.conversationFragment, "TabConversationFragment")
                            SensorsDataAPI.sharedInstance(this@MainActivity).track("clickMessageTab", JSONObject())
                        }
                        4 -> this@MainActivity.switchFragment(this@MainActivity.mineFragment, "TabMineFragment")
                    }
                }

                // Leaving the moments tab reloads its current page.
                override fun onTabUnselected(position: Int) {
                    if (position == 2) {
                        this@MainActivity.refreshMomentsFeed()
                    }
                }

                override fun onTabReselected(position: Int) {}
            })
        // All five fragments are added once and then only shown or hidden, so each keeps its state
        // while another tab is active.
        val fm = this.supportFragmentManager
        val trans = fm.beginTransaction()
        trans.add(R.id.frameLayout, this.discoveryFragment, "TabDiscoveryFragment")
        trans.hide(this.discoveryFragment)
        trans.add(R.id.frameLayout, this.momentsFragment, "TabMomentsFragment")
        trans.hide(this.momentsFragment)
        trans.add(R.id.frameLayout, this.conversationFragment, "TabConversationFragment")
        trans.hide(this.conversationFragment)
        trans.add(R.id.frameLayout, this.mineFragment, "TabMineFragment")
        trans.hide(this.mineFragment)
        trans.add(R.id.frameLayout, this.liveIndexFragment, "TabLiveIndexFragment")
        trans.commit()
    }

    fun refreshMomentsFeed() {
        this.momentsFragment.refreshCurrentPage()
    }

    fun showLiveBundle(mb: MainBundle) {
        this.liveIndexFragment.setMainBundle(mb)
    }

    fun updateLiveBundle(mb: MainBundle) {
        this.liveIndexFragment.setMainBundle(mb)
    }

    /**
     * Counts above 99 read "99+". For example, 150 shows "99+" and 5 shows "5". Both badges are
     * shown even when the count is 0, but only one of them is attached to the bar.
     */
    fun setUnreadCount(count: Long) {
        val text = if (count > 99) "99+" else count.toString()
        this.messageBadge?.setText(text)
        this.messageBadge?.show()
        this.chatBadge?.show()
    }

    fun onConversationBundle(mb: MainBundle) {
        this.conversationFragment.setBundle(mb)
    }

    /**
     * Does nothing if the target is already showing. Otherwise it hides the current fragment and
     * shows the target; nothing is removed or replaced.
     */
    fun switchFragment(target: Fragment, tag: String) {
        if (this.currentFragment != target) {
            val fm = this.supportFragmentManager
            val trans = fm.beginTransaction()
            trans.hide(this.currentFragment)
            trans.show(target)
            trans.commit()
            this.currentFragment = target
        }
    }

    override fun findViewCached(id: Int): View? {
        if (this.viewCache4 == null) {
            this.viewCache4 = HashMap()
        }

        var view: View? = this.viewCache4!![id]
        if (view == null) {
            view = this.findViewById(id)
            this.viewCache4!![id] = view
        }

        return view
    }

    /**
     * Nothing is saved, so on recreation the fragment manager has no old tab fragments to restore.
     * initNavigation can then add fresh ones without duplicate tags.
     */
    @SuppressLint("MissingSuperCall")
    public override fun onSaveInstanceState(outState: Bundle) {
    }

    public override fun isBackEnabled(): Boolean {
        return false
    }

    fun clearMineBadge() {
        mineBadge?.show()
    }

    fun hideBadges() {
        messageBadge?.hide()
        chatBadge?.hide()
    }

    fun hideMineBadge() {
        mineBadge?.hide()
    }

    companion object
}
