/*
 * Runs a single-kind user search whose kind comes from the launching intent's search_type: 0 for
 * contacts, 1 for followees and 2 for followers. initSearchView must run first, because it reads
 * that type, builds the adapter and sets the hint. searchUsers then queries the matching source
 * and converts followee and follower rows into SearchUserModel, so one adapter shows every kind. A
 * tap opens the profile tagged with a source label and the item's position, and openSearchResults
 * hands the same type and text to a results screen.
 */
package user.search.presenter

import android.content.Intent
import app.base.BasePresenter
import app.cache.user.ContactStore
import app.cache.user.FolloweeDao
import app.cache.user.FollowerDao
import me.zennerel.core.model.userInfo.LikeItemModel
import user.profile.UserProfileLauncher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.core.model.search.SearchUserModel
import me.zennerel.user.search.activity.SearchBuddyActivity
import me.zennerel.user.search.activity.SearchBuddyResultActivity
import user.R
import app.search.relation.SearchUserAdapter

class SearchBuddyPresenter(activity: SearchBuddyActivity) : BasePresenter<SearchBuddyActivity>(activity) {

    /**
     * Stays 0, the contacts search, until initSearchView reads the extra, and also when the extra
     * is missing.
     */
    private var searchType: Int = 0
    var adapter: SearchUserAdapter? = null


    fun showSearchCount(uid: Int, position: Int) {
        val activity = view ?: return
        // Any type other than 0, 1 or 2 gives an empty source label.
        val source = when (searchType) {
            0 -> "contact_request"
            1 -> "like_list"
            2 -> "liked_list"
            else -> ""
        }
        UserProfileLauncher.fromActivity(activity).apply {
            withTuid(uid)
            withGreetingSource("搜索")
            withFrom(source)
            withPosition(position)
            navigateFromActivity()
        }
    }

    fun openSearchResults(content: String) {
        val intent = Intent(view, SearchBuddyResultActivity::class.java)
        // Forwards both the type and the text so the results screen searches the same source.
        intent.putExtra("search_type", searchType)
        intent.putExtra("search_content", content)
        view?.startActivity(intent)
    }

    fun initSearchView() {
        val activity = view!!
        searchType = activity.intent.getIntExtra("search_type", 0)
        adapter = SearchUserAdapter(view!!, searchType) { t1, t2 -> showSearchCount(t1, t2) }
        view?.setUpView(adapter)
        showTitleForType()
    }

    fun showTitleForType() {
        when (searchType) {
            // A type outside 0 to 2 leaves the hint unchanged.
            0 -> view?.setHintAndClear(R.string.search_buddy)
            1 -> view?.setHintAndClear(R.string.search_favorite)
            2 -> view?.setHintAndClear(R.string.search_fan)
        }
    }

    fun searchUsers(content: String) {
        // Likes (1) and fans (2) are searched in their own tables, friends in the contacts.
        val found = when (searchType) {
            1 -> FolloweeDao.searchFollowees(content).map(::toSearchUsers)
            2 -> FollowerDao.searchFollowers(content).map(::toSearchUsers)
            else -> ContactStore.searchUsers(content)
        }
        compositeDisposable.add(found
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<SearchUserModel>> { users ->
                    if (users == null || users.size == 0) {
                        // No match shows the more button and any match hides it. The adapter list
                        // is replaced either way, even with an empty or null result.
                        view?.showMoreButton()
                    } else {
                        view?.hideMoreButton()
                    }
                    adapter?.keyword = content
                    adapter?.setUsers(users, true)
                }, UserSearchErrorLogger))
    }

    private fun toSearchUsers(items: ArrayList<LikeItemModel>): ArrayList<SearchUserModel> {
        // Copies only the id, name, avatar and gender, so the other SearchUserModel fields keep
        // their defaults.
        return items.mapTo(ArrayList()) { item ->
            SearchUserModel().apply {
                userId = item.userId
                name = item.name
                avatar = item.avatar
                gender = item.gender
            }
        }
    }

    object UserSearchErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    companion object

}
