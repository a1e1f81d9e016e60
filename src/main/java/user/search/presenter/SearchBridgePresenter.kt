/*
 * Drives a combined search screen that looks up friends, followees, followers and chat rooms for
 * one keyword and shows each kind in its own section. setupAdapters builds the four adapters and
 * hands them to the view, and loadSearchResults then fills them. Each section keeps a full result
 * list and a preview of at most two items. The adapter's footer callback swaps between the two
 * lists while always reporting the full count. Item taps open a user profile or a chat room, and
 * the open*Search methods clear the keyword and start a search screen for one kind.
 */
package user.search.presenter

import android.content.Intent
import app.base.BasePresenter
import com.alibaba.android.arouter.launcher.ARouter
import app.cache.user.ChatRoomDao
import app.cache.user.ContactStore
import app.cache.user.FolloweeDao
import app.cache.user.FollowerDao
import user.profile.UserProfileLauncher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.userInfo.Friend
import me.zennerel.core.model.userInfo.LikeItemModel
import me.zennerel.user.search.activity.SearchBridgeActivity
import me.zennerel.user.search.activity.SearchBuddyActivity
import me.zennerel.user.search.activity.SearchClusterActivity
import me.zennerel.user.search.activity.SearchRelationActivity
import app.search.relation.BuddySearchAdapter
import app.search.relation.LikeSearchAdapter
import app.search.relation.SearchBridgeAdapter
import app.search.relation.SearchFriendAdapter

class SearchBridgePresenter(activity: SearchBridgeActivity) : BasePresenter<SearchBridgeActivity>(activity) {

    /**
     * Adapters stay null until setupAdapters runs, so the footer lambdas and loadSearchResults
     * reach them only through safe calls.
     */
    var buddyAdapter: SearchFriendAdapter? = null
    var favoriteAdapter: SearchBridgeAdapter? = null
    var fanAdapter: LikeSearchAdapter? = null
    var clusterAdapter: BuddySearchAdapter? = null
    /**
     * Each kind keeps a full list and a preview list, and loadSearchResults refills both on every
     * non-empty result for that kind.
     */
    private val friendResults = ArrayList<Friend>()
    private val friendPreview = ArrayList<Friend>()
    private val favoriteResults = ArrayList<LikeItemModel>()
    private val favoritePreview = ArrayList<LikeItemModel>()
    private val fanResults = ArrayList<LikeItemModel>()
    private val fanPreview = ArrayList<LikeItemModel>()
    private val clusterResults = ArrayList<ChatRoomInfo>()
    private val clusterPreview = ArrayList<ChatRoomInfo>()

    fun setupAdapters() {
        view?.bindTabClicks()

        // Must run while the view is attached, because each adapter is built with view!!. The
        // footer lambda gets the new expanded state and shows the full list or the preview. It
        // always passes the full count, so 5 friends show a preview of 2 with a count of 5.
        buddyAdapter = SearchFriendAdapter(view!!,
                itemClick = { uid -> showSearchTitle(uid) },
                footerClick = { isShowAll ->
                    if (isShowAll)
                        buddyAdapter?.setFriends(friendResults, friendResults.size)
                    else buddyAdapter?.setFriends(friendPreview, friendResults.size)
                })
        view?.setBuddyAdapter(buddyAdapter)
        favoriteAdapter = SearchBridgeAdapter(view!!,
                item_click = { uid -> showSearchTitle(uid) },
                footer_click = { isShowAll ->
                    if (isShowAll) favoriteAdapter?.setLikeList(favoriteResults, favoriteResults.size)
                    else favoriteAdapter?.setLikeList(favoritePreview, favoriteResults.size)
                })
        view?.setFavoriteAdapter(favoriteAdapter)

        fanAdapter = LikeSearchAdapter(view!!,
                item_click = { uid -> showSearchTitle(uid) },
                footer_click = { isShowAll ->
                    if (isShowAll)
                        fanAdapter?.updateLikes(fanResults, fanResults.size)
                    else fanAdapter?.updateLikes(fanPreview, fanResults.size)
                })
        view?.setFanAdapter(fanAdapter)
        // Chat room taps go to openChatRoom rather than a profile, because the item here is a
        // whole ChatRoomInfo and not a user id.
        clusterAdapter = BuddySearchAdapter(view!!,
                item_click = { model -> openChatRoom(model) },
                footer_click = { isShowAll ->
                    if (isShowAll)
                        clusterAdapter?.updateBuddies(clusterResults, clusterResults.size)
                    else clusterAdapter?.updateBuddies(clusterPreview, clusterResults.size)
                })
        view?.setClusterAdapter(clusterAdapter)
    }

    fun openClusterSearch() {
        val activity = view ?: return
        activity.clearKeyword()
        activity.startActivity(Intent(activity, SearchClusterActivity::class.java))
    }

    fun openRelationSearch(searchContent: String) {
        val activity = view ?: return
        activity.clearKeyword()
        val intent = Intent(activity, SearchRelationActivity::class.java)
        // The typed text travels under the searchContent extra for the relation search screen.
        intent.putExtra("searchContent", searchContent)
        activity.startActivity(intent)
    }

    fun openBuddySearch(index: Int) {
        val activity = view ?: return
        activity.clearKeyword()
        val intent = Intent(activity, SearchBuddyActivity::class.java)
        // The index goes out as search_type, which SearchBuddyPresenter reads in initSearchView: 0
        // for contacts, 1 for followees and 2 for followers.
        intent.putExtra("search_type", index)
        activity.startActivity(intent)
    }

