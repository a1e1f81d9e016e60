/*
 * Runs a user search inside one team, given by the "team_id" intent extra; without it the activity
 * finishes at once. A submitted query goes to LarkSearchBuddyPresenter.searchFriends as a fresh
 * search (true), while scrolling to the last row while idle asks for more with the stored keyword
 * (false). The presenter supplies the adapter via setUpRecycler and toggles the empty image.
 * initSearchView also restyles the SearchView's inner text field and magnifier icon.
 */
package me.zennerel.larkmodule.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.lark_activity_search_buddy.*
import app.base.BaseWebActivity
import app.util.layoutFullScreenSupport
import me.zennerel.larkmodule.R
import app.lark.list.SearchUserAdapter
import app.lark.LarkSearchBuddyPresenter

class LarkSearchBuddyActivity : BaseWebActivity(), SearchView.OnQueryTextListener {

    /**
     * Unsynchronized lazy, first touched by setUp in initSearchView.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) {
        LarkSearchBuddyPresenter(this)
    }

    /**
     * Empty input only shows a toast; returning false leaves the SearchView's default submit
     * handling in place.
     */
    override fun onQueryTextSubmit(input: String): Boolean {
        input.let {
            if (input.isEmpty()) {
                showToast(R.string.search_empty)
            } else {
                presenter.searchFriends(it, true)
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(android.R.color.transparent)
        setContentView(R.layout.lark_activity_search_buddy)
        initSearchView()
    }

    /**
     * Typing triggers nothing; searches start only on submit.
     */
    override fun onQueryTextChange(input: String): Boolean {
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun setUpRecycler(adapter: SearchUserAdapter?) {
        recycler_search_list.let {

            // Example: 20 rows with last visible index 19 equals itemCount - 1, so the next page
            // loads once scrolling stops, only while adapter.isLoading is true; a non-linear
            // layout manager counts as position 0.
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    //当屏幕停止滚动，加载下一页数据
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            && null != adapter
                            && adapter.isLoading
                            && ((recyclerView.layoutManager as? LinearLayoutManager)
                                    ?.findLastVisibleItemPosition() ?: 0) == (adapter.itemCount - 1)) {
                        // Pagination reuses presenter.keyWord rather than the current text in the
                        // field.
                        presenter.searchFriends(presenter.keyWord, false)
                    }
                }
            })
            it.layoutManager = LinearLayoutManager(this)
                    .apply {
                        orientation = LinearLayoutManager.VERTICAL
                    }
            it.adapter = adapter
        }
    }

    fun showEmptyView() {
        iv_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        iv_empty.visibility = View.GONE
    }

    fun initSearchView() {
        // A missing or empty extra finishes before setUp or any listener is attached.
        val teamId = intent.getStringExtra("team_id")
        if (teamId.isNullOrEmpty()) {
            finish()
            return
        }
        presenter.setUp(teamId)
        tv_cancel.setOnClickListener { finish() }

        // Reaches the support SearchView's internal text field by its framework id and casts it to
        // SearchAutoComplete.
        val searchEditText = search_buddy.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        searchEditText.setHintTextColor(Color.parseColor("#A1A1B3"))
        searchEditText.setTextColor(Color.WHITE)
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)

        //调整搜索icon位置，使之和文字居中
        val searchIcon = search_buddy.findViewById<ImageView>(R.id.search_mag_icon)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        val density = resources.displayMetrics.density
        // 4 dp in pixels, e.g. density 3.0 gives 12 px, applied as left, right, start and end
        // margin.
        val marginTop = (4 * density).toInt()
        layoutParams.gravity = Gravity.CENTER
        layoutParams.leftMargin = marginTop
        layoutParams.marginStart = marginTop
        layoutParams.rightMargin = marginTop
        layoutParams.marginEnd = marginTop
        searchIcon.layoutParams = layoutParams
        search_buddy.setOnQueryTextListener(this)
    }
}
