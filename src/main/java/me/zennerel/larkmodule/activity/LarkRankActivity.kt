/*
 * Runs a full-screen, screen-on ranking page whose data and actions are driven by
 * LarkRankPresenter, which in turn updates this activity through its public view methods (adapter,
 * button texts, share visibility, list versus network-error state). The presenter is built lazily,
 * initialized in onCreate once the layout and click handlers exist, and released in onDestroy.
 * Leaving works only through tv_back, which first quits the IM group whose id was read from
 * LarkPrefs.
 */
package me.zennerel.larkmodule.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.WindowManager
import com.jakewharton.rxbinding2.view.RxView
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupManager
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.lark_activity_rank.*
import app.base.BaseWebActivity
import app.util.layoutFullScreenSupport
import app.prefs.LarkPrefs
import me.zennerel.larkmodule.R
import me.zennerel.larkmodule.adapter.LarkRankAdapter
import app.lark.LarkRankPresenter

class LarkRankActivity : BaseWebActivity() {

    /**
     * Unsynchronized lazy; its first access is addDisposable inside bindClickListeners, so it is
     * created during onCreate.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) {
        LarkRankPresenter(this)
    }

    /**
     * Only read when tv_back is clicked; null or empty skips quitting the group.
     */
    private var groupId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(android.R.color.transparent)
        setContentView(R.layout.lark_activity_rank)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Listeners are bound before initialize(), so the view callbacks exist before the
        // presenter starts working.
        bindClickListeners()
        presenter.initialize()
        //必要参数初始化
        groupId = LarkPrefs.getLarkTeamId()
    }

    override fun onDestroy() {
        presenter.release()
        super.onDestroy()
    }

    /**
     * Empty body swallows the system back press, so the user must use tv_back.
     */
    override fun onBackPressed() {

    }

    fun bindClickListeners() {
        tv_back.setOnClickListener {
            // let runs even for null; the isNullOrEmpty check guards the quit call, and finish()
            // runs whatever the quit result.
            groupId.let {
                if (!it.isNullOrEmpty()) {
                    TIMGroupManager.getInstance().quitGroup(it, QuitGroupCallback())
                }
            }
            finish()
        }
        // throttleFirst lets only the first click in each 1500 ms window through: taps at 0, 800
        // and 1600 ms cause two jumps.
        presenter.addDisposable(RxView.clicks(tv_back_room)
                .throttleFirst(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    presenter.jumpLarkMatch()
                })
        tv_share_score.setOnClickListener {
            presenter.showShareDialog()
        }
        tv_refresh.setOnClickListener {
            presenter.loadRankList()
        }
    }

    /**
     * The ?. skips setup when the view lookup yields null.
     */
    fun setupView(adapter: LarkRankAdapter?) {
        rcv_score_ranking?.let {
            it.layoutManager = LinearLayoutManager(this)
                    .apply {
                        orientation = LinearLayoutManager.VERTICAL
                    }
            it.adapter = adapter
        }
    }

    fun setBackRoomText(content: String) {
        tv_back_room.text = content
    }

    fun setShareContent(shareContent: String) {
        tv_share_count.text = shareContent
    }

    /**
     * Spacers replace the share frame.
     */
    fun showSpacers() {
        space_left.visibility = View.VISIBLE
        space_right.visibility = View.VISIBLE
        fl_share_score.visibility = View.GONE
    }

    fun showShareCount() {
        tv_share_count.visibility = View.VISIBLE
    }

    fun hideShareCount() {
        tv_share_count.visibility = View.GONE
    }

    fun showShareScore() {
        fl_share_score.visibility = View.VISIBLE
    }

    /**
     * showRankList and showNetworkError set the same four views to opposite visibilities, so
     * exactly one state is shown.
     */
    fun showRankList() {
        rcv_score_ranking.visibility = View.VISIBLE
        ll_rank_bottom.visibility = View.VISIBLE
        iv_network_error.visibility = View.GONE
        tv_refresh.visibility = View.GONE
    }

    fun showNetworkError() {
        rcv_score_ranking.visibility = View.GONE
        ll_rank_bottom.visibility = View.GONE
        iv_network_error.visibility = View.VISIBLE
        tv_refresh.visibility = View.VISIBLE
    }

    /**
     * Both outcomes are ignored; the activity has already finished.
     */
    class QuitGroupCallback : TIMCallBack {
        override fun onSuccess() {

        }

        override fun onError(code: Int, desc: String?) {

        }

    }

}
