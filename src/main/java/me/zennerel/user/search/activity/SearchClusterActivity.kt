/*
 * Keyword-entry screen for finding clusters, built like the user search screen but driven by
 * SearchClusterPresenter. onCreate inflates the layout, calls presenter.start and then wires the
 * listeners, which need the inflated views. Each non-empty edit calls searchClusters, and the
 * keyboard search action or the more row passes the trimmed keyword to openSearchResults. The
 * public setters let outside code, such as the presenter given this activity, set the adapter, the
 * text or hint, and the more row's visibility.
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
import kotlinx.android.synthetic.main.user_activity_search_cluster.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import user.search.presenter.SearchClusterPresenter
import app.search.relation.ClusterSearchAdapter

class SearchClusterActivity : BaseWebActivity() {

    /**
     * Null until initListeners fetches it, and used only to hide the keyboard on submit.
     */
    private var inputMethodManager: InputMethodManager? = null

    /**
     * Built on the first read of presenter, which onCreate does right after setContentView. NONE
     * means no locking, which fits main-thread-only use.
     */
    private val presenterLazy = lazy(LazyThreadSafetyMode.NONE) {
        SearchClusterPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_cluster)
        presenter.start()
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
        return super.onOptionsItemSelected(item)
    }

    /**
     * Takes a non-null adapter, so each call sets up the list with a vertical layout manager.
     */
    fun setUpView(adapter: ClusterSearchAdapter) {

        val layoutManager = LinearLayoutManager(this@SearchClusterActivity)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        rlv_search_cluster.layoutManager = layoutManager
        rlv_search_cluster.adapter = adapter
    }

    fun hideMoreButton() {
        tv_click_more.visibility = View.GONE
    }

    fun setEditText(searchContent: String) {
        et_keyword.text = SpannableStringBuilder(searchContent)
    }

    /**
     * Clearing the text after setting the hint fires afterTextChanged with empty text, which hides
     * the result panel and the clear icon.
     */
    fun setSearchHint(hintContent: String) {
        et_keyword.setHint(hintContent)
        et_keyword.text.clear()
    }

    fun initListeners() {
        tv_click_more.setText(R.string.search_find_more)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        et_keyword.requestFocus()
        et_keyword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only a null event from the soft keyboard or the key-up of a hardware Enter
                // passes, so one press submits once.
                if (event == null || event.action == KeyEvent.ACTION_UP) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        // 隐藏软键盘
                        inputMethodManager?.hideSoftInputFromWindow(et_keyword.windowToken, 0)
                        val keyword = et_keyword.text.toString().trim()
                        // The trimmed text decides here: a field holding "  " shows the empty
                        // toast and opens nothing.
                        if (keyword.length == 0) {
                            showToast(R.string.search_empty)
                        } else {
                            presenter.openSearchResults(et_keyword.getText().toString().trim())
                        }
                    }
                }
                // Returns true for every action, so the default editor handling never runs.
                return true
            }
        })

        et_keyword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val searchContent = s.toString()
                // Any change, whether typed or set through setEditText, queries with the untrimmed
                // text. Typing "abc" letter by letter calls searchClusters three times.
                if (searchContent.length > 0) {
                    nsv_search.visibility = View.VISIBLE
                    iv_clear_keyword.visibility = View.VISIBLE
                    presenter.searchClusters(searchContent)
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
                // Clearing goes through the text watcher, which hides the panel and this icon.
                et_keyword.text.clear()
            }
        })

        tv_search_more.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.openSearchResults(et_keyword.getText().toString().trim())
            }
        })
    }

    fun showMoreButton() {
        tv_click_more.visibility = View.VISIBLE
    }

    override fun isBackEnabled(): Boolean {
        return false
    }

    val presenter: SearchClusterPresenter by presenterLazy
}
