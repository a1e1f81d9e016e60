/*
 * Shows the user's achievements. onCreate creates an AchievementPresenter and asks it to load;
 * showAchievements then takes an adapter and list, fills in the count line and sets up a
 * two-column grid. An app-bar offset listener shows tv_title once the bar has collapsed further
 * than the measured height of the nickname view. setPresenter replaces the presenter that onCreate
 * made.
 */
package me.zennerel.user.userinfo.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewTreeObserver

import app.base.BaseWebActivity
import app.ui.GridSpacingDecoration
import app.client.user.R
import app.buddy.list.AchievementAdapter
import app.buddy.list.AchievementPresenter

import kotlinx.android.synthetic.main.user_activity_achievement.*

import me.zennerel.core.model.user.UserAchievement

import java.util.ArrayList

class UserAchievementActivity : BaseWebActivity(), AppBarLayout.OnOffsetChangedListener {

    private var presenter: AchievementPresenter? = null
    /**
     * Nickname view height in pixels; it stays 0 until the global layout callback sets it.
     */
    private var titleHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_achievement)
        setTitle("")
        // Registered before titleHeight is measured, so any offset reported earlier is compared
        // against 0.
        appbar.addOnOffsetChangedListener(this)
        presenter = AchievementPresenter(this)
        presenter?.loadAchievements()

        // Remember the nickname height; the title shows once the app bar collapses past it
        appbar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                tv_title_nickname.viewTreeObserver.removeOnGlobalLayoutListener(this)
                titleHeight = tv_title_nickname.height
            }
        })
    }

    fun setPresenter(p: AchievementPresenter?) {
        presenter = p
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
        // AppBarLayout reports 0 when fully expanded and negative values while collapsing, so abs
        // gives the collapsed distance. For example, with a height of 60px, an offset of -61 shows
        // the title.
        if (Math.abs(i) > titleHeight) {
            tv_title.visibility = View.VISIBLE
        } else {
            tv_title.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    fun showAchievements(adapter: AchievementAdapter, arrayList: ArrayList<UserAchievement>) {
        // The count comes from the list's size.
        tv_achievement_count.text = "已获得" + arrayList.size + "个成就"
        // GridLayoutManager is a LinearLayoutManager, so it fits this type; it uses two columns,
        // and orientation is set to vertical below.
        val mLayoutManager: LinearLayoutManager = GridLayoutManager(this, 2)
        val decoration = GridSpacingDecoration()
        // Sets an 8dp offset on all four sides, which is 16px each at density 2.0.
        decoration.setOffsets(
                (8 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
        )
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rlv_view?.layoutManager = mLayoutManager
        rlv_view?.adapter = adapter
        rlv_view?.addItemDecoration(decoration)
    }
}
