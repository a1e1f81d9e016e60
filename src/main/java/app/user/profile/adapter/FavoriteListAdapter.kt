/*
 * Lists LikeItemModel favorites in a RecyclerView, with one footer row after them, and passes taps
 * and long presses to FavoriteListPresenter. Rows come in through setData, which appends, and go
 * out through clear, removeItem (by model) or removeAt (by index). Every change calls
 * notifyDataSetChanged, so all visible rows are bound again. View type 0 at indexes below
 * favoriteList.size builds a FavoriteViewHolder, and type 1 at favoriteList.size builds the
 * LoadMoreViewHolder footer. Rows here have no relationship button; a long press asks the
 * presenter to confirm the unlike.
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
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import app.buddy.list.FavoriteListPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.userInfo.LikeItemModel

class FavoriteListAdapter(val context: Context, val presenter: FavoriteListPresenter)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    val favoriteList = ArrayList<LikeItemModel>()
    /**
     * This value is read only when the footer is bound; changing it needs a later notify call
     * before the footer shows it.
     */
    var hasMore = false

    /**
     * Both icons are loaded once and shared by all rows; only the branch that draws the gender
     * next to the nick name uses them.
     */
    private val maleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_male)
    private val femaleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_female)

    inner class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(favoriteModel: LikeItemModel, position: Int) {
            Glide.with(context)
                    .load(getAvatarUrl(favoriteModel.avatar, 44, context))
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<CircleImageView>(ViewIds.iv_favorite_avatar))

            itemView.findViewById<TextView>(ViewIds.tv_favorite_nick_name).text = favoriteModel.name

            // When the switch reports disabled, the gender icon goes to the right of the nick
            // name; otherwise it goes into the gender ImageView. Every non-male code gets the
            // female icon.
            if (FeatureSwitch.isDisabled()) {
                if (favoriteModel.gender == Gender.MALE.code) {
                    itemView.findViewById<TextView>(ViewIds.tv_favorite_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else {
                    itemView.findViewById<TextView>(ViewIds.tv_favorite_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
                }
            } else {
                if (favoriteModel.gender == Gender.MALE.code) {
                    itemView.findViewById<ImageView>(ViewIds.iv_favorite_gender).setImageResource(DrawableIds.gender_male)
                } else {
                    itemView.findViewById<ImageView>(ViewIds.iv_favorite_gender).setImageResource(DrawableIds.gender_female)
                }
            }
            itemView.findViewById<TextView>(ViewIds.tv_favorite_motto).text = favoriteModel.motto
            itemView.findViewById<TextView>(ViewIds.tv_favorite_constellation).text = String.format("(%s)", favoriteModel.constellation)

            // The position is captured at bind time; it stays current because each removal
            // triggers a full rebind.
            itemView.setOnClickListener {
                presenter.trackItemShow(favoriteModel.userId, position)
            }

            // Returning true consumes the long press, so the item click listener does not also run
            // when the finger lifts.
            itemView.setOnLongClickListener {
                presenter.confirmUnlike(favoriteModel)
                return@setOnLongClickListener true
            }
        }
    }

    fun clear() {
        favoriteList.clear()
        notifyDataSetChanged()
    }

    /**
     * New data is appended, so call clear first to replace the list; a null or empty list still
     * causes a redraw.
     */
    fun setData(data: List<LikeItemModel>?) {
        if (data != null && !data.isEmpty()) {
            favoriteList.addAll(data)
        }
        notifyDataSetChanged()
    }

    /**
     * Removes the first element equal to the model, and redraws even when the model is absent.
     * Nothing here calls the presenter when the list becomes empty.
     */
    fun removeItem(favoriteItemModel: LikeItemModel) {
        if (favoriteList.contains(favoriteItemModel)) {
            favoriteList.remove(favoriteItemModel)
        }
        notifyDataSetChanged()
    }

    /** The rows shown: the favorites and the end-of-list footer (0 when empty). */
    fun count(): Int = itemCount

    /**
     * Removes the favorite at position. The footer (position == favoriteList.size) is no data
     * row: it is only redrawn, showing the end of the list once hasMore is false.
     */
    fun removeAt(position: Int) {
        if (position in favoriteList.indices) {
            favoriteList.removeAt(position)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // For example, 2 favorites give 3 rows, with the footer at index 2; an empty list gives 0
        // rows and no footer.
        return if (favoriteList.size == 0) 0 else favoriteList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == favoriteList.size) {
            1
        } else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FavoriteViewHolder -> {
                val favoriteModel = favoriteList[position]
                holder.bind(favoriteModel, position)
            }

            is LoadMoreViewHolder -> {
                holder.bind(hasMore, favoriteList.size, 10)
            }
        }
    }

    /**
     * viewType 0 comes from getItemViewType for data rows; any other value builds the footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val favoriteListView = LayoutInflater.from(context).inflate(ResLayout.user_item_favorite_list, parent, false)
            FavoriteViewHolder(favoriteListView)
        } else {
            val loadMoreView = LayoutInflater.from(context).inflate(ResLayout.layout_load_more, parent, false)
            LoadMoreViewHolder(loadMoreView)
        }
    }
}
