/*
 * Keyword-entry screen for finding users, driven by SearchBuddyPresenter. onCreate inflates the
 * layout before presenter.initSearchView and initListeners, because both touch the layout's views.
 * Each non-empty edit asks the presenter for matches. The keyboard search action or the more row
 * hands the trimmed keyword to openSearchResults. The public setters let outside code, such as the
 * presenter given this activity, install the adapter, set the text or hint, and toggle the more
 * row.
 */
package me.zennerel.user.search.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import kotlinx.android.synthetic.main.user_activity_search_buddy.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import user.search.presenter.SearchBuddyPresenter
import app.search.relation.SearchUserAdapter

/**
 * 搜索用户
 */
class SearchBuddyActivity : BaseWebActivity() {

    /**
     * Stays null until initListeners fetches it, and is used only to hide the soft keyboard on
     * submit, hence the safe call.
     */
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Builds the presenter with this activity on the first read of presenter. NONE skips locking,
     * so every read must stay on the main thread, as the lifecycle and listener callbacks here do.
     */
    private val presenterLazy = lazy(LazyThreadSafetyMode.NONE) {
        SearchBuddyPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_buddy)
        presenter.initSearchView()
        initListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.user_cancel, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_cancel) {
            finish()
        }
        // Cancel closes the screen but still falls through, so the return value always comes from
        // the base handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A null adapter leaves the list untouched; otherwise the list gets a vertical
     * LinearLayoutManager and the adapter.
     */
    fun setUpView(adapter: SearchUserAdapter?) {
        adapter?.apply {
            val layoutManager = LinearLayoutManager(this@SearchBuddyActivity)
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
            rlv_search_buddy.layoutManager = layoutManager
            rlv_search_buddy.adapter = adapter
        }
    }

    fun hideMoreButton() {
        tv_click_more.visibility = View.GONE
    }

    fun setEditText(searchContent: String) {
        et_keyword.text = SpannableStringBuilder(searchContent)
    }

    fun initListeners() {
        tv_click_more.setText(R.string.search_find_more)
        tv_search_more.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.openSearchResults(et_keyword.getText().toString().trim())
            }
        })
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        et_keyword.requestFocus()
        et_keyword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // A soft-keyboard action arrives with a null event, and a hardware Enter arrives
                // as a down event and then an up event. Acting only on null or up runs the search
                // once per press.
                if (event == null || event.action == KeyEvent.ACTION_UP) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        // 隐藏软键盘
                        inputMethodManager?.hideSoftInputFromWindow(et_keyword.windowToken, 0)
                        val keyword = et_keyword.text.toString().trim()
                        if (keyword.length == 0) {
                            showToast(R.string.search_empty)
                        } else {
                            presenter.openSearchResults(et_keyword.getText().toString().trim())
                        }
                    }
                }
                // True consumes every editor action, including those that are neither search nor
                // unspecified, so the default editor handling never runs.
                return true
            }
        })

        et_keyword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The untrimmed text is used here, so typing "ab" calls searchUsers with "a" and
                // then "ab". A field of only spaces still shows the panel, while submitting it
                // gives the empty toast.
                val searchContent = s.toString()
                if (searchContent.length > 0) {
                    nsv_search.visibility = View.VISIBLE
                    iv_clear_keyword.visibility = View.VISIBLE
                    presenter.searchUsers(searchContent)
                } else {
                    nsv_search.visibility = View.GONE
                    iv_clear_keyword.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        iv_clear_keyword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                et_keyword.text.clear()
            }
        })
    }

    override fun isBackEnabled(): Boolean {
        return false
    }

    fun showMoreButton() {
        tv_click_more.visibility = View.VISIBLE
    }

    fun setHintAndClear(hintResId: Int) {
        et_keyword.setHint(hintResId)
        // Clearing the text fires afterTextChanged with empty text, which hides the result panel
        // and the clear icon.
        et_keyword.text.clear()
    }

    val presenter: SearchBuddyPresenter by presenterLazy
}
