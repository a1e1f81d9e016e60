/*
 * Shows user search results as a header, user rows and a trailing load-more row. searchType is
 * fixed at construction and selects both the header title and how each row lays out the name and
 * note. setUsers either appends a page or replaces the list, and clearUsers empties it; each
 * refreshes the whole RecyclerView. The binding methods then map positions to header, user and
 * footer rows, and the footer reads the loadingMore flag that the caller sets. Row taps report the
 * user's id and adapter position through itemClick.
 */
package app.search.relation

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.BaseHighlightAdapter
import app.base.ImageOptionsProvider
import app.base.LoadMoreViewHolder
import app.core.FeatureSwitch
import app.model.types.Gender
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.res.drawable2.ViewIds
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.search.SearchUserModel

/**
 * itemClick receives the tapped user's userId and that row's adapter position. The position counts
 * the header, so the first user reports 1.
 */
class SearchUserAdapter(val context: Context, private val searchType: Int, val itemClick: (Int, Int) -> Unit)
    : BaseHighlightAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Both gender icons are resolved once per adapter and shared by every row.
     */
    val maleIcon: Drawable? = ContextCompat.getDrawable(context, DrawableIds.gender_male)
    val femaleIcon: Drawable? = ContextCompat.getDrawable(context, DrawableIds.gender_female)

    var userList: ArrayList<SearchUserModel> = ArrayList()
    /**
     * Set by the caller and passed to the load-more row on its next bind. Changing it alone does
     * not refresh the footer.
     */
    var loadingMore: Boolean = false

    /**
     * With clear false, the list is appended to, which suits loading another page; with clear
     * true, it is replaced. A null or empty list adds nothing, so setUsers(null, true) empties the
     * adapter just as clearUsers does.
     */
    fun setUsers(list: List<SearchUserModel>?, clear: Boolean = false) {
        if (clear) {
            userList.clear()
        }
        if (list?.isNotEmpty() == true) {
            userList.addAll(list)
        }
        notifyDataSetChanged()

    }

    fun clearUsers() {
        userList.clear()
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // view types: 1 = user row, 2 = header, anything else = load-more footer
        return when (viewType) {
            1 -> SearchUserViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_buddy, parent, false))
            2 -> SearchHeaderViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_header, parent, false))
            else -> LoadMoreViewHolder(LayoutInflater.from(context).inflate(ResLayout.layout_load_more, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is SearchHeaderViewHolder) {
            // search_buddy serves as the title for type 0 and also as the fallback for any
            // searchType other than 0, 1 or 2.
            var header = StringResourceIds.search_buddy
            when (searchType) {
                0 -> header = StringResourceIds.search_buddy
                1 -> header = StringResourceIds.search_favorite
                2 -> header = StringResourceIds.search_fan
            }
            holder.setTitle(header)
        } else if (holder is SearchUserViewHolder) {
            // Indices are shifted by one for the header, so position 1 binds userList[0].
            val bridge = userList[position - 1]
            holder.bind(bridge, position)
        } else if (holder is LoadMoreViewHolder) {
            // Passes the loading flag, the number of loaded users and the fixed value 10 to
            // LoadMoreViewHolder.
            holder.bind(loadingMore, userList.size, 10)
        }
    }

    override fun getItemCount(): Int {
        // Two extra rows hold the header and the load-more footer, so 10 users give 12 items. An
        // empty list gives 0.
        return if (userList.isEmpty()) 0 else userList.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        // header first, load-more footer last, user rows in between
        return if (position == 0)
            // With 10 users, position 11 yields type 0, which onCreateViewHolder turns into the
            // load-more row.
            2 else if (position == userList.size + 1)
            0 else
            1
    }

    inner class SearchUserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(buddyModel: SearchUserModel, position: Int) {
            Glide.with(context)
                    .load(getAvatarUrl(buddyModel.avatar, 44, context))
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<CircleImageView>(ViewIds.iv_buddy_avatar))
            // Gender icons are set only while FeatureSwitch.isDisabled() returns true. Any gender
            // code other than Gender.MALE.code gets the female icon.
            if (FeatureSwitch.isDisabled()) {
                if (buddyModel.gender == Gender.MALE.code) {
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else {
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
                }
            }
            // Type 0 uses the note-first layout. A non-empty note goes in the main view with
            // highlighting and the name goes in the secondary view behind a fixed prefix;
            // otherwise the name fills the main view.
            if (searchType == 0) {
                if (!TextUtils.isEmpty(buddyModel.note)) {
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).text = highlightText(keyword, buddyModel.note)
                    if (!TextUtils.isEmpty(buddyModel.name)) {

                        itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(ViewIds.tv_buddy_note).text = highlightText(keyword, buddyModel.name, "昵称:")
                    } else {
                        itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).text = highlightText(keyword, buddyModel.name)
                }
            } else {
                // Types other than 0 ignore the note and show only the highlighted name. With no
                // name, both text views are hidden, leaving just the avatar.
                if (!TextUtils.isEmpty(buddyModel.name)) {
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).text = highlightText(keyword, buddyModel.name)
                } else {
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
                }
            }

            // Reports the position passed in at bind time, which includes the header row.
            itemView.setOnClickListener {
                itemClick(buddyModel.userId, position)
            }
        }
    }
}
