/*
 * Label editing screen, reachable through the ARouter path "/user/EditLabelsActivity". onCreate
 * builds the presenter, lets it set up the screen through initActivity, then wires the click
 * listeners; onDestroy tears the presenter down. Three lists are shown: all labels in a vertical
 * list, and recommended and selected labels in flow layouts, each with its adapter supplied from
 * outside. Most view state changes go through small public methods here (count text, visibility
 * toggles, button text), while selection, saving, refreshing and tracking are delegated to the
 * presenter. Leaving by back or finishPage clears the shared ActivityStack list before finishing.
 */
package me.zennerel.user.userinfo.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import app.base.BaseWebActivity
import app.ui.SpaceItemDecoration
import app.activitystack.ActivityStack
import app.lib.user.R
import user.popup.LabelRulePopup
import user.popup.SearchLabelsPopup
import app.user.profile.adapter.LabelAdapter
import app.user.profile.adapter.RecommendLabelAdapter
import app.user.profile.adapter.SelectedLabelAdapter
import app.buddy.list.EditLabelsPresenter
import kotlinx.android.synthetic.main.user_activity_edit_labels.*
import me.zennerel.common.widget.FlowLayoutManager
import me.zennerel.core.model.userInfo.SubLabel

@Route(path = "/user/EditLabelsActivity")
class EditLabelsActivity : BaseWebActivity() {

    /**
     * Null until onCreate, so every ?. call through it does nothing before then and returns null
     * from the getters.
     */
    var presenter: EditLabelsPresenter? = null
    private var labelRulePopup: LabelRulePopup? = null
    private var labelSearchPopup: SearchLabelsPopup? = null

    override fun isBackEnabled() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_edit_labels)
        presenter = EditLabelsPresenter(this)
        presenter?.initActivity()
        setupListeners()
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Empties the shared activity list that ActivityStack keeps; the cancel button calls
        // finish directly and skips this.
        ActivityStack.activities.clear()
        finish()
    }

    override fun finishPage() {
        ActivityStack.activities.clear()
        finish()
    }

    fun setupListeners() {
        tv_cancel.setOnClickListener({ finish() })

        tv_search_labels.setOnClickListener({
            if (labelSearchPopup != null) labelSearchPopup = null

            // Each click builds a new popup shown below the toolbar; the earlier instance is only
            // dereferenced here.
            labelSearchPopup = SearchLabelsPopup(this)
            labelSearchPopup?.showAsDropDown(toolbar)
        })

        iv_label_rule.setOnClickListener({
            if (labelRulePopup != null) labelRulePopup = null
            // The callback keeps the arrow in step with the popup; INVISIBLE keeps its space, so
            // the layout does not shift.
            labelRulePopup = LabelRulePopup(this) { isShow ->
                if (isShow) {
                    iv_label_rule_arrow.visibility = View.VISIBLE
                } else {
                    iv_label_rule_arrow.visibility = View.INVISIBLE
                }
            }
            labelRulePopup?.show(iv_label_rule_arrow)
        })

        tv_get_more_labels.setOnClickListener({
            presenter?.refreshLists()
        })

        tv_save_labels.setOnClickListener({
            presenter?.saveLabels()
        })
    }

    /**
     * False both when GONE after hideRecommendLabels and when INVISIBLE.
     */
    fun isRecommendVisible() = rcv_recommend_labels.visibility == View.VISIBLE

    fun isLabelSelected(position: Int) = presenter?.isLabelSelected(position)

    fun selectLabel(label: SubLabel) {
        presenter?.chooseLabel(label)
    }

    fun updateSelectedCount(count: Int) {
        // %s formats the Int, so 3 gives "3/10"; the 10 is fixed text.
        tv_label_select_number.text = String.format("%s/10", count)
        // Zero switches to the location icon, but a nonzero count does not call
        // showSelectedLabelsView here.
        if (count == 0) {
            showLocationIcon()
        }
    }

    fun reportLabelOperation(operation: String, source: String, operationType: String?) {
        presenter?.trackModifyLabel(operation, source, operationType)
    }

    fun searchLabels(labelName: String?) {
        presenter?.trackSearchLabel(labelName)
    }

    fun setNextButtonText() {
        tv_save_labels.setText(R.string.next)
    }

    fun showSelectedLabelsView() {
        iv_label_location.visibility = View.GONE
        rcv_selected_labels.visibility = View.VISIBLE
    }

    fun showLocationIcon() {
        iv_label_location.visibility = View.VISIBLE
        rcv_selected_labels.visibility = View.GONE
    }

    fun hideMoreButton() {
        tv_get_more_labels.visibility = View.GONE
    }

    fun hideRecommendLabels() {
        rcv_recommend_labels.visibility = View.GONE
    }

    fun setLabelsListAdapter(adapter: LabelAdapter) {
        // Converts dp values 0, 0, 15 and 13 to pixels by density, e.g. density 2 gives 0, 0, 30
        // and 26; addItemDecoration adds rather than replaces, so calling this twice doubles the
        // spacing.
        val itemDecoration = SpaceItemDecoration((0f * resources.displayMetrics.density).toInt(), (0f * resources.displayMetrics.density).toInt(), (15f * resources.displayMetrics.density).toInt(), (13f * resources.displayMetrics.density).toInt())
        rcv_labels_list.addItemDecoration(itemDecoration)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rcv_labels_list.layoutManager = layoutManager
        rcv_labels_list.adapter = adapter
    }

    fun setRecommendLabelsAdapter(adapter: RecommendLabelAdapter) {
        val layoutManager = FlowLayoutManager()
        // Auto-measure is turned off only for the recommended list, not for the selected list
        // below.
        layoutManager.isAutoMeasureEnabled = false
        val itemDecoration = SpaceItemDecoration((0f * resources.displayMetrics.density).toInt(), (0f * resources.displayMetrics.density).toInt(), (15f * resources.displayMetrics.density).toInt(), (13f * resources.displayMetrics.density).toInt())
        rcv_recommend_labels.addItemDecoration(itemDecoration)
        rcv_recommend_labels.layoutManager = layoutManager
        rcv_recommend_labels.adapter = adapter
    }

    fun setSelectedLabelsAdapter(adapter: SelectedLabelAdapter) {
        val layoutManager = FlowLayoutManager()
        val itemDecoration = SpaceItemDecoration((0f * resources.displayMetrics.density).toInt(), (0f * resources.displayMetrics.density).toInt(), (15f * resources.displayMetrics.density).toInt(), (13f * resources.displayMetrics.density).toInt())
        rcv_selected_labels.addItemDecoration(itemDecoration)
        rcv_selected_labels.layoutManager = layoutManager
        rcv_selected_labels.adapter = adapter
    }

    fun getSelectedLabels(): ArrayList<SubLabel>? {
        // Null when the presenter or its selected adapter is not set yet.
        return presenter?.selectedLabelsAdapter?.labelsList
    }

    fun getLabels(): ArrayList<SubLabel>? {
        return presenter?.allLabelList
    }
}
