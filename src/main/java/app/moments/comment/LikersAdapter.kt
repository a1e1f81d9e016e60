/*
 * Fills one row per liker of a moment with a gender icon, avatar, name and like time, and opens
 * that user's profile on tap. Item storage, inflater, context and getItem come from
 * BaseRecyclerAdapter. This class only inflates the row layout and fills it in bindItem.
 * FeatureSwitch.isDisabled() decides whether the gender icon is set as a plain resource or loaded
 * as a circular variant through Glide.
 */
package app.moments.comment

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseRecyclerAdapter
import app.base.ImageOptionsProvider
import app.core.FeatureSwitch
import app.model.types.Gender
import app.res.DrawableIds
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import app.ui.BaseViewHolder
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.moments.MomentsLikersModel
import user.profile.UserProfileLauncher

class LikersAdapter(context: Context) : BaseRecyclerAdapter<MomentsLikersModel.User, LikersAdapter.LikerViewHolder>(context), ImageOptionsProvider {

    override fun createItem(parent: ViewGroup, viewType: Int): LikersAdapter.LikerViewHolder {
        val view = inflater.inflate(LayoutResources.moments_item_like_list, parent, false)
        return LikerViewHolder(view)
    }

    /**
     * There is a single row type, so every position maps to 0.
     */
    override fun getItemType(position: Int): Int {
        return 0
    }

    override fun bindItem(holder: LikersAdapter.LikerViewHolder, position: Int) {
        val item = getItem(position)

        // Any gender code other than the male one, including unknown values, shows the female
        // icon.
        if (item.gender == Gender.MALE.code) {
            if (FeatureSwitch.isDisabled()) {
              holder.itemView.findViewById<ImageView>(IdResources.iv_gender).setImageResource(DrawableIds.gender_male)
            } else {
                val genderRequestBuilder = Glide.with(context)
                        .load(DrawableIds.gender_male_circle)
                        .apply(getRequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                genderRequestBuilder.into(holder.itemView.findViewById<ImageView>(IdResources.iv_gender))
            }
        } else {
            if (FeatureSwitch.isDisabled()) {
               holder.itemView.findViewById<ImageView>(IdResources.iv_gender).setImageResource(DrawableIds.gender_female)
            } else {
                val genderRequestBuilder = Glide.with(context)
                        .load(DrawableIds.gender_female_circle)
                        .apply(getRequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                genderRequestBuilder.into(holder.itemView.findViewById<ImageView>(IdResources.iv_gender))
            }
        }

        val avatarRequestBuilder = Glide.with(context)
                .load(item.avatar)
                .apply(getRequestOptions())
        avatarRequestBuilder.into(holder.itemView.findViewById<CircleImageView>(IdResources.iv_avatar))

        holder.itemView.findViewById<TextView>(IdResources.tv_name).text = item.name
        // likeTime is multiplied by 1000 before it is passed to TimeFormatter.formatTime.
        holder.itemView.findViewById<TextView>(IdResources.tv_like_time).text = TimeFormatter.formatTime(item.likeTime * 1000)

        holder.itemView.setOnClickListener {
            // The cast requires the adapter to be built with an Activity context. Any other
            // Context throws ClassCastException when a row is tapped.
            val launcher = UserProfileLauncher.fromActivity(context as Activity)
            launcher.withTuid(item.userId)
            // These fixed tags tell the profile screen which list the tap came from. position is
            // the row index captured at bind time.
            launcher.withGreetingSource("信息流")
            launcher.withFrom("feed_like_list")
            launcher.withPosition(position)
            launcher.navigateFromActivity()
        }
    }

    /**
     * Adds nothing to BaseViewHolder, so views are looked up by id on every bind.
     */
    inner class LikerViewHolder(itemView: View) : BaseViewHolder(itemView)
}
