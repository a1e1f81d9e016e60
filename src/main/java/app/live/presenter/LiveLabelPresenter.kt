/*
 * Drives a live-room listing screen filtered by one main label and an optional sub-label.
 * setupView wires both adapters into the activity, then loadLabels fetches the sub-labels.
 * setSubLabels puts a synthetic entry with id -1 in front of them and renders them both as
 * category titles and as clickable label views. The shared subLabelId picks the list: -1 requests
 * everything under the main label, and any other id requests that sub-label; changing it from
 * either the category adapter or a label view reloads from offset zero. Picking a live fetches its
 * details and hands them to LiveSession.
 */
package app.live.presenter

import android.graphics.Color
import android.util.TypedValue
import android.widget.TextView
import app.api.ApiClient
import app.base.BasePresenter
import app.device.monitor.NetworkManager
import app.drawable.DrawableIds
import app.event.JsonRxTransformers
import app.live.session.LiveSession
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import live.adapter.CategoryAdapter
import live.adapter.LiveBriefAdapter3
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveInfoBrief
import me.zennerel.core.model.live.LiveLabel
import me.zennerel.core.model.live.LiveList
import me.zennerel.live.activity.LiveLabelActivity
import java.util.concurrent.TimeUnit

class LiveLabelPresenter(activity: LiveLabelActivity) : BasePresenter<LiveLabelActivity>(activity) {

    /**
     * Read once from the launching intent in init and sent as mainId with every list request.
     */
    private var mainLabelId: Int = 0
    /**
     * The selected sub-label, where -1 means the synthetic entry; it decides both the request
     * parameters and the page level passed to enterRoom.
     */
    private var subLabelId: Int = 0
    /**
     * Paging cursor for fetchLives: reset to 0 on reload and replaced by the end value of each
     * response.
     */
    private var start = 0
    private var tempLabelId: Int = 0
    /**
     * Keyed by liveId in arrival order, so lives that a later page repeats can be skipped; cleared
     * on each reload.
     */
    private var liveBriefs: MutableMap<String, LiveInfoBrief> = LinkedHashMap()
    private var subLabels: ArrayList<LiveLabel> = ArrayList()
    /**
     * Label views keyed by label id and rebuilt by renderSubLabels, so the click handler and
     * refreshLabelColors can restyle the old and new selection by id.
     */
    private var labelViews: HashMap<Int, TextView> = HashMap()
    private val selectedTextColor = Color.parseColor("#FFFFFF")
    private val normalTextColor = Color.parseColor("#67738C")

    /**
     * Selecting a category sets subLabelId directly and reloads from the first page; the label
     * views keep their old highlight until refreshLabelColors runs.
     */
    private val categoryAdapter: CategoryAdapter = CategoryAdapter(activity) { categoryId ->
        subLabelId = categoryId
        loadLiveList(true)
    }

    /**
     * Page level 2 marks a room opened while the -1 entry is selected and 3 a room opened under a
     * specific sub-label; the position is forwarded unchanged.
     */
    private val subLabelAdapter = LiveBriefAdapter3(activity) { liveId, position ->
        if (subLabelId == -1) {
            enterRoom(liveId, 2, position)
        } else {
            enterRoom(liveId, 3, position)
        }
    }

    /**
     * Falls back to main label id 0 and a fixed default title when the intent or its extras are
     * missing.
     */
    init {
        val intent = getView()?.intent
        val title = intent?.getStringExtra("mainLabelName") ?: "日常"
        mainLabelId = intent?.getIntExtra("mainLabelId", 0) ?: 0
        getView()?.setTitle(title)
    }

    // this is the section bar...
    fun bindCategories() {
        // Selected index -1 leaves no category highlighted after the titles are replaced.
        categoryAdapter.setCategoryTitles(subLabels)
        categoryAdapter.setSelectedIndex(-1)
    }

    /**
     * Always rebuilds subLabels with the -1 entry first, so even with null labels (offline or a
     * failed request) both rows show a single entry. For example, three server labels give four
     * entries and no overlay, while four give five and turn the overlay on.
     */
    private fun setSubLabels(labels: List<LiveLabel>?) {
        if (subLabels.isNotEmpty()) {
            subLabels.clear()
        }
        val label = LiveLabel()
        label.labelId = -1
        label.name = "全部"
        subLabels.add(label)
        if (labels != null) subLabels.addAll(labels)

        bindCategories()
        renderSubLabels()

        if (subLabels.size > 4) {
            getView()?.setOverlayVisible(true)
        } else {
            getView()?.setOverlayVisible(false)
        }
    }

