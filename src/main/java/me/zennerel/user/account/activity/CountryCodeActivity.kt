/*
 * Shows a country calling-code list grouped under letters, with a letter index bar beside it and a
 * search box. onCreate creates a CountryCodePresenter and wires up the listeners, then asks the
 * presenter to load the codes. The presenter hands back an adapter through bindAdapter and a
 * selection through selectGroupChild. The index bar depends on two fields: groupCount, set in
 * bindAdapter, and sortKeyHeight, measured after the letter views are laid out. Touches on the bar
 * are mapped to a group by dividing the bar's height evenly.
 */
package me.zennerel.user.account.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.android.synthetic.main.user_activity_phone_code.*
import app.base.BaseWebActivity
import app.util.UiUtils
import app.modules.user.R
import user.accounts.ui.CountryCodeAdapter
import account.presenter.CountryCodePresenter

class CountryCodeActivity : BaseWebActivity(), View.OnTouchListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, AbsListView.OnScrollListener {

    private var sortKeyHeight: Int = 0
    private var groupCount = 0

    private var presenter : CountryCodePresenter? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_phone_code)
        setTitle(R.string.title_country_code)

        presenter = CountryCodePresenter(this)
        setupListeners()
    }

    override fun onDestroy() {
        presenter?.dispose()
        super.onDestroy()
    }

    /**
     * Hides the keyboard before the window goes away, whichever path finishes the activity.
     */
    override fun finish() {
        UiUtils.hideKeyboardForView(et_search, this)
        super.finish()
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // Returning true consumes the click, so the list's default toggle never runs and the
        // groups expanded in bindAdapter stay open.
        return true
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        presenter?.selectCountry(groupPosition, childPosition)
        return true
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        when (scrollState) {
            AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {

            }

            AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                // Only a finger-driven scroll hides the keyboard; flings and idle leave it alone.
                UiUtils.hideKeyboardForView(et_search, this)
            }

            AbsListView.OnScrollListener.SCROLL_STATE_FLING -> {

            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Before the post in buildSortKeyViews has run, the height is 0 and touches are consumed
        // with no action.
        if (sortKeyHeight == 0) return true
        // Maps the touch height on the sort key bar to a group index
        val intervalHeight = sortKeyHeight / groupCount
        val position = (event.y / intervalHeight).toInt()
        val action = event.action and MotionEvent.ACTION_MASK
        when (action) {
            MotionEvent.ACTION_DOWN -> if (position in 0..(groupCount-1)) {
                lv_content.setSelectedGroup(position) // 显示点击的位置的分组信息
            }

            MotionEvent.ACTION_MOVE -> if (position in 0..(groupCount-1)) {
                lv_content.setSelectedGroup(position) // 显示点击的位置的分组信息
            }

            else -> {
            }
        }

        // Every touch on the bar is consumed, whether or not it selected a group.
        return true
    }

    private fun setupListeners() {
        ll_sort_key_container.setOnTouchListener(this)
        lv_content.setGroupIndicator(null)
        lv_content.setOnGroupClickListener(this)
        lv_content.setOnChildClickListener(this)
        lv_content.setOnScrollListener(this)

        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An empty field returns early and text made only of whitespace is ignored, so
                // clearing the box sends no search. The key itself is passed untrimmed, so " ab"
                // is searched as typed.
                if (TextUtils.isEmpty(s)) {
                    return
                }
                val key = s.toString()
                if (!TextUtils.isEmpty(key.trim { it <= ' ' })) {
                    presenter?.searchCountry(key)
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        presenter?.loadCountryCodes()
    }

    fun selectGroupChild(groupPosition: Int, childPosition: Int) {
        lv_content.setSelectedChild(groupPosition, childPosition, true)
    }

    fun bindAdapter(adapter: CountryCodeAdapter?) {
        // The group count comes from the fixed sortKeys array, 22 entries, and not from the
        // adapter; every one of those indexes is expanded.
        groupCount = Companion.sortKeys.size
        lv_content.setAdapter(adapter)

        for (i in Companion.sortKeys.indices) {
            lv_content.expandGroup(i)
        }

        buildSortKeyViews(Companion.sortKeys)
    }

    fun buildSortKeyViews(sortKeys: Array<String>) {
        ll_sort_key_container.removeAllViews()
        for (sortKey in sortKeys) {
            val keyView = TextView(this)
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            keyView.setTextColor(ContextCompat.getColor(this, R.color.user_country_code_sort_key))
            keyView.text = sortKey
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Equal weights give each letter the same share of the bar, which the even split in
            // onTouch relies on.
            params.weight = 1f
            keyView.layoutParams = params
            ll_sort_key_container.addView(keyView)
        }

        // measuredHeight is only valid after layout, so it is read in a posted runnable; until
        // then onTouch sees 0.
        ll_sort_key_container.post { sortKeyHeight = ll_sort_key_container.measuredHeight }
    }

    companion object {
        const val COUNTRY_CODE = "country_code"
        /**
         * The 22 letters omit I, O, U and V. Their order and count define both the index bar and
         * the group indexes used in onTouch and bindAdapter.
         */
        val sortKeys = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z")
    }
}
