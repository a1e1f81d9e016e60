/*
 * Shows a refreshable, paged list of likers for a moment. The presenter is created in onCreate and
 * disposed in onDestroy. Pull-to-refresh calls loadLikers(true), and load-more calls
 * loadLikers(false). The other public methods toggle the refresh spinner and the empty view for
 * the presenter.
 */
package me.zennerel.moments.activity

import android.os.Bundle
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route

import app.base.BaseWebActivity
import app.moments.R.layout as LayoutResources
import app.res.StringIds
import app.moments.comment.LikersAdapter
import app.moments.ui.MomentsLikeListPresenter

import kotlinx.android.synthetic.main.moments_activity_like_list.*

@Route(path = "/moments/MomentsLikeListActivity")
class MomentsLikeListActivity : BaseWebActivity() {

    // Nullable, so listeners and onDestroy use safe calls.
    private var presenter: MomentsLikeListPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.moments_activity_like_list)
        setTitle(StringIds.moments_like_list_title)
        presenter = MomentsLikeListPresenter(this)
    }

    override fun onDestroy() {
        // Disposes the presenter before the base class tears down.
        presenter?.dispose()
        super.onDestroy()
    }

    fun setupView(adapter: LikersAdapter) {
        rcv_moments_like.setAdapter(adapter)
        rcv_moments_like.setOnRefreshListener { presenter?.loadLikers(true) }
        rcv_moments_like.setOnLoadMoreListener { presenter?.loadLikers(false) }
    }

    fun showRefreshing() {
        rcv_moments_like.setRefreshing(true)
    }

    fun hideRefreshing() {
        rcv_moments_like.setRefreshing(false)
    }

    fun showEmptyView() {
        v_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        v_empty.visibility = View.GONE
    }
}
