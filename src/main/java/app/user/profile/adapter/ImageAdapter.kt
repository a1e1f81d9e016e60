/*
 * Shows a list of image URLs as fixed-height tiles. addImages appends to the backing list and
 * redraws everything. Each created view has its height forced to imageHeight, and bind loads the
 * URL through Glide with center-crop and rounded corners, passing the tapped position to
 * onClickCallback.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.core.FeatureSwitch
import app.client.user.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ImageAdapter(val context: Context, val imageHeight: Int,val onClickCallback: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Corner radius in pixels: FeatureSwitch.maxRetries in dp, scaled by screen density and
     * truncated. For example, 4 at density 2.5 gives 10.
     */
    private var spacing = (FeatureSwitch.maxRetries * context.resources.displayMetrics.density).toInt()

    private var images = ArrayList<String>()

    fun addImages(images: List<String>) {
        this.images.addAll(images)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.user_moments_item_image, viewGroup, false)
        val params = view.layoutParams

        // Overrides the height from the item layout, so every tile has the height the caller
        // passed in.
        params.height = imageHeight
        view.setLayoutParams(params)

        return ImageHolder(view)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ImageHolder) holder.bind(context, images[position], position, onClickCallback)
    }


    inner class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(context: Context, s: String?, position: Int , block: (Int) -> Unit) {
            Glide.with(context).load(s)
                    .transform(CenterCrop(), RoundedCornersTransformation(spacing, 0))
                    .apply(ImageOptionsProvider.defaultOptions(context))
                    .into(itemView.findViewById<ImageView>(R.id.iv_image))

            // The listener uses the position from this bind; a later bind replaces the listener.
            itemView.setOnClickListener { block(position) }
        }
    }
}
