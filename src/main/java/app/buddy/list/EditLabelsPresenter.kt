/*
 * Drives the label-editing screen. initActivity reads the label kind and entry mode from the start
 * intent, attaches three adapters to the activity, then starts four independent requests that fill
 * the selected list, the recommended list, the grouped label rows and the flat allLabelList. A
 * label the user picks goes through chooseLabel, which marks it chosen in the grouped rows (and in
 * the recommendations while they are visible) and adds it to the selected adapter. saveLabels
 * uploads the selected adapter's labels, then either opens the next editor, posts a continue event
 * or simply finishes. Every subscription adds its Disposable to the shared disposables set, and
 * labelType must be set by initActivity before any load or save, because each request sends it as
 * "kind".
 */
package app.buddy.list

import android.content.Intent
import android.text.TextUtils
import app.activitystack.ActivityStack
import app.api.ApiClient
import app.base.BasePresenter
import app.core.SettingsStore
import app.event.EventBus
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.user.profile.adapter.LabelAdapter
import app.user.profile.adapter.RecommendLabelAdapter
import app.user.profile.adapter.SelectedLabelAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.core.event.call.GarrotorContinue
import me.zennerel.core.model.PwError
import me.zennerel.core.model.userInfo.MainLabel
import me.zennerel.core.model.userInfo.MainRootLabelModel
import me.zennerel.core.model.userInfo.SaveUserLabels
import me.zennerel.core.model.userInfo.SubLabel
import me.zennerel.user.event.RefreshUserLabels
import me.zennerel.user.userinfo.activity.EditLabelsActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * Description: 修改标签
 */

class EditLabelsPresenter(activity: EditLabelsActivity) : BasePresenter<EditLabelsActivity>(activity) {

    // 类型 1.自我描述 2.匹配偏好
    private var labelType = 0
    /**
     * Entry mode read from the "from" extra, defaulting to 0; the value 1 marks the chained flow
     * that saveLabels continues.
     */
    private var from = 0
    var selectedLabelsAdapter: SelectedLabelAdapter
    private var labelsListAdapter: LabelAdapter
    private var recommendLabelsAdapter: RecommendLabelAdapter
    /**
     * Stays null until loadMainRootLabels returns at least one group; it then holds rows of up to
     * three groups built by splitIntoRows, which refreshLists and updateChosenState read.
     */
    private var groupedLabels: List<List<MainLabel>>? = null
    // 包含隐藏标签
    var allLabelList = ArrayList<SubLabel>()

    /**
     * Each adapter gets view!!, so construction throws if the base presenter has no view at this
     * point.
     */
    init {
        selectedLabelsAdapter = SelectedLabelAdapter(view!!, this)
        labelsListAdapter = LabelAdapter(view!!, this)
        recommendLabelsAdapter = RecommendLabelAdapter(view!!, this)
    }

    /**
     * Answers from the selected adapter, so it reflects picks made in this session as well as
     * labels loaded by loadMyLabels.
     */
    fun isLabelSelected(groupId : Int) = selectedLabelsAdapter.containsGroup(groupId)

    /**
     * Polls the head of the shared activity queue and finishes it, if any, then enqueues this
     * screen. Opening a chained editor therefore closes the screen stored before it.
     */
    fun updateActivityStack() {
        if (!ActivityStack.activities.isEmpty()) {
            val previousActivity = ActivityStack.activities.poll()
            previousActivity.finish()
        }
        view?.let {
            ActivityStack.activities.offer(it)
        }
    }

    /**
     * Only kind 2 maps to "others"; kind 1, and the initial 0 before initActivity runs, map to
     * "mine". The result is sent as label_type in both tracking events.
     */
    fun getLabelTypeName(): String = if (labelType == 2) {"others"} else "mine"

