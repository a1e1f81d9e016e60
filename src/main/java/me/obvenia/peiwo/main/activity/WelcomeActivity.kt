package me.obvenia.peiwo.main.activity

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseWebActivity
import app.discovery.tab.WelcomeAdPresenter
import app.home.adapter.WelcomePagerAdapter
import app.util.PrefsUtils
import com.alibaba.android.arouter.facade.annotation.Route
import kotlinx.android.synthetic.main.activity_welcome.*
import me.obvenia.peiwo.R

/**
 * The logged-out landing screen: welcome pages with dots, log in and register, the clause dialog
 * on first sight, and the launch ad's link.
 */
@Route(path = "/app/WelcomeActivity")
class WelcomeActivity : BaseWebActivity() {
    private lateinit var presenter: WelcomeAdPresenter

    override fun hasToolbar(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        presenter = WelcomeAdPresenter(this)
        val adapter = WelcomePagerAdapter(this)
        vp_welcome.adapter = adapter
        for (i in 0 until adapter.count) {
            val dot = ImageView(this)
            dot.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            ll_dots.addView(dot)
        }
        vp_welcome.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                presenter.notifyActivity(position)
            }
        })
        updateDots(0)
        tv_login.setOnClickListener { presenter.openLogin() }
        tv_register.setOnClickListener { presenter.openRegister() }
        presenter.handleIntentAd()
        if (!PrefsUtils.getBoolean2(this, KEY_CLAUSE_SHOWN, false)) {
            AlertDialog.Builder(this).setView(presenter.createClauseText()).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> PrefsUtils.putBoolean2(this, KEY_CLAUSE_SHOWN, true) }
                .show()
        }
    }

    fun updateDots(position: Int) {
        for (i in 0 until ll_dots.childCount) {
            (ll_dots.getChildAt(i) as ImageView).setImageResource(
                if (i == position) R.drawable.user_bg_avatar_point_selected else R.drawable.user_bg_avatar_point_unselect)
        }
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val KEY_CLAUSE_SHOWN = "clause_shown"
    }
}
