/*
 * Runs the block-list screen. Construction wires a BlockListAdapter into the activity and starts
 * the refresh indicator. loadBlockList then fetches pages, and appendBlockList feeds each page
 * into the adapter while advancing offset and nextCursor. Row actions come back from the adapter
 * to unblockUser, removeLocalBlock and refreshBlockItem. Each subscription is added to
 * compositeDisposable.
 */
package app.account.bind

import adapter2.BlockListAdapter
import app.api.ApiClient
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.obvenia.peiwo.setting.activity.BlockListActivity
import me.zennerel.core.model.userInfo.BlockListModel
import me.zennerel.core.model.userInfo.BlockModel
import org.json.JSONObject
import user.profile.UserProfileLauncher

class BlockListPresenter(val activity: BlockListActivity) : BasePresenter<BlockListActivity>(activity) {

    val adapter: BlockListAdapter
    /**
     * Start index for the next page, sent as "start" and taken from the previous page's end.
     */
    var offset = 0

    /**
     * Blocked time of the last loaded entry, sent as "next" only when set; null means the first
     * page.
     */
    var nextCursor: String? = null

    init {
        val adapter = BlockListAdapter(activity, this)
        this.adapter = adapter
        attachedActivity?.setUpView(adapter)
        attachedActivity?.startRefreshing()
    }

    /**
     * Opens the profile of the blocked user for this entry and leaves the list as it is.
     */
    fun removeLocalBlock(blockModel: BlockModel) {
        val launcher = UserProfileLauncher.fromActivity(activity)
        launcher.withTuid(blockModel.userId)
        launcher.navigateFromActivity()
    }

    fun unblockUser(blockModel: BlockModel, position: Int) {
        ApiClient.apiService.unblockUser(blockModel.userId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        // Removes the row at the position captured when unblockUser was called.
                        adapter.removeItem(position)
                        attachedActivity?.showToastText("解除黑名单成功")
                    }
                })
    }

    fun refreshBlockItem(blockModel: BlockModel, position: Int) {
        attachedActivity?.showBlockOptions(blockModel, position)
    }

    fun loadBlockList(clearList: Boolean) {

        // A clearing load restarts paging, but the adapter is only cleared once the new first page
        // arrives, so old rows stay visible until then.
        if (clearList) {
            nextCursor = null
            offset = 0
        }
        val params: MutableMap<String, Any> = HashMap()
        nextCursor?.let { params.put("next", it) }
        params.put("start", offset)
        ApiClient.apiService.fetchBlockList(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<BlockListModel> {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(blockListModel: BlockListModel) {
                        attachedActivity?.stopRefreshing()
                        if (clearList) {
                            adapter.clear()
                        }
                        appendBlockList(blockListModel)
                    }

                    // Failure only ends the refresh indicator and keeps the paging state, so the
                    // next load asks for the same page.
                    override fun onError(e: Throwable) {
                        attachedActivity?.stopRefreshing()
                    }

                    override fun onComplete() {

                    }
                })
    }

    fun appendBlockList(model: BlockListModel) {
        val list = model.users
        // An empty page leaves the cursor and offset unchanged.
        if (list.isNotEmpty()) {
            nextCursor = list.last().blockedTime
            offset = model.end

            adapter.addAll(model.users)
        }
        adapter.isLoadMoreEnabled = model.hasMore
        // On the final page the adapter's last item is dropped after the new rows were added.
        if (!model.hasMore) {
            adapter.removeItem(adapter.itemCount - 1)
        }
    }
}