    private fun openChatRoom(roomInfo: ChatRoomInfo) {
        val activity = view ?: return
        // Navigates by route path through ARouter and passes the room as a Parcelable. With
        // FLAG_ACTIVITY_CLEAR_TOP, an existing instance of that activity in the task is brought
        // forward and the activities above it are finished.
        ARouter.getInstance().build("/im/ChatRoomActivity").withParcelable("roomModel", roomInfo).withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(activity)
    }

    /**
     * Opens the profile of the tapped user with a fixed greeting source. Nothing happens once the
     * view is gone.
     */
    fun showSearchTitle(uid: Int) {
        val activity = view
        if (activity != null) {
            UserProfileLauncher.fromActivity(activity).apply {
                withTuid(uid)
                withGreetingSource("搜索")
                navigateFromActivity()
            }
        }
    }

    fun loadSearchResults(content: String) {
        // Starts four independent queries for the same text. Each result is handled on the main
        // thread in whatever order the sources finish, and each subscription is added to
        // compositeDisposable.
        compositeDisposable.add(ContactStore.searchFriends(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<Friend>> { result ->
                    if (result.size == 0) {
                        // An empty result only hides the section and returns early, so the lists
                        // and the adapter keep whatever an earlier search put there.
                        view?.buddyHidden = true
                        view?.refreshResultVisibility()
                        return@Consumer
                    } else {
                        // Both lists are cleared first so rows from an earlier search don't mix
                        // in. The preview is built after addAll because it is taken from
                        // friendResults.
                        friendResults.clear()
                        friendPreview.clear()
                        friendResults.addAll(result)
                        view?.showResultList(1)//buddy
                        // For example, 5 matches give a preview of the first two, while 2 matches
                        // give a preview of both, the same as the full list.
                        if (friendResults.size > 2) {
                            friendPreview.add(friendResults[0])
                            friendPreview.add(friendResults[1])
                        } else {
                            friendPreview.addAll(friendResults)
                        }
                    }
                    buddyAdapter?.keyword = content
                    // The adapter's own expanded state picks which list to show, so a section the
                    // user opened stays open across searches.
                    if (buddyAdapter?.expanded == true)
                        buddyAdapter?.setFriends(friendResults, friendResults.size)
                    else buddyAdapter?.setFriends(friendPreview, friendResults.size)
                }, FriendSearchErrorLogger))
        compositeDisposable.add(FolloweeDao.searchFollowees(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    if (result.size == 0) {
                        view?.favoriteHidden = true
                        view?.refreshResultVisibility()
                        return@Consumer
                    } else {
                        favoriteResults.clear()
                        favoritePreview.clear()
                        favoriteResults.addAll(result)
                        view?.showResultList(2)//favorite
                        if (favoriteResults.size > 2) {
                            favoritePreview.add(favoriteResults[0])
                            favoritePreview.add(favoriteResults[1])
                        } else {
                            favoritePreview.addAll(favoriteResults)
                        }
                    }
                    favoriteAdapter?.keyword = content
                    // The flow is the same as the friend query, except that this adapter exposes
                    // its state as isExpanded.
                    if (favoriteAdapter?.isExpanded == true)
                        favoriteAdapter?.setLikeList(favoriteResults, favoriteResults.size)
                    else favoriteAdapter?.setLikeList(favoritePreview, favoriteResults.size)
                }, FavoriteSearchErrorLogger))
        compositeDisposable.add(FollowerDao.searchFollowers(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    if (result.size == 0) {
                        view?.fanHidden = true
                        view?.refreshResultVisibility()
                        return@Consumer
                    } else {
                        fanResults.clear()
                        fanPreview.clear()
                        fanResults.addAll(result)
                        view?.showResultList(3)//fan
                        if (fanResults.size > 2) {
                            fanPreview.add(fanResults[0])
                            fanPreview.add(fanResults[1])
                        } else {
                            fanPreview.addAll(fanResults)
                        }
                    }
                    fanAdapter?.keyword = content
                    if (fanAdapter?.expanded == true)
                        fanAdapter?.updateLikes(fanResults, fanResults.size)
                    else fanAdapter?.updateLikes(fanPreview, fanResults.size)
                }, FanSearchErrorLogger))
        // Chat rooms follow the same clear, fill and preview steps, with the adapter's expanded
        // flag choosing the list.
        compositeDisposable.add(ChatRoomDao.searchRooms(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    if (result.size == 0) {
                        view?.clusterHidden = true
                        view?.refreshResultVisibility()
                        return@Consumer
                    } else {
                        clusterResults.clear()
                        clusterPreview.clear()
                        clusterResults.addAll(result)
                        view?.showResultList(4)//cluster
                        if (clusterResults.size > 2) {
                            clusterPreview.add(clusterResults[0])
                            clusterPreview.add(clusterResults[1])
                        } else {
                            clusterPreview.addAll(clusterResults)
                        }
                    }
                    clusterAdapter?.keyword = content
                    if (clusterAdapter?.expanded == true)
                        clusterAdapter?.updateBuddies(clusterResults, clusterResults.size)
                    else clusterAdapter?.updateBuddies(clusterPreview, clusterResults.size)
                }, ClusterSearchErrorLogger))
    }

    /**
     * The four loggers are identical and only print the stack trace.
     */
    object FriendSearchErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    object FavoriteSearchErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    object FanSearchErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    object ClusterSearchErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}
