/*
 * Shows the results of a relation search in a vertical list. The layout and title are set before
 * the presenter starts, and the presenter is stopped in onDestroy. The presenter supplies the
 * adapter through setUpView and toggles the empty-text view. No scroll listener is added, so the
 * list holds only what the adapter is given.
 */
package me.zennerel.user.search.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import kotlinx.android.synthetic.main.user_activity_search_relation.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import app.search.relation.SearchRelationAdapter
import me.zennerel.user.search.presenter.SearchRelationPresenter

/**
 * 好友关系查找结果列表页
 */
class SearchRelationActivity : BaseWebActivity() {

    val presenter by lazy(LazyThreadSafetyMode.NONE) { SearchRelationPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_relation)
        setTitle(R.string.search_result)
        presenter.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Only the layout manager and adapter are attached here; any later change in content comes
     * from the presenter's adapter.
     */
    fun setUpView(adapter: SearchRelationAdapter) {
        val linearLayoutManager = LinearLayoutManager(this@SearchRelationActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rlv_search_relation.layoutManager = linearLayoutManager
        rlv_search_relation.adapter = adapter
    }

    fun showEmptyView() {
        tv_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        tv_empty.visibility = View.GONE
    }

}
