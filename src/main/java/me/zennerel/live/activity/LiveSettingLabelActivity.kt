/*
 * Shows the live label picker as two vertical lists, primary and secondary, along with the
 * currently chosen label. The activity only configures the lists and text, and
 * presenter.setupLists drives the rest. The back icon and the system back button both end through
 * presenter.finishWithResult, and the presenter is detached on destroy.
 */
package me.zennerel.live.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.live_activity_setting_label.*
import app.base.BaseWebActivity
import app.util.layoutFullScreenSupport
import me.zennerel.live.R
import live.adapter.LiveLabelAdapter
import live.adapter.MainLabelAdapter
import game.menu.ItemBorderDecoration
import app.live.presenter.LiveLabelPresenter2

class LiveSettingLabelActivity: BaseWebActivity() {

    /**
     * The presenter is created lazily without locking, so it must only be touched on the main
     * thread.
     */
    val presenter: LiveLabelPresenter2 by lazy(LazyThreadSafetyMode.NONE) { LiveLabelPresenter2(this) }

    fun setupPrimaryList(adapter: MainLabelAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val decoration = ItemBorderDecoration(1f, Color.parseColor("#19ffffff"))
        rv_label_primary.addItemDecoration(decoration)
        // Fixed size tells RecyclerView that adapter changes never change its own dimensions,
        // which lets it skip a full relayout.
        rv_label_primary.setHasFixedSize(true)
        rv_label_primary.layoutManager = layoutManager
        rv_label_primary.adapter = adapter

    }

    fun setupSecondaryList(adapter: LiveLabelAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val decoration = ItemBorderDecoration(1f, Color.parseColor("#19ffffff"))
        // Each call adds another decoration, so calling this method twice would draw the borders
        // twice.
        rv_label_secondary.addItemDecoration(decoration)
        rv_label_secondary.setHasFixedSize(true)
        rv_label_secondary.layoutManager = layoutManager
        rv_label_secondary.adapter = adapter
    }

    fun setCurrentLabel(text: String) {
        tv_current_label.text = text
    }

    override fun onBackPressed() {
        // The default finish is never used here, so leaving the screen always goes through the
        // presenter.
        presenter.finishWithResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(R.color.live_status_bar_alpha)
        setContentView(R.layout.live_activity_setting_label)
        iv_back.setOnClickListener { presenter.finishWithResult() }
        // Lists are set up after setContentView because the setup methods use the synthetic
        // RecyclerView references.
        presenter.setupLists()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    companion object
}
