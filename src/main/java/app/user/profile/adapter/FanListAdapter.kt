/*
 * Shows a list of fans in a RecyclerView, followed by one footer row, and passes row taps to
 * FanListPresenter. Data comes in through setData, which appends, and leaves through clear or
 * removeItem. Each change calls notifyDataSetChanged, so every visible row is bound again.
 * getItemCount, getItemViewType and onCreateViewHolder agree on the layout: view type 0 is a fan
 * row, and type 1 is the footer at index fansList.size, built as a LoadMoreViewHolder. Each
 * FanViewHolder binds one LikeItemModel and links its buttons to the presenter, using the position
 * the row was bound at.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.LoadMoreViewHolder
import app.core.FeatureSwitch
import app.model.types.Gender
import app.model.types.RelationType
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import app.buddy.list.FanListPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.userInfo.LikeItemModel

class FanListAdapter(val context: Context, val presenter: FanListPresenter)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Row index equals list index for fan rows, and the footer sits one past the last element.
     */
    val fansList = ArrayList<LikeItemModel>()
    /**
     * This value is read only when the footer is bound, so setting it alone does not redraw the
     * footer.
     */
    var hasMore = false
    /**
     * Both icons are loaded once per adapter and shared by every row; only the compound-drawable
     * branch uses them, while the other branch sets resource ids directly.
     */
    private val maleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_male)
    private val femaleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_female)

    inner class FanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(fansListModel: LikeItemModel, position: Int) {

            // The avatar request uses getAvatarUrl with the size argument 44 and the options from
            // getRequestOptions().
            Glide.with(context)
                    .load(getAvatarUrl(fansListModel.avatar, 44, context))
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<CircleImageView>(ViewIds.iv_fan_avatar))

            itemView.findViewById<TextView>(ViewIds.tv_fan_nick_name).text = fansListModel.name

            // When the switch reports disabled, the gender icon is drawn to the right of the nick
            // name; otherwise it goes into the separate gender ImageView. Any gender code other
            // than the male one gets the female icon.
            if (FeatureSwitch.isDisabled()) {
                if (fansListModel.gender == Gender.MALE.code) {
                    itemView.findViewById<TextView>(ViewIds.tv_fan_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else {
                    itemView.findViewById<TextView>(ViewIds.tv_fan_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
                }
            } else {
                if (fansListModel.gender == Gender.MALE.code) {
                    itemView.findViewById<ImageView>(ViewIds.iv_fan_gender).setImageResource(DrawableIds.gender_male)
                } else {
                    itemView.findViewById<ImageView>(ViewIds.iv_fan_gender).setImageResource(DrawableIds.gender_female)
                }
            }

            itemView.findViewById<TextView>(ViewIds.tv_fan_motto).text = fansListModel.motto
            itemView.findViewById<TextView>(ViewIds.tv_fan_constellation).text = String.format("(%s)", fansListModel.constellation)

            // There are three relationship cases. A friend shows the chat icon and opens a chat, a
            // favorite shows the like icon and is disabled, and every other code shows the add
            // icon and calls sayHello. The friend branch sets clickable and enabled again, because
            // a recycled row may still carry the disabled state.
            if (fansListModel.relationship == RelationType.TYPE_FRIEND.code) {
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).setImageResource(DrawableIds.user_fans_chat)
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).isClickable = true
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).isEnabled = true

                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).setOnClickListener {
                    presenter.openChat(fansListModel, position)
                }
            } else if (fansListModel.relationship == RelationType.TYPE_FAVORITE.code) {
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).setImageResource(DrawableIds.user_fans_like)
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).isClickable = false
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).isEnabled = false
            } else {
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).setImageResource(DrawableIds.user_fans_add)
                // a recycled row may have been disabled by the favorite branch
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).isEnabled = true
                itemView.findViewById<ImageView>(ViewIds.iv_fan_add).setOnClickListener {
                    presenter.sayHello(fansListModel, position)
                }
            }

            // Listeners capture the position at bind time; every removal calls
            // notifyDataSetChanged, so visible rows are bound again with their current positions.
            itemView.setOnClickListener {
                presenter.trackItemShow(fansListModel.userId, position)
            }
            // Returning false marks the long press as not consumed, so the item click listener can
            // also run when the finger lifts.
            itemView.setOnLongClickListener { v ->
                presenter.confirmRemoveFan(fansListModel.userId, position)
                false
            }


        }
    }

    fun clear() {
        fansList.clear()
        notifyDataSetChanged()
    }

    /**
     * New data is appended rather than replacing the list; call clear first to replace it. A null
     * or empty list still triggers a redraw, so the footer picks up a changed hasMore.
     */
    fun setData(data: List<LikeItemModel>?) {
        if (data != null && !data.isEmpty()) {
            fansList.addAll(data)
        }
        notifyDataSetChanged()
    }

    /**
     * An out-of-range position returns without redrawing. Removing the last fan makes getItemCount
     * return 0, which hides the footer as well, and asks the presenter to show its empty state.
     */
    fun removeItem(position: Int) {
        if (position < 0 || position >= fansList.size) {
            return
        }
        fansList.removeAt(position)
        notifyDataSetChanged()

        if (fansList.isEmpty()) {
            presenter.showEmpty()
        }
    }

    /** The rows shown: the fans and the end-of-list footer (0 when empty). */
    fun count(): Int = itemCount

    override fun getItemCount(): Int {
        // For example, 3 fans give 4 rows: indexes 0 to 2 are fans and index 3 is the footer. No
        // fans give no rows at all, not even the footer.
        return if (fansList.size == 0) 0 else fansList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == fansList.size) {
            1
        } else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FanViewHolder -> {
                val fansListModel = fansList[position]
                holder.bind(fansListModel, position)
            }

            is LoadMoreViewHolder -> {
                holder.bind(hasMore, fansList.size, 10)
            }
        }
    }

    /**
     * viewType 0 is what getItemViewType returns for fan rows; any other value builds the footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val fanListView = LayoutInflater.from(context).inflate(ResLayout.user_item_fan_list, parent, false)
            FanViewHolder(fanListView)
        } else {
            val loadMoreView = LayoutInflater.from(context).inflate(ResLayout.layout_load_more, parent, false)
            LoadMoreViewHolder(loadMoreView)
        }
    }
}
