/*
 * Shows top ads as rounded, center-cropped images and passes a tapped ad to onAdClick. setAds
 * replaces the list and redraws it. Each bind sets the click listener, but it loads the image only
 * when the context is an undestroyed Activity whose simple class name matches activityName.
 */
package live.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.modules.live.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.live.LiveAds

class TopAdsAdapter(val context: Context, val onAdClick: (ads: LiveAds) -> Unit) : RecyclerView.Adapter<TopAdsAdapter.AdsViewHolder>(), ImageOptionsProvider {

    private val ads = mutableListOf<LiveAds>()
    /**
     * Compared with the simple class name of the context, so only an Activity class with exactly
     * this name gets images.
     */
    private val activityName = "MainActivity"

    override fun onBindViewHolder(holder: AdsViewHolder, position: Int) {
        holder.bind(ads[position])
    }

    override fun getItemCount(): Int = ads.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_index_ads, parent, false)
        return AdsViewHolder(view)
    }

    fun setAds(ads: List<LiveAds>) {
        this.ads.clear()
        this.ads.addAll(ads)
        notifyDataSetChanged()
    }


    inner class AdsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(liveAds: LiveAds) {
            // The image is only loaded while the hosting main activity is still alive.
            if (context is Activity) {
                if (activityName == context.javaClass.simpleName) {
                    if (!context.isDestroyed) {
                        // getDimension gives pixels, and toInt drops any fraction, so 8.6 becomes
                        // 8.
                        val radius = context.resources.getDimension(R.dimen.live_radius).toInt()
                        // CenterCrop runs first, so the corners are rounded on the cropped image.
                        // The second RoundedCornersTransformation argument is a zero margin.
                        Glide.with(
                                context).load(
                                liveAds.imageUrl).apply(
                                ImageOptionsProvider.defaultOptions(context)).transform(
                                MultiTransformation(
                                        CenterCrop(),
                                        RoundedCornersTransformation(
                                                radius, 0))).into(
                                itemView.findViewById<View>(R.id.iv_top_ads) as ImageView)
                    }
                }
            }

            // The listener is set even when the image was skipped, so a row without an image still
            // reports its ad.
            itemView.findViewById<View>(R.id.iv_top_ads)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            onAdClick(liveAds)
                        }
                    })
        }
    }
}
