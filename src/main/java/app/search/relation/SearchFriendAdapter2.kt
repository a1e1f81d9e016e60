/*
 * Shows searched users as a header row, user rows and, in most states, a footer row that either
 * offers more users or pages in more results. setUserList turns hasHeader on and uses showMoreUser
 * to decide whether a footer row exists. setFirstList and addUsers turn hasHeader off, so the
 * footer always exists and acts as load-more. computeItemCount and getItemType must agree on this
 * row layout, and the footer binds and handles clicks through presenter calls. Row clicks go to
 * block with the user and the position from its bind.
 */
package app.search.relation

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.core.FeatureSwitch
import app.client.user.R
import me.zennerel.user.search.presenter.SearchFriendPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.search.SearchUserModel

class SearchFriendAdapter2(private val context: Context, private val presenter: SearchFriendPresenter,
                           val block: (SearchUserModel, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Despite its name, position 0 is a header row in both modes; this flag only selects the
     * footer behaviour and reaches the footer as showMoreUser.
     */
    var hasHeader = false
        private set
    /**
     * Set from outside; decides whether the load-more footer reads load more or no more, and
     * whether a click on it pages.
     */
    var hasMore = false
    /**
     * Only read while hasHeader is true; setFirstList and addUsers leave it unchanged.
     */
    private var hasExtraItem = false //用来标记列表展示时是否展示底部更多TextView

    private val userList: MutableList<SearchUserModel> = ArrayList()

    /**
     * 更新recycleView
     * @param userList          首包
     * @param showMoreUser      是否添加多余展示用户item
     */
    fun setUserList(userList: List<SearchUserModel>, showMoreUser: Boolean) {
        this.hasHeader = true
        this.hasExtraItem = showMoreUser
        this.userList.clear()
        this.userList.addAll(userList)
        notifyDataSetChanged()
    }

    /**
     * 清空所有数据
     */
    fun clear() {
        // Both flags keep their values, so the next list stays in the current mode; an empty list
        // gives zero rows.
        this.userList.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces the list in load-more mode; with 3 users the count is 5 and the footer sits at
     * position 4.
     */
    fun setFirstList(userList: List<SearchUserModel>) {
        this.hasHeader = false
        this.userList.clear()
        this.userList.addAll(userList)
        notifyDataSetChanged()
    }

    /**
     * Switches to load-more mode even when users is null, in which case nothing is inserted or
     * notified. With 10 users, adding 5 gives 15 and inserts 5 rows starting at position 11.
     */
    fun addUsers(users: List<SearchUserModel>?) {
        this.hasHeader = false
        if (null == users) {
            return
        }
        this.userList.addAll(users)
        // 新增的item紧接在原有用户之后，位置0为header
        notifyItemRangeInserted(this.userList.size - users.size + 1, users.size)
    }

    override fun getItemCount() = computeItemCount()

    override fun getItemViewType(position: Int) = getItemType(position)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            // Shifted by the header at 0, so position 1 reads index 0; header rows are never bound
            // because their layout is static.
            val user = userList[position - 1]
            holder.bind(user, presenter, context, position)
        } else if (holder is LoadMoreViewHolder) {
            holder.bind(hasHeader, hasMore, presenter)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                val activityInflater = LayoutInflater.from(context).inflate(R.layout.user_item_header_search_friend, parent, false)
                viewHolder = HeaderViewHolder(activityInflater)
            }
            1 -> {
                val activityInflater = LayoutInflater.from(context).inflate(R.layout.user_item_content_search_friend, parent, false)
                viewHolder = UserViewHolder(activityInflater)
            }
            else -> {
                val activityInflater = LayoutInflater.from(context).inflate(R.layout.user_item_footer_search_friend, parent, false)
                viewHolder = LoadMoreViewHolder(activityInflater)
            }
        }
        return viewHolder
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(user: SearchUserModel, presenter: SearchFriendPresenter, context: Context, position: Int) {
            Glide.with(context)
                    .load(getAvatarUrl(user.avatar, 50, context))
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<CircleImageView>(R.id.iv_user_avatar))
            // A null keyword becomes an empty string; the info line joins follower count and user
            // id, so 12 followers and id 345 give 12人喜欢/345.
            itemView.findViewById<TextView>(R.id.tv_user_name).text = (presenter.highlightName(presenter.getKeyword() ?: "", user.name))
            itemView.findViewById<TextView>(R.id.tv_like_and_uid).text = (presenter.highlightInfo(presenter.getKeyword() ?: "", "${user.followersTotal}人喜欢/${user.userId}"))
            // The position passed is the one given to this bind, not read again at click time.
            itemView.setOnClickListener {
                block(user, position)
            }
        }
    }

    class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(showMoreUser: Boolean, hasMore: Boolean, presenter: SearchFriendPresenter) {
            // In hasHeader mode the footer offers more users and hides the status text with
            // INVISIBLE, so that text still keeps its space.
            if (showMoreUser) {
                itemView.findViewById<TextView>(R.id.tv_more_user).visibility = View.VISIBLE
                // The arrow is shown only when the switch is not disabled; otherwise its
                // visibility stays as the layout or an earlier bind left it.
                if (!FeatureSwitch.isDisabled()) {
                    itemView.findViewById<ImageView>(R.id.iv_more).visibility = View.VISIBLE
                }
                itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.tv_more_user).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).visibility = View.VISIBLE
                if (hasMore) {
                    itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).setText(R.string.recycler_load_more)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).setText(R.string.recycler_no_more)
                }
            }

            // A more-users footer always searches; a load-more footer pages only while hasMore is
            // true, so a no-more footer ignores clicks.
            itemView.setOnClickListener {
                if (showMoreUser) {
                    presenter.searchMoreUsers()
                } else {
                    if (hasMore) {
                        presenter.loadMore()
                    }
                }
            }
        }
    }

    /**
     * An empty list maps to 0, though computeItemCount gives no rows in that case.
     */
    fun getItemType(position: Int) =
            if (userList.size == 0) {
                0
            } else {
                // In header mode with the extra item, the footer follows the last user; 3 users
                // give 5 rows: header, rows 1
                // to 3, footer.
                if (hasHeader) {
                    // Without the extra item, every row after the header is a user and there is no
                    // footer row, matching a count of size + 1.
                    if (!hasExtraItem) {
                        if (position == 0)
                            0
                        else
                            1
                    } else {
                        //底部item紧接在最后一个用户之后
                        if (position == 0) {
                            0
                        } else if (position == userList.size + 1) {
                            2
                        } else
                            1
                    }
                } else {
                    // Load-more mode puts the footer at size + 1; with 3 users that is position 4.
                    if (position == 0)
                        0
                    else if (position == userList.size + 1)
                        2
                    else
                        1
                }
            }

    /**
     * Must match getItemType: header mode without the extra item has size + 1 rows, and every
     * other non-empty case has size + 2; 3 users give 4 or 5 rows.
     */
    fun computeItemCount() =
            if (userList.size == 0)
                0
            else {
                if (hasHeader)
                    if (hasExtraItem) userList.size + 2 else userList.size + 1
                else
                    userList.size + 2
            }
}
