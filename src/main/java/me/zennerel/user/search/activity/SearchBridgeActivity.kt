/*
 * Runs a search screen where typed text switches between a bridge panel (fl_search_bridge) and a
 * scroll view (nsv_search) holding four result lists: buddy, favorite, fan and cluster. Each
 * non-empty edit asks SearchBridgePresenter to load results, and submitting or tapping the "more"
 * view opens a relation search with the trimmed keyword. The lists get their adapters and
 * visibility from outside callers through the public setters, showResultList and
 * refreshResultVisibility. Click subscriptions are handed to the presenter, which is destroyed in
 * onDestroy.
 */
package me.zennerel.user.search.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.user_activity_search_bridge.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import app.search.relation.BuddySearchAdapter
import app.search.relation.LikeSearchAdapter
import app.search.relation.SearchBridgeAdapter
import app.search.relation.SearchFriendAdapter
import user.search.presenter.SearchBridgePresenter

class SearchBridgeActivity : BaseWebActivity() {

    /**
     * NONE skips locking on first access, so the presenter must first be touched from one thread;
     * here that happens in onCreate through setupAdapters.
     */
    val presenter by lazy(mode = LazyThreadSafetyMode.NONE) { SearchBridgePresenter(this) }

    /**
     * These flags are read only by refreshResultVisibility, so they must be set before it runs;
     * true hides that list, and all four true shows the "find more" hint.
     */
    var buddyHidden = false
    var favoriteHidden = false
    var fanHidden = false
    var clusterHidden = false

    /**
     * Codes 1 to 4 map to buddy, favorite, fan and cluster, so showResultList(3) reveals rcv_fan;
     * any other code only hides the hint. No list is ever hidden here.
     */
    fun showResultList(listType: Int) {
        tv_click_more.visibility = View.GONE
        when (listType) {
            1 -> rcv_buddy.visibility = View.VISIBLE
            2 -> rcv_favorite.visibility = View.VISIBLE
            3 -> rcv_fan.visibility = View.VISIBLE
            4 -> rcv_cluster.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initSearchViews, because the synthetic view
        // properties look up views in it.
        setContentView(R.layout.user_activity_search_bridge)
        //搜索框初始化
        initSearchViews()
        //搜索桥
        presenter.setupAdapters()
    }

    /**
     * Stays null until initSearchViews runs; the safe call then skips hiding the keyboard.
     */
    private var mIMM: InputMethodManager? = null

    fun initSearchViews() {
        tv_click_more.setText(R.string.search_find_more)
        // The trimmed text is passed even when empty; the empty-keyword toast exists only in the
        // editor-action path below.
        tv_search_more.setOnClickListener { v -> presenter.openRelationSearch(et_keyword.text.toString().trim()) }

        mIMM = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        et_keyword.requestFocus()

        // A null event means a soft-keyboard action, and checking ACTION_UP keeps a hardware Enter
        // from firing on both down and up. For example, "   " trims to empty and shows a toast
        // instead of searching. Returning true in every branch consumes the event.
        et_keyword.setOnEditorActionListener { v, actionId, event ->
            if (event == null || event.action == KeyEvent.ACTION_UP) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    mIMM?.hideSoftInputFromWindow(et_keyword.windowToken, 0) //强制隐藏键盘

                    val keyWord = et_keyword.text.toString().trim()
                    if (keyWord.isEmpty()) {
                        showToast(R.string.search_empty)
                        return@setOnEditorActionListener true
                    }
                    presenter.openRelationSearch(keyWord)
                }
            }
            true
        }

        et_keyword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Any non-empty text, even whitespace, shows results and loads with the untrimmed
            // string on every keystroke. Empty text restores the bridge panel.
            override fun afterTextChanged(s: Editable) {
                val keyword = s.toString()
                if (keyword.isNotEmpty()) {
                    nsv_search.visibility = View.VISIBLE
                    iv_clear_keyword.visibility = View.VISIBLE
                    fl_search_bridge.visibility = View.GONE

                    presenter.loadSearchResults(keyword)

                } else {
                    nsv_search.visibility = View.GONE
                    iv_clear_keyword.visibility = View.GONE
                    fl_search_bridge.visibility = View.VISIBLE
                }
            }
        })
    }

    fun clearKeyword() {
        // Clearing the Editable triggers afterTextChanged with empty text, which hides the results
        // and the clear button.
        et_keyword.text.clear()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.user_cancel, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_cancel) {
            // The activity finishes, but the base class still gets the item through the super
            // call.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun setBuddyAdapter(adapter: SearchFriendAdapter?) {
        // Each setter builds its own LinearLayoutManager because a layout manager can serve only
        // one RecyclerView.
        val mLinearLayoutManager = LinearLayoutManager(this)
        mLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rcv_buddy.layoutManager = mLinearLayoutManager
        rcv_buddy.adapter = adapter
        rcv_buddy.isNestedScrollingEnabled = true
    }

    fun setFavoriteAdapter(adapter: SearchBridgeAdapter?) {
        val mLinearLayoutManager = LinearLayoutManager(this)
        mLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rcv_favorite.layoutManager = mLinearLayoutManager
        rcv_favorite.adapter = adapter
        rcv_favorite.isNestedScrollingEnabled = true
    }

    fun setFanAdapter(adapter: LikeSearchAdapter?) {
        val mLinearLayoutManager = LinearLayoutManager(this)
        mLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rcv_fan.layoutManager = mLinearLayoutManager
        rcv_fan.adapter = adapter
        rcv_fan.isNestedScrollingEnabled = true
    }

    fun setClusterAdapter(adapter: BuddySearchAdapter?) {
        val mLinearLayoutManager = LinearLayoutManager(this)
        mLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rcv_cluster.layoutManager = mLinearLayoutManager
        rcv_cluster.adapter = adapter
        rcv_cluster.isNestedScrollingEnabled = true
    }

    fun bindTabClicks() {
        // throttleFirst keeps the first tap and drops further taps for 200 ms, so a double tap
        // opens one search. The empty error handlers swallow errors. Indices 0, 1 and 2 select
        // buddy, favorite and fans, while cluster uses its own method.
        presenter.addDisposable(RxView.clicks(tv_search_buddy)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe({ presenter.openBuddySearch(0) }, {
                }))

        presenter.addDisposable(RxView.clicks(tv_search_favorite)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe({ presenter.openBuddySearch(1) }, {
                }))

        presenter.addDisposable(RxView.clicks(tv_search_fans)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe({ presenter.openBuddySearch(2) }, {
                }))

        presenter.addDisposable(RxView.clicks(tv_search_cluster)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe({ presenter.openClusterSearch() }, {
                }))

        // The clear button has no listener until bindTabClicks runs.
        iv_clear_keyword.setOnClickListener { v -> clearKeyword() }
    }

    /**
     * Lists are only hidden here, never re-shown, so a list hidden earlier needs showResultList to
     * come back. If any flag is false, the hint keeps its current visibility.
     */
    fun refreshResultVisibility() {
        nsv_search.visibility = View.VISIBLE
        fl_search_bridge.visibility = View.GONE
        if (buddyHidden)
            rcv_buddy.visibility = View.GONE
        if (favoriteHidden)
            rcv_favorite.visibility = View.GONE
        if (fanHidden)
            rcv_fan.visibility = View.GONE
        if (clusterHidden)
            rcv_cluster.visibility = View.GONE
        if (buddyHidden && favoriteHidden && fanHidden && clusterHidden) {
            tv_click_more.visibility = View.VISIBLE
        }
    }

    override fun isBackEnabled(): Boolean {
        return false
    }
}
