/*
 * Backs a grid for picking up to nine photos, with an add tile kept after the photos while fewer
 * than nine are held. The tile is the addLabel string stored in photoUrlSet itself.
 * getItemViewType, photoCount and getPhotoUrls all recognise it by comparing entries with
 * addLabel. setPhotos, addPhotos and removePhotoAt edit the list and then notify the rows
 * affected. The constructor callbacks report taps on photos, on the tile and on delete buttons.
 */
package app.moments.comment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class PhotoAdapter(private val context: Context,
                   private val photoUrlSet: ArrayList<String>,
                   val onPhotoClicked: (position: Int) -> Unit,
                   val onAddPhotoClick: () -> Unit,
                   val onRemovePhoto: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ImageOptionsProvider {

    /**
     * Corner radius of 4dp in pixels, so 12 at density 3.0.
     */
    private val spacing: Int = (context.resources.displayMetrics.density * 4).toInt()
    // Sentinel entry rendered as the add-photo tile
    val addLabel = "Add"

    init {
        // photoUrlSet is the caller's list, so the caller also sees the tile appended here.
        photoUrlSet.add(addLabel)
    }

    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindPhoto(
                context: Context, photoUrl: String, position: Int) {
            val requestBuilder = Glide.with(context)
                    .load(photoUrl)
                    .transform(CenterCrop(), RoundedCornersTransformation(spacing, 0))
                    .apply(getRequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL))
            requestBuilder.into(itemView.findViewById<ImageView>(IdResources.iv_photo))
            itemView.findViewById<ImageView>(IdResources.iv_delete).setOnClickListener {
                // The list is updated before onRemovePhoto runs, so the callback sees the photo
                // already gone.
                removePhotoAt(position)
                onRemovePhoto()
            }
            itemView.setOnClickListener { onPhotoClicked(position) }
        }

    }

    inner class AddPhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindAddButton() {
            itemView.setOnClickListener { onAddPhotoClick() }
        }
    }


    override fun getItemViewType(position: Int): Int {
        // Any entry equal to addLabel is drawn as the add tile (type 1). Every other entry is a
        // photo (type 0).
        return if (addLabel == photoUrlSet[position]) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(LayoutResources.moments_item_post_photo, parent, false)
            return PhotoViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(LayoutResources.moments_item_post_add_photo, parent, false)
            return AddPhotoViewHolder(view)
        }
    }

    override fun getItemCount() = photoUrlSet.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PhotoViewHolder -> holder.bindPhoto(context, photoUrlSet[position], position)
            is AddPhotoViewHolder -> holder.bindAddButton()
            else -> {
            }
        }
    }

    fun setPhotos(photos: ArrayList<String>) {
        // Trims the caller's list in place by dropping index 8 until nine remain. This keeps the
        // first eight entries and the last one, so p0..p10 becomes p0..p7 plus p10.
        while (photos.size > 9) {
            photos.removeAt(8)
        }
        photoUrlSet.clear()
        photoUrlSet.addAll(photos)
        // A full set of nine photos gets no add tile.
        if (photoUrlSet.size < 9) {
            photoUrlSet.add(addLabel)
        }
        notifyDataSetChanged()
    }

    fun getPhotoUrls(): ArrayList<String> {
        val photos = ArrayList<String>()
        photos.addAll(photoUrlSet)
        // Reads the last entry, so photoUrlSet must not be empty.
        if (addLabel == photos[photos.size - 1]) {
            photos.removeAt(photos.size - 1)
        }
        return photos
    }

    fun addPhotos(photos: ArrayList<String>) {
        if (photos.isEmpty()) return
        // Index of the add tile, taken as the last entry.
        val position = photoUrlSet.size - 1
        // The photo count after adding is size - 1 + photos.size. With 3 photos plus the tile
        // (size 4), adding 2 gives 5 < 9: they are inserted before the tile, which moves to index
        // 5. Adding 6 gives exactly 9: the tile is removed, its slot is reported as changed and
        // the remaining photos as inserted. Any total above 9 adds nothing.
        if (photoUrlSet.size + photos.size - 1 < 9) {
            photoUrlSet.addAll(position, photos)
            notifyItemRangeInserted(position, photos.size)
        } else if (photoUrlSet.size + photos.size - 1 == 9) {
            photoUrlSet.removeAt(position)
            photoUrlSet.addAll(photos)
            notifyItemChanged(position)
            notifyItemRangeInserted(position + 1, photos.size - 1)
        }
    }

    fun removePhotoAt(position: Int) {
        val last = photoUrlSet.size - 1
        photoUrlSet.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one are rebound so their click handlers capture their new
        // positions.
        notifyItemRangeChanged(position, last - position)
        // Re-adds the tile when at least one entry remains and the last entry is a photo. Removing
        // one of nine photos leaves eight, and the tile returns at index 8.
        if (last - 1 >= 0 && addLabel != photoUrlSet.last() && last < 9) {
            photoUrlSet.add(addLabel)
            notifyItemInserted(8)
        }
    }

    val photoCount: Int
        get() {
            // Counts photos only, leaving out the trailing tile when present.
            return when {
                photoUrlSet.isEmpty() -> 0
                addLabel == photoUrlSet.last() -> photoUrlSet.size - 1
                else -> photoUrlSet.size
            }
        }

}
