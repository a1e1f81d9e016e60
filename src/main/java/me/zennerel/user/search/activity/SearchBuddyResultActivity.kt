/*
 * Paged result list for a user search. onCreate inflates the layout, starts
 * SearchBuddyResultPresenter and sets the title. setUpView installs the adapter plus a scroll
 * listener that asks the presenter for the next page, and showEmptyView and hideEmptyView toggle
 * the empty-state text.
 */
package me.zennerel.user.search.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlinx.android.synthetic.main.user_activity_search_result_buddy.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import user.search.presenter.SearchBuddyResultPresenter
import app.search.relation.SearchUserAdapter

class SearchBuddyResultActivity : BaseWebActivity() {

    private val presenterLazy = lazy(LazyThreadSafetyMode.NONE) {
        SearchBuddyResultPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_result_buddy)
        presenter.start()
        setTitle(R.string.search_result)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun setUpView(adapter: SearchUserAdapter?) {
        adapter?.apply {
            val layoutManager = LinearLayoutManager(this@SearchBuddyResultActivity)
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
            rlv_search_buddy.layoutManager = layoutManager
            rlv_search_buddy.adapter = adapter
            rlv_search_buddy.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Loads more only when scrolling stops, loadingMore is set and the last item
                    // is visible. With 20 items, stopping with position 19 visible calls
                    // loadResults with presenter.pagingKey() and false.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && loadingMore) {
                        // A layout manager that is not linear yields 0, so the page load then
                        // fires only when the list holds a single item.
                        val v = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 0
                        if (v == itemCount - 1) {
                            presenter.loadResults(presenter.pagingKey(), false)
                        }
                    }
                }
            })
        }
    }

    fun showEmptyView() {
        tv_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        tv_empty.visibility = View.GONE
    }

    val presenter: SearchBuddyResultPresenter by presenterLazy
}