    /**
     * Shows loading on subscribe and hides it on data or error. An empty response leaves
     * groupedLabels unchanged, so it stays null on first load.
     */
    fun loadMainRootLabels() {
        val param = HashMap<String, Int>()
        param["kind"] = labelType
        ApiClient.apiService.fetchMainRootLabels(param)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MainRootLabelModel>(){
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(model: MainRootLabelModel) {
                        view?.dismissLoading()
                        if (model.labels.isNotEmpty()) {
                            groupedLabels = splitIntoRows(model.labels)
                            model.labels.forEach {
                                it.labels.forEach {item ->
                                    item.selection = it.selection
                                    item.groupId = it.groupId
                                    allLabelList.add(item)
                                }
                            }
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * With isHide = 1 the results only extend allLabelList and reach no adapter. This runs
     * alongside loadMainRootLabels, so the order of items in allLabelList depends on which
     * response arrives first.
     */
    fun loadHiddenLabels() {
        val param = HashMap<String, Int>()
        param["kind"] = labelType
        param["isHide"] = 1
        ApiClient.apiService.fetchUserLabels(SettingsStore.userId, param)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MainLabel>(){
                    override fun onNext(model: MainLabel) {
                        if (model.labels.isNotEmpty()) {
                            allLabelList.addAll(model.labels)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    /**
     * With recommend = 1 the results feed only the recommendation adapter; an empty response
     * leaves that adapter as it was.
     */
    fun loadRecommendLabels() {
        val param = HashMap<String, Int>()
        param["kind"] = labelType
        param["recommend"] = 1

        ApiClient.apiService.fetchUserLabels(SettingsStore.userId, param)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MainLabel>(){
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(model: MainLabel) {
                        if (model.labels.isNotEmpty()) {
                            recommendLabelsAdapter.setData(model.labels)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * Without extra flags this fetches the user's current labels of this kind. The selected-labels
     * view is revealed only when at least one label comes back.
     */
    fun loadMyLabels() {
        val param = HashMap<String, Int>()
        param["kind"] = labelType
        ApiClient.apiService.fetchUserLabels(SettingsStore.userId, param)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<MainLabel>(){
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(model: MainLabel) {
                        if (model.labels.isNotEmpty()) {
                            view?.showSelectedLabelsView()
                            selectedLabelsAdapter.setData(model.labels)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }
                })

    }

    /**
     * Counts what the selected adapter currently holds, including labels picked since loading.
     */
    fun getSelectedCount(): Int {
        return selectedLabelsAdapter.labelsList.size
    }

    fun saveLabels() {
        val requestParams = RequestParams.create()
        requestParams.put("kind", labelType)
        // The whole selected list is sent, so the save replaces the user's labels of this kind as
        // a set.
        requestParams.put("labels", selectedLabelsAdapter.toJsonArray())

        val body = requestParams.toRequestBody()
        ApiClient.apiService.saveUserLabels(SettingsStore.userId, body)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<SaveUserLabels>(){
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(model: SaveUserLabels) {
                        view?.dismissLoading()
                        view?.showToastText("保存成功")
                        val failure = model.failure
                        val event = RefreshUserLabels()
                        val sb = StringBuffer()
                        // A null or empty failure list joins every selected name. Otherwise names
                        // whose labelId is in failure are skipped. Example: A(id 5) and B(id 7)
                        // with failure [7] give the text "A,".
                        if (failure == null || failure.isEmpty()) {
                            for (label in selectedLabelsAdapter.labelsList) {
                                sb.append(label.name).append(",")
                            }
                        }else {
                            for (label in selectedLabelsAdapter.labelsList) {
                                if (!failure.contains(label.labelId)) {
                                    sb.append(label.name).append(",")
                                }
                            }
                        }
                        if (TextUtils.isEmpty(sb.toString())){
                            event.labels = ""
                        }else{
                            // lastIndex is the trailing comma, so substring(0, lastIndex) drops
                            // it: "A," becomes "A".
                            event.labels = sb.substring(0, sb.lastIndex)
                        }
                        // Only the self-description kind posts RefreshUserLabels.
                        if (labelType == 1){
                            EventBus.getDefault().post(event)
                        }
                        // When opened with from = 1, saving type 1 opens the type 2 editor, also
                        // with from = 1. Saving type 2 posts GarrotorContinue instead. The screen
                        // finishes in every case.
                        if (from == 1) {
                            if (labelType == 1) {
                                val newIntent = Intent(view, EditLabelsActivity::class.java)
                                newIntent.putExtra("editLabelType", 2)
                                newIntent.putExtra("from", 1)
                                view?.startActivity(newIntent)
                            } else {
                                EventBus.getDefault().post(GarrotorContinue())
                            }
                        }
                        view?.finish()
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * Must run first, because it sets labelType and from; a missing "editLabelType" extra means
     * kind 1. If the activity has no intent, nothing is configured or loaded.
     */
    fun initActivity() {
        updateActivityStack()
        val startIntent = view?.intent
        startIntent?.let {
            labelType = it.getIntExtra("editLabelType", 1)
            from = it.getIntExtra("from", 0)

            if (labelType == 2) {
                view?.setTitle("修改匹配偏好")
            } else {
                view?.setTitle("修改自我描述")
            }

            // Only the first step of the chained flow gets the next-button text, matching
            // saveLabels, which opens the kind 2 editor only from there.
            if (from == 1 && labelType == 1) {
                view?.setNextButtonText()
            }

            view?.showLocationIcon()
            view?.setSelectedLabelsAdapter(selectedLabelsAdapter)
            view?.setLabelsListAdapter(labelsListAdapter)
            view?.setRecommendLabelsAdapter(recommendLabelsAdapter)
            // The four requests run concurrently with no ordering between their responses.
            loadMyLabels()
            loadRecommendLabels()
            loadMainRootLabels()
            loadHiddenLabels()
        }
    }

    /**
     * Does nothing until grouped rows have loaded and are non-empty. It then hides the more button
     * and the recommendations, clears them and shows the full grouped list instead.
     */
    fun refreshLists() {
        if (groupedLabels != null) {
            if (groupedLabels?.isEmpty()!!) {
                return
            }
            view?.hideMoreButton()
            view?.hideRecommendLabels()
            recommendLabelsAdapter.clear()
            labelsListAdapter.setData(groupedLabels!!)
        }
    }

    //更新已选状态
    fun updateChosenState(id: Int, isChosen: Boolean) {
        // The break leaves only the innermost loop, so a matching labelId in other groups is still
        // updated. The adapter is then refreshed once.
        groupedLabels?.let {
            if (it.isEmpty()) {
                return
            }
            for (row in it) {
                for (label in row) {
                    for (item in label.labels) {
                        if (item.labelId == id) {
                            item.isChosen = isChosen
                            break
                        }
                    }
                }
            }
            labelsListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Example: 7 groups give rowsCount 2 and remainder 1, so the rows are [0,3), [3,6) and [6,7).
     * Each row is a subList view over the input list, not a copy.
     */
    private fun splitIntoRows(array: List<MainLabel>): ArrayList<List<MainLabel>> {
        val rows: ArrayList<List<MainLabel>> = ArrayList()
        val size = array.size
        val remainder = size % 3
        val rowsCount = size / 3
        // 按每行3个分组
        if (rowsCount > 0) {
            for (i in 0 until rowsCount) {
                val startIndex = i * 3
                val endIndex = (i + 1) * 3
                val sublist = array.subList(startIndex, endIndex)
                rows.add(sublist)
            }
        }
        // 还有剩余
        if (remainder > 0) {
            // 最后一条的最后remainder个重新分组
            val sublist = array.subList(size - remainder, size)
            rows.add(sublist)
        }
        return rows
    }

    /**
     * Forwards the position to the view's updateSelectedCount.
     */
    fun highlightPosition(position: Int) {
        view?.updateSelectedCount(position)
    }

    /**
     * Marks the label chosen in the lists first, then appends it to the selected adapter.
     */
    fun chooseLabel(label: SubLabel) {
        setLabelChosen(label.labelId, true)
        selectLabel(label)
    }

    fun selectLabel(subLabel: SubLabel) {
        view?.showSelectedLabelsView()
        selectedLabelsAdapter.addLabel(subLabel)
    }

    //更新已选状态
    fun setLabelChosen(id: Int, isChosen: Boolean) {
        // The recommendation adapter is updated only while it is visible. The grouped rows are
        // updated in both branches.
        if (view?.isRecommendVisible() == true) {
            recommendLabelsAdapter.setChosenById(id, isChosen)
            updateChosenState(id, isChosen)
        } else {
            updateChosenState(id, isChosen)
        }
    }

    /**
     * A null labelContent is sent as an empty string. A JSONException only prints its stack trace,
     * and the event is skipped.
     */
    fun trackModifyLabel(operation: String, source: String, labelContent: String?) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("label_type", getLabelTypeName())
            jsonObject.put("operation", operation)
            jsonObject.put("source", source)
            jsonObject.put("label_content", labelContent ?: "")
            SensorsDataAPI.sharedInstance(view).track("modifyLabel", jsonObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A null keyword is sent as an empty string, tagged with the current label kind name.
     */
    fun trackSearchLabel(keyword: String?) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("label_type", getLabelTypeName())
            jsonObject.put("key_word", keyword ?: "")
            SensorsDataAPI.sharedInstance(view).track("searchLabel", jsonObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
