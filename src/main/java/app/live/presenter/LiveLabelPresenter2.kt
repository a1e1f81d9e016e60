/*
 * Lets the user pick a main live label and a sub label. The constructor reads the starting ids and
 * names from the activity's intent, filling in id 1 and a default name when they are missing, and
 * builds two adapters whose callbacks call back into this presenter. setupLists attaches the
 * adapters, shows the current pair and fetches the label tree. After the fetch,
 * selectCurrentLabels swaps the stored labels for the loaded objects with the same ids and
 * highlights them. finishWithResult sends the pair back under the same extra keys the constructor
 * reads.
 */
package app.live.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.base.BasePresenter
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.event.JsonRxTransformers
import live.adapter.LiveLabelAdapter
import live.adapter.MainLabelAdapter
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.live.LiveLabel
import me.zennerel.core.model.live.LiveLabelList
import me.zennerel.live.activity.LiveSettingLabelActivity

/**
 * 直播标签选择
 */
class LiveLabelPresenter2(activity: LiveSettingLabelActivity) : BasePresenter<LiveSettingLabelActivity>(activity) {

    /**
     * Starts as a placeholder holding only an id and name, and becomes a loaded object once
     * selectCurrentLabels or restoreSelection runs.
     */
    private var mainLabel = LiveLabel()
    private var subLabel = LiveLabel()

    private val mainAdapter: MainLabelAdapter
    private val subAdapter: LiveLabelAdapter

    init {
        // getIntExtra returns 0 when the extra is absent, and 0 counts as no label. For example,
        // an intent without mainLabelId gives labelId 0, which the next check turns into 1 with
        // the default name.
        mainLabel.labelId =  view?.intent?.getIntExtra("mainLabelId", 0) ?: 0
        mainLabel.name =  view?.intent?.getStringExtra("mainLabelName")
        if (mainLabel.labelId == 0) {
            mainLabel.labelId = 1
            mainLabel.name = "尬播"
        }

        subLabel.labelId =  view?.intent?.getIntExtra("subLabelId", 0) ?: 0
        subLabel.name =  view?.intent?.getStringExtra("subLabelName")
        if (subLabel.labelId == 0) {
            subLabel.labelId = 1
            subLabel.name = "尬聊"
        }

        // Both adapters need a Context, so the presenter must be built with a non-null view or
        // this throws. The main adapter reports picks to showSubLabels and the sub adapter reports
        // them to restoreSelection.
        mainAdapter = MainLabelAdapter(ArrayList(), view!! as Context, this::showSubLabels)
        subAdapter  = LiveLabelAdapter(ArrayList(), view!! as Context, this::restoreSelection)
    }

    fun setupLists() {
        view?.setupPrimaryList(mainAdapter)
        view?.setupSecondaryList(subAdapter)

        view?.setCurrentLabel("${mainLabel.name} - ${subLabel.name}")
        loadLabels()
    }

    private fun showSubLabels(model: LiveLabel) {
        subAdapter.setLabels(model.children)
    }

    private fun restoreSelection(subLabel: LiveLabel) {
        // Runs only when the main adapter has a selection; otherwise the stored pair stays as it
        // is. Inside run, `this` is the main label, so the presenter's own subLabel must be
        // qualified because the parameter shadows it.
        mainAdapter.selectedModel?.run {
            mainLabel = this
            this@LiveLabelPresenter2.subLabel = subLabel
            view?.setCurrentLabel("${this.name} - ${subLabel.name}")
        }
    }

    /**
     * 选择主题和子主题
     */
    fun selectCurrentLabels() {
        // The main loop must run first because it fills subAdapter with the matched label's
        // children, which the second loop then searches. If no main id matches, the sub list keeps
        // what it had before (empty on first load) and nothing is selected.
        for (item in mainAdapter.getLabels()) {
            if (item.labelId == mainLabel.labelId) {
                mainLabel = item
                mainAdapter.selectModel(mainLabel)
                mainAdapter.notifyDataSetChanged()
                subAdapter.setLabels(mainLabel.children)
                break
            }
        }
        for (item in subAdapter.labels) {
            if (item.labelId == subLabel.labelId) {
                subLabel = item
                subAdapter.selectLabel(subLabel)
                subAdapter.notifyDataSetChanged()
                break
            }
        }
    }

    fun loadLabels() {
        ApiClient.apiService.fetchLiveLabels()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveLabelList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(result: LiveLabelList) {
                        // A null or empty response leaves both lists empty and keeps the labels
                        // taken from the intent.
                        if (result.labels == null || result.labels.isEmpty()) return
                        mainAdapter.setModels(result.labels)
                        selectCurrentLabels()
                    }
                })
    }

    /**
     * Uses the keys the constructor reads, so a caller can pass this result back in when it opens
     * the screen again.
     */
    fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("mainLabelId", mainLabel.labelId)
        intent.putExtra("subLabelId", subLabel.labelId)
        intent.putExtra("mainLabelName", mainLabel.name)
        intent.putExtra("subLabelName", subLabel.name)
        view?.setResult(Activity.RESULT_OK, intent)
        view?.finish()
    }
}
