/*
 * Pages a song list into a recycler: setTypeAndSort stores the id and sort, builds the adapter and
 * loads from offset 0, and later loadSongs calls continue from where the last response ended. The
 * first page replaces the adapter items, later pages are appended, and hasMore is forwarded each
 * time. An empty first page shows the empty view only for ids other than the current user's. A
 * PwError shows the network error only for the first page.
 */
package cyrotix.presenter

import app.api.ApiClient
import app.base.BasePresenter
import app.core.SettingsStore
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.cyrotix.CyroTixSongList
import me.zennerel.cyrotix.fragment.CyroTixSongListFragment
import cyrotix.adapter.CyroTixSongListAdapter

class CyroTixSongListPresenter(fragment: CyroTixSongListFragment)
    : BasePresenter<CyroTixSongListFragment>(fragment) {
    var adapter: CyroTixSongListAdapter? = null

    private var typeId: Int = 0
    /**
     * Start index for the next request: 0 after a refresh, then the response's end after each
     * non-empty page, e.g. 0 then 20 when a 20-item first page reports end 20.
     */
    private var offset = 0
    private var isCurrentUser = true
    private var sortType = 1

    /**
     * Sent as the limit on every request.
     */
    private val pageSize = 20

    /**
     * 设置用户ID
     */
    fun setTypeAndSort(type: Int, sort: Int) {
        typeId = type
        isCurrentUser = SettingsStore.userId == type
        sortType = sort
        getView()?.let {
            it.context?.let { context ->
                adapter = CyroTixSongListAdapter(it, context, isCurrentUser, sortType)
                getView()?.setUpRecycler(adapter!!)
                loadSongs(true)
            }
        }
    }

    /**
     * 刷新数据, 加载更多
     * @param refresh: true 从头获取， false 根据offset获取数据
     */
    fun loadSongs(refresh: Boolean = false) {
        if (refresh) {
            offset = 0
        }
        // The second parameter keeps its default value
        ApiClient.apiService.cyroTixSongList(typeId, source = sortType, start = offset, limit = pageSize)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<CyroTixSongList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(cyroTixHomepage: CyroTixSongList) {
                        val playlists = cyroTixHomepage.playlists
                        if (playlists != null && playlists.isNotEmpty()) {
                            // offset still holds the start of this request here, so 0 means the
                            // response is a first page.
                            if (offset == 0) {
                                adapter?.setItems(playlists, cyroTixHomepage.hasMore)
                            } else {
                                adapter?.appendItems(playlists, cyroTixHomepage.hasMore)
                            }
                            offset = cyroTixHomepage.end
                            getView()?.hideStatus()
                        } else if (!isCurrentUser && offset == 0) {
                            getView()?.showEmpty()
                        } else {
                            // An empty later page, or an empty first page for the current user,
                            // appends nothing but still passes hasMore; offset is left as it was.
                            adapter?.appendItems(null, cyroTixHomepage.hasMore)
                            getView()?.hideStatus()
                        }
                    }

                    override fun onPwError(pe: PwError) {
                        // Failures on later pages leave the shown list untouched.
                        if (offset == 0) {
                            getView()?.showNetworkError()
                        }
                    }
                })
    }
}
