/*
 * Shows a screen for inviting people to the team named by the team_id extra. onCreate builds the
 * layout and wires the views, and a missing team id makes the activity finish at once. A lazily
 * made presenter holds the team id, loads the shared invite for the optional social button and is
 * disposed in onDestroy. The search button opens a buddy search screen for the same team, and tabs
 * page through the invite lists.
 */
package me.zennerel.larkmodule.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import kotlinx.android.synthetic.main.lark_activity_invite.*
import app.util.layoutFullScreenSupport
import app.base.BaseWebActivity
import app.prefs.LarkPrefs
import me.zennerel.larkmodule.R
import app.lark.list.InvitePagerAdapter
import me.zennerel.larkmodule.fragment.LarkTokenDialogFragment
import app.lark.LarkTeamInvitePresenter

class LarkInviteActivity : BaseWebActivity() {
    /**
     * NONE mode skips locking, so the presenter must only be used from the main thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { LarkTeamInvitePresenter(this) }

    fun showTokenDialog(teamId: String?, tokenOne: String?) {
        showDialog(LarkTokenDialogFragment.newInstance(teamId, tokenOne))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(android.R.color.transparent)
        setContentView(R.layout.lark_activity_invite)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    fun initViews() {
        val teamId = intent.getStringExtra("team_id")
        // A null or empty team_id closes the screen before any view is wired, and the return keeps
        // the presenter from getting that id.
        if (teamId.isNullOrEmpty()) {
            finish()
            return
        }
        presenter.teamId = teamId
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_invite_search).setOnClickListener {
            val intent = Intent(this@LarkInviteActivity,
                    LarkSearchBuddyActivity::class.java)
            intent.putExtra("team_id", presenter.teamId)
            startActivity(intent)
        }
        // The social invite button is shown and wired only when the preference allows it, and it
        // is otherwise removed from the layout.
        if (LarkPrefs.isLarkInviteButtonEnabled) {
            btn_invite_social.visibility = View.VISIBLE
            btn_invite_social.setOnClickListener {
                presenter.loadSharedInvite()
            }
        } else {
            btn_invite_social.visibility = View.GONE
        }
        val pagerAdapter = InvitePagerAdapter(teamId, supportFragmentManager)
        // Keeps up to two pages on each side of the current page alive while swiping.
        vp_invite.offscreenPageLimit = 2
        vp_invite.adapter = pagerAdapter
        tl_invite.setupWithViewPager(vp_invite)
    }

    /**
     * Returns false to turn off this behavior of the base class on this screen.
     */
    override fun shouldHandleInvite(): Boolean {
        return false
    }

    /**
     * Returns false to turn off token invites on this screen.
     */
    override fun isTokenInviteEnabled(): Boolean {
        return false
    }

}
