/*
 * Shows a list of image URLs as equal-height, center-cropped tiles with rounded corners and
 * reports which tile was tapped. addImages appends URLs. onCreateViewHolder sizes each tile to
 * imageHeight. onBindViewHolder passes the URL and its position to ImageViewHolder, which loads
 * the image with Glide and sends taps to block.
 */
package app.moments.comment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.core.FeatureSwitch
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ImageGridAdapter(private val context: Context, private val imageHeight: Int, private val block: (position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ImageOptionsProvider {

    /**
     * Only grows: addImages appends, nothing removes entries, and duplicates are kept.
     */
    private val images = ArrayList<String>()
    private var spacing: Int = 0


    init {
        // Corner radius in pixels is FeatureSwitch.maxRetries scaled by screen density, so 4 × 2.0
        // gives 8.
        spacing = (FeatureSwitch.maxRetries * context.resources.displayMetrics.density).toInt()
    }

    inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindImage(context: Context, url: String?,
                      position: Int,
                      block: (position: Int) -> Unit) {
            val requestBuilder = Glide.with(context)
                    .load(url)
                    .transform(CenterCrop(), RoundedCornersTransformation(spacing, 0))
                    .apply(getRequestOptions())
            requestBuilder.into(itemView.findViewById<ImageView>(IdResources.iv_image))
            // block receives the position captured at bind time.
            itemView.setOnClickListener { block(position) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(LayoutResources.moments_item_image, parent, false)
        val layoutParams = view.layoutParams
        // Every tile gets the fixed imageHeight, overriding the height set in the layout file.
        layoutParams.height = imageHeight
        view.layoutParams = layoutParams
        return ImageViewHolder(view)
    }

    override fun getItemCount() = images.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns ImageViewHolder, so the else branch never does
        // anything.
        when (holder) {
            is ImageViewHolder -> holder.bindImage(context, images[position], position, block)
            else -> {
            }
        }
    }

    fun addImages(images: List<String>) {
        this.images.addAll(images)
        notifyDataSetChanged()
    }
}
