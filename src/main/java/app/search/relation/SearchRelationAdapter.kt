/*
 * Shows relation search results as a RecyclerView list in which each row is one whole section
 * (friends, followees, followers or chat rooms) previewing at most two of its matches. setData
 * flattens a SearchModel into mSearchRelationList through addSections, keeping only non-empty
 * sections in a fixed order, then asks the RecyclerView to rebind everything. The holder's bind
 * picks a branch by the runtime type of the row's model, sets the section title, divider and
 * "more" button, and hands each preview slot to a per-type helper that loads the avatar with Glide
 * and highlights keyword in the shown names. Clicks go back to SearchRelationPresenter: "more"
 * buttons ask for further results of one section, and entries open a profile or a chat room. The
 * sectionShown flag is state shared by all holders; setData resets it and each section bind sets
 * it.
 */
package app.search.relation

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseHighlightAdapter
import app.base.ImageOptionsProvider
import app.modules.user.R
import me.zennerel.user.search.presenter.SearchRelationPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.search.SearchChatRoomList
import me.zennerel.core.model.search.SearchFolloweeModel
import me.zennerel.core.model.search.SearchFollowerModel
import me.zennerel.core.model.search.SearchFriendModel
import me.zennerel.core.model.search.SearchModel

/**
 * Uses a single view type, so every row inflates the same layout and each section type fills the
 * same set of views. The context is used both for inflation and as the Glide context.
 */
class SearchRelationAdapter(val context: Context, val presenter: SearchRelationPresenter) : BaseHighlightAdapter<SearchRelationAdapter.SearchRelationHolder>(), ImageOptionsProvider {
    /**
     * Holds section model objects, not individual people, so the list size equals the number of
     * section rows. It is typed Any, and bind dispatches with is-checks; an object of any other
     * type leaves the row as it was.
     */
    val mSearchRelationList = ArrayList<Any>()
    // Set once a section has been bound; later sections then show their divider
    private var sectionShown = false

    /**
     * Empties the rows and refreshes the view without touching sectionShown; the next setData
     * resets that flag.
     */
    fun clear() {
        mSearchRelationList.clear()
        notifyDataSetChanged()
    }

