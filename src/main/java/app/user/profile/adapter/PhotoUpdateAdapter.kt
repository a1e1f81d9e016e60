/*
 * Shows the profile photo grid. Real photos and add-icon placeholders share one list, and
 * ImageModel.type picks the layout for each entry. setList pads the list to six entries with
 * placeholders, removeImage keeps the count steady by appending a placeholder, and addImages
 * appends without padding. Tapping a photo asks the presenter for that position's menu, tapping a
 * placeholder starts adding a photo, and each photo's uploadState sets its dimming and progress
 * bar.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.core.FeatureSwitch
import app.client.user.R
import app.buddy.list.UpdateProfilePresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.ImageModel
import java.util.concurrent.TimeUnit

class PhotoUpdateAdapter(val context: Context, val presenter: UpdateProfilePresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val inflater = LayoutInflater.from(context)

    private val imageList = ArrayList<ImageModel>()

    /**
     * Reused by getImageNames, which clears and refills it on each call and returns this same
     * instance.
     */
    private val imageNames = ArrayList<String>()

    override fun getItemCount(): Int {
        return imageList.size;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ViewType.ADD_ICON) {
            val v = inflater.inflate(R.layout.user_item_photo_update_list_add, parent, false)
            return AddPhotoHolder(v)
        } else {
            return PhotoHolder(inflater.inflate(R.layout.user_item_photo_update_list, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Read before the holder check. getItemViewType already picked the holder type from this
        // entry's type.
        val imageModel = imageList[position]
        if (viewHolder is PhotoHolder) {
            Glide.with(context).load(imageModel.imageUrl).transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation((FeatureSwitch.maxRetries * context.resources.displayMetrics.density).toInt(), 0))).into(viewHolder.ivPhoto)

            // Only the first slot, and only when its URL is non-empty, is labelled as the current
            // avatar.
            if (imageModel.imageUrl.length > 0 && position == 0) {
                viewHolder.tvCurrentAvatar.setVisibility(View.VISIBLE)
            } else {
                viewHolder.tvCurrentAvatar.setVisibility(View.GONE)
            }
            // throttleFirst drops further taps within one second of the first, so a double tap
            // reaches the presenter once. Errors go to IgnoreErrorConsumer.
            RxView.clicks(viewHolder.itemView).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
                onItemRemove(position)
            }, IgnoreErrorConsumer)

            // A null uploadState counts as DEFAULT. START dims the photo to half opacity and shows
            // the spinner; COMPLETE or FIALED restore full opacity and hide the spinner.
            when(imageModel.uploadState?: ImageModel.UploadState.DEFAULT){
                ImageModel.UploadState.DEFAULT -> { viewHolder.progressBar.setVisibility(View.GONE) }
                ImageModel.UploadState.START -> { viewHolder.ivPhoto.animate().alpha(0.5f).start(); viewHolder.progressBar.setVisibility(View.VISIBLE)}
                ImageModel.UploadState.COMPLETE, ImageModel.UploadState.FIALED -> { viewHolder.ivPhoto.animate().alpha(1.0f).start(); viewHolder.progressBar.setVisibility(View.GONE)}
            }

        } else {
            viewHolder.itemView.setOnClickListener {
                onAddClick()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (imageList[position].type == ImageModel.ImageType.ADDICON) ViewType.ADD_ICON else ViewType.COMMON_ICON
    }

    fun clearImages() {
        imageList.clear()
        notifyDataSetChanged()
    }

    fun getImageNames(): ArrayList<String> {
        imageNames.clear()
        for (item in imageList) {
            // Skips entries whose name is null or empty and keeps the rest in list order.
            if (item.name.isNullOrEmpty()) {

            } else {
                imageNames.add(item.name)
            }
        }
        return imageNames
    }

    fun getNamedImages(): ArrayList<ImageModel> {
        val namedImages = ArrayList<ImageModel>()
        for (item in imageList){
            if (!TextUtils.isEmpty(item.name))
                namedImages.add(item)
        }
        return namedImages
    }

    fun removeImage(position: Int) {
        // Removing an entry and then appending a placeholder keeps the size unchanged. For
        // example, removing position 2 from six entries leaves five, and the placeholder at the
        // end makes six again.
        imageList.removeAt(position)
        val imageModel = ImageModel()
        imageModel.type = ImageModel.ImageType.ADDICON
        imageList.add(imageModel)
        notifyDataSetChanged()
    }

    fun addImages(images: List<ImageModel>) {
        // Only the new range is announced, starting at the old size. With 4 entries and 2 added,
        // positions 4 and 5 are inserted.
        val originCount = this.imageList.size
        this.imageList.addAll(images)
        notifyItemRangeInserted(originCount,images.size)
    }

    private fun onAddClick() {
        presenter.prepareAddPhoto()
    }

    private fun onItemRemove(position: Int) {
        presenter.updatePhotoMenu(position)
    }

    fun setList(data: ArrayList<ImageModel>) {
        // Pad the given list with add-icon placeholders up to six entries
        if (data.size < 6) {
            // Appends to the caller's own list before copying it; with 2 photos, 4 placeholders
            // are added. A list of six or more entries is kept as is.
            for (i in 0 until (6 - data.size)) {
                var imageModel = ImageModel()
                imageModel.type = ImageModel.ImageType.ADDICON
                data.add(imageModel)
            }
        }
        this.imageList.apply {
            clear()
            addAll(data)
            notifyDataSetChanged()
        }
    }

    fun getImage(position: Int): ImageModel? {
        // Returns null for an index at or past the end instead of throwing.
        if (position >= imageList.size) {
            return null
        } else {
            return imageList[position]
        }
    }

    /**
     * Values returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object ViewType {
        const val ADD_ICON = 1
        const val COMMON_ICON = 0
    }

    class AddPhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivPhoto: ImageView = itemView.findViewById(R.id.iv_photo_item)
        var progressBar: ProgressBar = itemView.findViewById(R.id.bar_upload_avatar)
        var tvCurrentAvatar: TextView = itemView.findViewById(R.id.tv_current_avatar)
    }

    /**
     * Receives errors from the click stream and drops them.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {

        }
    }

}
