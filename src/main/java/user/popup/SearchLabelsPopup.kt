/*
 * Provides a full-screen search over the host activity's labels. Typing drives a case-insensitive
 * filter whose matches fill a flow-laid-out adapter, and an empty result shows a placeholder.
 * Picking a label selects it on the activity unless a selection limit refuses it. The constructor
 * sets up the views, the adapter and the text subscription, and dismiss disposes that
 * subscription.
 */
package user.popup

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.res.drawable2.ViewIds
import app.ui.CustomToast
import app.ui.SpaceItemDecoration
import app.user.profile.adapter.PrivacyLabelAdapter
import app.util.UiUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.common.widget.FlowLayoutManager
import me.zennerel.core.model.userInfo.SubLabel
import me.zennerel.user.userinfo.activity.EditLabelsActivity

class SearchLabelsPopup(val activity: EditLabelsActivity): PopupWindow() {
    private var rvLabels: RecyclerView? = null
    private var emptyView: FrameLayout? = null
    private lateinit var etSearchLabel: EditText
    private var adapter: PrivacyLabelAdapter? = null
    /**
     * This holds the text-change subscription made in initViews, which dismiss disposes so that
     * edits stop reaching the filter.
     */
    private var disposable: Disposable? = null

    init {
        (activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)
                ?.inflate(ResLayout.user_pop_search_labels, null)
                ?.apply {
                    setContentView(this)
                    this@SearchLabelsPopup.width = WindowManager.LayoutParams.MATCH_PARENT
                    this@SearchLabelsPopup.height = WindowManager.LayoutParams.MATCH_PARENT
                    this@SearchLabelsPopup.isFocusable = true
                    isOutsideTouchable = true
                    // initViews must run after the content view is inflated, because it looks up
                    // the search views inside it.
                    initViews(this)
                    update()
                }
    }


    override fun dismiss() {
        disposable?.dispose()
        super.dismiss()
    }

    fun showEmpty() {
        emptyView?.visibility = View.VISIBLE
    }

    fun hideEmpty() {
        emptyView?.visibility = View.GONE
    }

    fun setUpView(adapter: PrivacyLabelAdapter) {
        val layoutManager = FlowLayoutManager()
        // Spacing is converted from dp. At density 2, the 6 dp values become 12 px and the 13 dp
        // value becomes 26 px.
        val itemDecoration = SpaceItemDecoration(UiUtils.dpToPx(activity, 6f), UiUtils.dpToPx(activity, 0f),
                UiUtils.dpToPx(activity, 6f), UiUtils.dpToPx(activity, 13f))

        rvLabels?.addItemDecoration(itemDecoration)
        rvLabels?.layoutManager = layoutManager
        rvLabels?.adapter = adapter
    }

    fun initViews(view: View) {

        rvLabels = view.findViewById(ViewIds.rcv_search_labels)
        emptyView = view.findViewById(ViewIds.fl_empty)
        etSearchLabel = view.findViewById(ViewIds.et_keyword)
        view.findViewById<TextView>(ViewIds.tv_cancel).setOnClickListener { dismiss() }

        // Checks run in order. With 10 or more labels already selected, the pick only shows the
        // limit toast. A label whose selection is 2 is refused when its group already has a
        // selection. Only when both checks pass is the label selected, reported as an add from
        // search, and the popup closed.
        adapter = PrivacyLabelAdapter(activity, fun(label: SubLabel) {
            val currentSelectedLabelCount = activity.getSelectedLabels()?.size?: 0
            if (currentSelectedLabelCount >= 10) {
                CustomToast.showText(activity,activity.getString(
                        StringResourceIds.label_number_limit_tip), 0)
                return
            }
            if (label.selection == 2 && activity.isLabelSelected(label.groupId) == true) {
                CustomToast.showText(activity, activity.getString(StringResourceIds.label_single_selection_tip), 0)
                return
            }
            activity.selectLabel(label)
            activity.reportLabelOperation("add", "search", label.name)
            dismiss()
        })
        setUpView(adapter!!)


        // afterTextChangeEvents also emits the current text when subscribed, so the empty field
        // clears the adapter at start.
        disposable = RxTextView.afterTextChangeEvents(etSearchLabel).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                val keyword = etSearchLabel.text.toString()
                if (TextUtils.isEmpty(keyword)) {
                    adapter?.clear()
                } else {
                    filterLabels(keyword)
                }
            })

    }

    fun filterLabels(keyWords: String) {
        // With no label list, or an empty one, the current results and placeholder stay unchanged.
        val labels = activity.getLabels()?: return
        val selectedLabels = activity.getSelectedLabels()
        if (labels.size != 0) {
            val filteredList = arrayListOf<SubLabel>()
            for (i in 0 until labels.size) {
                val label = labels[i]
                // 名称和关键字都转成小写，忽略大小写进行匹配
                val name = label.name.toLowerCase()
                val key = keyWords.toLowerCase()

                // For example, the keyword "Ru" matches "RUN" and "true" but not "music".
                if (name.contains(key)) {
                    // Each match copies isChosen from the selected entry with the same labelId.
                    // This mutates the activity's own label objects so the adapter shows the
                    // current selection.
                    if ((selectedLabels?.size?: 0) > 0) {
                        selectedLabels?.forEach {
                            if (label.labelId == it.labelId) {
                                label.isChosen = it.isChosen
                            }
                        }
                    }
                    filteredList.add(label)
                }
            }
            // Both branches report the keyword to the activity. They differ only in the adapter
            // contents and whether the placeholder shows.
            if (filteredList.size > 0) {
                hideEmpty()
                adapter?.setData(filteredList)
                activity.searchLabels(keyWords)
            } else {
                adapter?.clear()
                showEmpty()
                activity.searchLabels(keyWords)
            }
        }
    }
}
