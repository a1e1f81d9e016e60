/*
 * Lets the user type a name or ID and search for friends, then lists the matches with paging.
 * initSearchInput wires the text field: a watcher toggles the clear button, and the search key
 * hides the keyboard and sends the trimmed keyword to the presenter. The presenter hands its
 * adapter back through setUpView, whose scroll listener asks it for more results at the end of the
 * list. The empty-text view is shown or hidden through two small methods that the presenter can
 * call.
 */
package me.zennerel.user.search.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import kotlinx.android.synthetic.main.user_activity_search_friend.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import app.search.relation.SearchFriendAdapter2
import me.zennerel.user.search.presenter.SearchFriendPresenter

class SearchFriendActivity : BaseWebActivity() {

    /**
     * This returns false to the base class's back hook; leaving the screen goes through the cancel
     * menu item handled in onOptionsItemSelected.
     */
    override fun isBackEnabled(): Boolean = false

    val presenter by lazy(LazyThreadSafetyMode.NONE) { SearchFriendPresenter(this) }
    /**
     * This is set in initSearchInput and stays null until then, which is why the editor action
     * checks it before hiding the keyboard.
     */
    private var inputMethodManager: InputMethodManager? = null

    /**
     * This holds the last keyword the user submitted after trimming, not the live text of the
     * field.
     */
    private var keyword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_friend)
        presenter.start()
        initSearchInput()
    }

    fun initSearchInput() {
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        et_keyword.setHint(R.string.search_hint_name_id)
        et_keyword.requestFocus()
        // The clear button is visible only while the field has text, so clearing it through the
        // button hides the button again.
        et_keyword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString().isNotEmpty()) {
                    iv_clear_keyword.visibility = View.VISIBLE
                } else {
                    iv_clear_keyword.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })

        // A null event comes from a soft-keyboard action, and a hardware Enter sends both down and
        // up events. Acting only on null or ACTION_UP keeps one key press from starting two
        // searches. The listener always returns true, so the event is consumed.
        et_keyword.setOnEditorActionListener { v, actionId, event ->
            if (event == null || event.action == KeyEvent.ACTION_UP) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    // Trimming means input such as "  ab " searches for "ab", while input of only
                    // spaces becomes empty and shows the toast.
                    val newKeyword = et_keyword.text.toString().trim()
                    if (inputMethodManager != null) inputMethodManager!!.hideSoftInputFromWindow(et_keyword.windowToken, 0)
                    keyword = newKeyword
                    if (keyword.isNullOrEmpty()) {
                        showToast(R.string.search_empty)
                    } else {
                        presenter.search(true, keyword!!)
                    }
                }
            }
            true
        }
        iv_clear_keyword.setOnClickListener {
            et_keyword.text.clear()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.user_cancel, menu)
        return true
    }

    /**
     * Cancel closes the screen, and the item is still passed to the base implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_cancel) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun setUpView(adapter: SearchFriendAdapter2) {
        val linearLayoutManager = LinearLayoutManager(this@SearchFriendActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rlv_search_friends.layoutManager = linearLayoutManager
        rlv_search_friends.adapter = adapter
        rlv_search_friends.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging starts only when scrolling has stopped, the adapter has no header, it
                // reports more results and the last row is on screen. For example, with 15 items
                // and a last visible position of 14, loadMore is called.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter.hasHeader.not() && adapter.hasMore) {
                    // The cast holds because the layout manager set just above is a
                    // LinearLayoutManager.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    if (lastVisibleItemPosition == adapter.itemCount - 1) {
                        presenter.loadMore()
                    }
                }
            }
        })
    }

    fun showEmptyView() {
        tv_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        tv_empty.visibility = View.GONE
    }

}