    /**
     * subLabelId is set to -1 before either request, so the first list load asks for the main
     * label as a whole (isMain=1); the label and list requests are issued together without waiting
     * on each other.
     */
    fun setupView() {
        getView()?.setUpCategoryTitle(categoryAdapter)
        getView()?.setUpSubLabelAdapter(subLabelAdapter)
        subLabelId = -1
        getView()?.startRefreshing()
        loadLabels()
        loadLiveList(true)
    }

    // 扫描找到当前的栏目
    private fun scrollToCategory() {
        categoryAdapter.setSelectedIndex(subLabelId)
        val index = categoryAdapter.findPositionByLabelId(subLabelId)
        getView()?.scrollCategoryTitlesTo(index)
    }

    // 加载所有的标签（头顶部）
    fun loadLabels() {
        // When offline, no request is made, and the lone -1 entry is still rendered so the label
        // row is not empty.
        if (!NetworkManager.isNetworkConnected(getView())) {
            setSubLabels(null)
            return
        }

        // Any server error also falls back to setSubLabels(null); only onNext supplies the
        // children of the returned label.
        val call = ApiClient.apiService.fetchLiveLabelChildren(mainLabelId)
        call.compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LiveLabel>() {
                    override fun onPwError(error: PwError) {
                        // ignore this error
                        setSubLabels(null)
                    }

                    override fun onNext(t: LiveLabel) {
                        setSubLabels(t.children)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    fun renderSubLabels() {
        // Each call creates new views and click subscriptions and appends them to the stream
        // layout; the map keeps only the latest view per label id.
        labelViews.clear()

        subLabels.forEach { label ->
            val view = createLabelView(label)
            labelViews[label.labelId] = view

            // The selected label is highlighted as soon as it is created, so a re-render keeps the
            // selection visible.
            if (label.labelId == subLabelId) {
                labelViews[subLabelId]?.setTextColor(selectedTextColor)
                labelViews[subLabelId]?.setBackgroundResource(DrawableIds.live_lable_selected_bg)
            }

            // throttleFirst lets through only the first click per second on each view, and
            // IGNORE_ERROR drops any error from the stream.
            disposables.add(RxView.clicks(view)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A second click on the selected label does nothing. Otherwise the old
                        // view is reset and the new one highlighted, then the stream is turned
                        // off, the category bar is moved and the list is reloaded from start 0.
                        if (label.labelId != subLabelId) {
                            labelViews[subLabelId]?.setTextColor(normalTextColor)
                            labelViews[subLabelId]?.setBackgroundResource(DrawableIds.shape_c10_r4_rounded)

                            subLabelId = label.labelId

                            labelViews[subLabelId]?.setTextColor(selectedTextColor)
                            labelViews[subLabelId]?.setBackgroundResource(DrawableIds.live_lable_selected_bg)
                            getView()?.turnOffStream()

                            scrollToCategory()
                            loadLiveList(true)
                        }
                    }, IgnoreErrorConsumer.IGNORE_ERROR))
            getView()?.getStreamLayout()?.addView(view)
        }
    }

    /**
     * Styles every view by comparing its key with subLabelId, so it can resync the row after
     * subLabelId changed elsewhere, for example from the category adapter.
     */
    fun refreshLabelColors() {
        getView()?.showSubLabels()

        labelViews.forEach {
            if (it.key == subLabelId) {
                it.value.setTextColor(selectedTextColor)
                it.value.setBackgroundResource(DrawableIds.live_lable_selected_bg)
            } else {
                it.value.setTextColor(normalTextColor)
                it.value.setBackgroundResource(DrawableIds.shape_c10_r4_rounded)
            }
        }
    }

    fun createLabelView(label: LiveLabel): TextView {
        val labelView = TextView(getView())
        labelView.text = label.name
        labelView.tag = label.labelId
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Padding is 10dp horizontally and 3dp vertically, scaled by screen density; for example,
        // density 3.0 gives 30px and 9px. Without a view, every value falls back to 0.
        val leftPadding = (getView()?.resources?.displayMetrics?.density?.times(10)?.toInt()
                ?: 0)
        val topPadding = (getView()?.resources?.displayMetrics?.density?.times(3)?.toInt() ?: 0)
        val rightPadding = (getView()?.resources?.displayMetrics?.density?.times(10)?.toInt()
                ?: 0)
        val bottomPadding = (getView()?.resources?.displayMetrics?.density?.times(3)?.toInt() ?: 0)
        labelView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
        labelView.setBackgroundResource(DrawableIds.shape_c10_r4_rounded)
        return labelView
    }

    fun loadLiveList(reload: Boolean) {
        // When offline, the network error appears only on a reload with an empty adapter; a failed
        // next-page load keeps the current list.
        if (!NetworkManager.isNetworkConnected(getView())) {
            getView()?.stopRefreshing()
            if (reload && subLabelAdapter.itemCount == 0) {
                getView()?.showNetworkError()
            }
            return
        }

        if (reload) {
            start = 0
        }

        val params = HashMap<String, Int>()
        // For example, with the -1 entry, mainLabelId 5 and start 0, the request sends isMain=1,
        // mainId=5 and start=0; sub-label 12 instead sends isMain=0 and adds subId=12.
        if (subLabelId == -1) {
            params["isMain"] = 1
            params["mainId"] = mainLabelId
        } else {
            params["isMain"] = 0
            params["mainId"] = mainLabelId
            params["subId"] = subLabelId
        }
        params["start"] = start

        ApiClient.apiService.fetchLives(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LiveList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: LiveList) {
                        getView()?.stopRefreshing()
                        handleLiveList(reload, t)
                    }

                    override fun onPwError(error: PwError) {
                        getView()?.stopRefreshing()
                        if (reload && getAdapter().itemCount == 0) {
                            getView()?.showNetworkError()
                        }
                    }

                    override fun onComplete() {
                    }
                })
    }

    fun handleLiveList(reload: Boolean, liveList: LiveList) {
        val lives = liveList.lives
        // The response's end becomes the next start, so the next non-reload call continues from
        // here.
        start = liveList.end

        // The adapter's loading state follows hasMore on every response, reload or not.
        subLabelAdapter.setLoading(liveList.hasMore)

        // A reload replaces the list and the id map and shows the empty view if nothing came back.
        // A later page appends only ids not yet in liveBriefs: if page one held a and b and page
        // two returns b and c, only c is added.
        if (reload) {
            subLabelAdapter.clearLives()
            liveBriefs.clear()
            if (lives == null || lives.isEmpty()) {
                getView()?.showEmptyView()
            } else {
                getView()?.hideEmptyView()
                lives.iterator().forEach { liveBriefs[(it.liveId)] = it }
                subLabelAdapter.addLives(lives)
            }
        } else if (lives != null && lives.isNotEmpty()) {
            val lives2 = ArrayList<LiveInfoBrief>()
            lives.iterator().forEach {
                if (!liveBriefs.containsKey(it.liveId)) {
                    liveBriefs[(it.liveId)] = it
                    lives2.add(it)
                }
            }
            subLabelAdapter.addLives(lives2)
        }
    }

    fun enterRoom(liveId: String?, pageLevel: Int, positionOrderNum: Int) {
        // A null or empty id returns without making any request.
        if (liveId == null || liveId.isEmpty()) {
            return
        }

        val call: Observable<LiveInfo> = ApiClient.apiService.fetchLiveInfo(liveId)
        call.compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun getDefaultMessage(): String {
                        return "进入房间失败"
                    }

                    override fun onNext(t: LiveInfo) {
                        // LiveSession receives the details, position tag, page level and order
                        // number before the room is opened; nothing opens if the view is gone.
                        with(LiveSession) {
                            withLiveInfo(t)
                            withLivePosition("recommend")
                            withPageLevel(pageLevel)
                            withLivePositionOrderNum(positionOrderNum)
                            this@LiveLabelPresenter.getView()?.let { openAfterLiveEnded(it) }
                        }
                    }
                })
    }

    fun getAdapter(): LiveBriefAdapter3 {
        return subLabelAdapter
    }

    // Swallows errors of the label click streams
    private class IgnoreErrorConsumer<T> : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }

        companion object {
            val IGNORE_ERROR = IgnoreErrorConsumer<Any>()
        }
    }

}
