/*
 * Filters the chat rooms stored on the device by the typed text through ChatRoomDao, shows the
 * hits in a ClusterSearchAdapter and opens a room when its row is tapped. start has to run first,
 * because until then adapter is null and results are dropped. openSearchResults hands the text on
 * to SearchClusterResultActivity.
 */
package user.search.presenter

import android.content.Intent
import app.base.BasePresenter
import app.cache.user.ChatRoomDao
import app.res.drawable2.StringResourceIds
import app.search.relation.ClusterSearchAdapter
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.user.search.activity.SearchClusterActivity
import me.zennerel.user.search.activity.SearchClusterResultActivity

/**
 * Local search of the joined chat rooms as the user types; "more" asks the server.
 */
class SearchClusterPresenter(activity: SearchClusterActivity) : BasePresenter<SearchClusterActivity>(activity) {

    private var adapter: ClusterSearchAdapter? = null

    fun start() {
        val activity = view ?: return
        adapter = ClusterSearchAdapter(activity) { room -> openChatRoom(room) }
        activity.setUpView(adapter!!)
        activity.setSearchHint(activity.getString(StringResourceIds.search_cluster))
    }

    fun searchClusters(content: String) {
        // Each search's subscription goes into disposables, and results are delivered on the main
        // thread because they update views.
        disposables.add(ChatRoomDao.searchRooms(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<ChatRoomInfo>> { rooms ->
                    if (rooms == null || rooms.size == 0) {
                        view?.showMoreButton()
                    } else {
                        view?.hideMoreButton()
                    }
                    adapter?.keyword = content
                    adapter?.updateSearchClusters(rooms, true)
                }, Consumer<Throwable> { it.printStackTrace() }))
    }

    fun openSearchResults(content: String) {
        val intent = Intent(view, SearchClusterResultActivity::class.java)
        intent.putExtra("search_content", content)
        view?.startActivity(intent)
    }

    private fun openChatRoom(room: ChatRoomInfo) {
        val activity = view ?: return
        ARouter.getInstance().build("/im/ChatRoomActivity").withParcelable("roomModel", room).navigation(activity)
    }
}
