/*
 * Backs a RecyclerView of avatar indicator items. setData swaps in the image list, each row is
 * bound to the image at its position, and every holder gets the same click callback.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.main.user.R
import user.imageselect.ImageSelectViewHolder
import me.zennerel.core.model.ImageModel

class AvatarIndicatorAdapter(private val context: Context, private val block: (Int) -> Unit) : RecyclerView.Adapter<ImageSelectViewHolder>(), ImageOptionsProvider {
    private var images: ArrayList<ImageModel>

    init {
        this.images = ArrayList()
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ImageSelectViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.user_item_avatar_indicator, parent, false)
        return ImageSelectViewHolder(view, block)
    }

    override fun onBindViewHolder(holder: ImageSelectViewHolder, position: Int) {
        holder.bind(images[position], position)
    }

    fun setData(images: ArrayList<ImageModel>) {
        this.images.clear()
        // Only lists with two or more images are shown, so a single image gives no indicator rows;
        // the isEmpty check is already covered by size > 1.
        if (!images.isEmpty() && images.size > 1) {
            this.images.addAll(images)
        }
        notifyDataSetChanged()
    }
}