    /**
     * Resets sectionShown before the rebind that notifyDataSetChanged triggers, so the divider
     * decision starts fresh for the new result set.
     */
    fun setData(searchModel: SearchModel?) {
        sectionShown = false
        mSearchRelationList.clear()
        // A null searchModel skips addSections, leaving an empty list and therefore no rows.
        searchModel?.addSections()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchRelationHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.user_item_search_relation, parent, false)
        return SearchRelationHolder(view)
    }

    override fun onBindViewHolder(holder: SearchRelationHolder, position: Int) {
        val item = mSearchRelationList[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return mSearchRelationList.size
    }

    /**
     * Declared as an extension inside the adapter so the section fields come from the SearchModel
     * receiver while mSearchRelationList is the adapter's own list. Sections are appended in the
     * order friend, followee, follower, chatroom; a null section or null inner list counts as size
     * 0 through the elvis and is skipped. Example: 3 friends, 0 followees, null followers and 1
     * chat room give a list of [friend, chatroom] and getItemCount returns 2.
     */
    fun SearchModel.addSections() {
        if ((friend?.friends?.size ?: 0) > 0) {
            mSearchRelationList.add(friend)
        }
        if ((followee?.followees?.size ?: 0) > 0) {
            mSearchRelationList.add(followee)
        }
        if ((follower?.followers?.size ?: 0) > 0) {
            mSearchRelationList.add(follower)
        }
        if ((chatroom?.chatrooms?.size ?: 0) > 0) {
            mSearchRelationList.add(chatroom)
        }
    }

    /**
     * Inner so bind and the helpers can reach sectionShown, presenter, context and keyword. Since
     * any row may be recycled between section types, each branch must set the visibility of every
     * view it might have changed in an earlier bind.
     */
    inner class SearchRelationHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(model: Any) {
            // The friend section sets its divider visible without reading sectionShown, and raises
            // the flag for sections bound after it.
            if (model is SearchFriendModel) {
                sectionShown = true
                itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_search_title).setText(R.string.search_buddy)
                // The "more" button appears only when the section reports more results than the
                // two previews.
                if (model.hasMore) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Index 0 tells the presenter this is the friend section; followees use 1
                        // and followers 2. keyword is read when the click happens, not when the
                        // row is bound.
                        presenter.doSearchMore(0, keyword)
                    }
                } else {
                    // When hidden, any listener set by an earlier bind stays attached, but a GONE
                    // view receives no clicks.
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                // Only the first two entries are previewed. With one entry the second slot is
                // hidden so a recycled row cannot keep a second entry from an earlier section. A
                // size of 0 matches neither branch and leaves both slots untouched; addSections
                // never adds such a section.
                if (model.friends.size == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindFriend(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (model.friends.size >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindFriend(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    val avatar2 = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_second)
                    val name2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_name)
                    val nickName2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_nickname)
                    val parent2 = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second)
                    bindFriend(model, avatar2, name2, nickName2, parent2, 1)
                }
            } else if (model is SearchFolloweeModel) {
                // The divider shows only if some section was bound on this adapter since the last
                // setData, so the result follows the order in which bind is called rather than
                // list position.
                if (sectionShown) {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.GONE
                }
                sectionShown = true
                // This title is a literal string, whereas the friend section takes its title from
                // a string resource.
                itemView.findViewById<TextView>(R.id.tv_search_title).text = "喜欢"
                if (model.hasMore) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Index 1 identifies the followee section to the presenter.
                        presenter.doSearchMore(1, keyword)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                // Same two-slot rule as the friend branch, bound with bindFollowee.
                if (model.followees.size == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindFollowee(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (model.followees.size >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindFollowee(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    val avatar2 = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_second)
                    val name2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_name)
                    val nickName2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_nickname)
                    val parent2 = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second)
                    bindFollowee(model, avatar2, name2, nickName2, parent2, 1)
                }
            } else if (model is SearchFollowerModel) {
                // Same divider rule as the followee branch: visible only when an earlier bind has
                // already set sectionShown.
                if (sectionShown) {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.GONE
                }
                sectionShown = true
                itemView.findViewById<TextView>(R.id.tv_search_title).text = "粉丝"
                if (model.hasMore) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Index 2 identifies the follower section to the presenter.
                        presenter.doSearchMore(2, keyword)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                // Same two-slot rule, bound with bindFollower.
                if (model.followers.size == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindFollower(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (model.followers.size >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindFollower(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    val avatar2 = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_second)
                    val name2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_name)
                    val nickName2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_nickname)
                    val parent2 = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second)
                    bindFollower(model, avatar2, name2, nickName2, parent2, 1)
                }
            } else if (model is SearchChatRoomList) {
                // Same divider rule as the other non-friend sections.
                if (sectionShown) {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.GONE
                }
                sectionShown = true
                itemView.findViewById<TextView>(R.id.tv_search_title).text = "群组"
                if (model.hasMore) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Chat rooms use a separate presenter call that takes only the keyword,
                        // not a section index.
                        presenter.doSearchMoreChatRoom(keyword)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                // Same two-slot rule, bound with bindChatRoom.
                if (model.chatrooms.size == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindChatRoom(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (model.chatrooms.size >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    val avatar = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_first)
                    val name = itemView.findViewById<TextView>(R.id.tv_search_relation_first_name)
                    val nickName = itemView.findViewById<TextView>(R.id.tv_search_relation_first_nickname)
                    val parent = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first)
                    bindChatRoom(model, avatar, name, nickName, parent, 0)

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    val avatar2 = itemView.findViewById<CircleImageView>(R.id.iv_search_relation_second)
                    val name2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_name)
                    val nickName2 = itemView.findViewById<TextView>(R.id.tv_search_relation_second_nickname)
                    val parent2 = itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second)
                    bindChatRoom(model, avatar2, name2, nickName2, parent2, 1)
                }
            }
        }

        /**
         * position is the index inside followers, always 0 or 1 as passed by bind. The avatar URL
         * is built for size 50 and then loaded with the provider's request options and a corner
         * transformation of radius 5 and margin 0. The name line is hidden when the name is null
         * or empty, and the nickname line is always hidden for followers.
         */
        fun bindFollower(model: SearchFollowerModel, avatar: ImageView, name: TextView, nickName: TextView, parent: FrameLayout, position: Int) {
            Glide.with(context).load(getAvatarUrl(model.followers[position].avatar, 50, context)).apply(getRequestOptions()).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0))).into(avatar)
            if (model.followers[position].name.isNullOrEmpty()) {
                name.visibility = View.GONE
            } else {
                name.visibility = View.VISIBLE
                name.text = highlightText(keyword, model.followers[position].name)
            }
            nickName.visibility = View.GONE
            // The lambda reads followers[position] when clicked, so it uses the model bound at
            // that time. The position passed on is the slot index, not a list position in the
            // adapter.
            parent.setOnClickListener {
                presenter.goToProfile(model.followers[position].userId, position)
            }
        }

        /**
         * Same shape as bindFollower but reads from followees; the nickname line is always hidden
         * here too.
         */
        fun bindFollowee(model: SearchFolloweeModel, avatar: ImageView, name: TextView, nickName: TextView, parent: FrameLayout, position: Int) {
            Glide.with(context).load(getAvatarUrl(model.followees[position].avatar, 50, context)).apply(getRequestOptions()).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0))).into(avatar)
            if (model.followees[position].name.isNullOrEmpty()) {
                name.visibility = View.GONE
            } else {
                name.visibility = View.VISIBLE
                name.text = highlightText(keyword, model.followees[position].name)
            }
            nickName.visibility = View.GONE
            parent.setOnClickListener {
                presenter.goToProfile(model.followees[position].userId, position)
            }
        }

        /**
         * A non-empty note takes the main line. Example: note "A" and name "B" put highlighted "A"
         * on the name line and "B" with a label prefix on the nickname line. With an empty note
         * the name line shows "B" and the nickname line is hidden.
         */
        fun bindFriend(model: SearchFriendModel, avatar: ImageView, name: TextView, nickName: TextView, parent: FrameLayout, position: Int) {
            Glide.with(context).load(getAvatarUrl(model.friends[position].avatar, 50, context)).apply(getRequestOptions()).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0))).into(avatar)
            if (model.friends[position].note.isNullOrEmpty()) {
                nickName.visibility = View.GONE
                name.visibility = View.VISIBLE
                name.text = highlightText(keyword, model.friends[position].name)
            } else {
                name.visibility = View.VISIBLE
                name.text = highlightText(keyword, model.friends[position].note)
                // With a note present, the nickname line is shown only when there is a name to put
                // on it.
                if (model.friends[position].name.isNullOrEmpty()) {
                    nickName.visibility = View.GONE
                } else {
                    nickName.visibility = View.VISIBLE
                    // The third argument passes the label to highlightText together with the name,
                    // so both appear in the one text value.
                    nickName.text = highlightText(keyword, model.friends[position].name, "昵称：")
                }
            }
            parent.setOnClickListener {
                presenter.goToProfile(model.friends[position].userId, position)
            }
        }

        /**
         * Chat rooms load their icon field instead of an avatar, hide the nickname line, and hide
         * the name line when the name is null or empty.
         */
        fun bindChatRoom(model: SearchChatRoomList, avatar: ImageView, name: TextView, nickName: TextView, parent: FrameLayout, position: Int) {
            Glide.with(context).load(getAvatarUrl(model.chatrooms[position].icon, 50, context)).apply(getRequestOptions()).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0))).into(avatar)
            if (model.chatrooms[position].name.isNullOrEmpty()) {
                name.visibility = View.GONE
            } else {
                name.visibility = View.VISIBLE
                name.text = highlightText(keyword, model.chatrooms[position].name)
            }
            nickName.visibility = View.GONE
            // The whole chat room entry is passed to the presenter rather than an id and slot
            // index.
            parent.setOnClickListener {
                presenter.goToChatRoom(model.chatrooms[position])
            }
        }

    }
}
