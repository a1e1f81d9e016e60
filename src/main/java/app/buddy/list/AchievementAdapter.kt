/*
 * Shows a user's achievements in a RecyclerView. Each row is inflated from one layout and filled
 * by the inner holder, which shows the achievement name and loads its image with Glide using the
 * shared request options. The adapter reads the list it was given in place, so a caller that
 * changes that list must notify the adapter itself.
 */
package app.buddy.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import com.bumptech.glide.Glide
import me.zennerel.core.model.user.UserAchievement
import java.util.ArrayList

class AchievementAdapter(val context: Context, private val userAchievement: ArrayList<UserAchievement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider{
    override fun getItemCount(): Int {
        return userAchievement.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder)
            holder.bind(userAchievement[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(ResLayout.user_item_achivement, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        fun bind(item: UserAchievement) {
            // The name is wrapped in dashes, so an achievement named Star shows as -Star-.
            itemView.findViewById<TextView>(ViewIds.name).text= "-%s-".format(item.name)
            Glide.with(context).load(item.url).apply(getRequestOptions())
                    .into(itemView.findViewById<ImageView>(ViewIds.iv_logo))
        }
    }
}
