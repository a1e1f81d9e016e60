/*
 * Shows album image paths as a grid in one of two modes chosen by selectMode. When selectMode is
 * 1, single-pick rows are used and a tap reports the path through onImageSelected. Any other value
 * uses multi-pick rows, with selectMode as the cap on picks. In multi mode, selectedList holds the
 * picked paths; it is seeded from pathList and can be replaced or read back. Taps on a row's check
 * mark change that list and report the new count, while taps on the image ask for a preview at
 * that index.
 */
package app.picker.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import app.base.ImageOptionsProvider
import app.ui.CustomToast
import app.core.DrawableIds
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import app.util.FileManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 *  相册图片浏览Adapter
 */
class ImageGridAdapter(context: Context, fileList: ArrayList<String>, pathList: List<String>?, aSelectMode: Int)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider
{
    private var listener: ImageSelectListener? = null

    private val context = context
    private val inflater: LayoutInflater
    private val fileList: ArrayList<String>
    private val selectedList: ArrayList<String>

    // 1 means single pick; otherwise it is the maximum number of images that can be picked
    private val selectMode: Int

    //图片被点击选择是回调
    interface ImageSelectListener
    {
        fun onImageSelected(path: String)
        fun onSelectionChanged(picked: Int)
        fun onPreviewClicked(index: Int)
    }

    fun setonImageSelectedListener(onImageSelectedListener: ImageSelectListener)
    {
        listener = onImageSelectedListener
    }

    // selectedList is a separate list from pathList, so later changes made by the adapter do not
    // reach the caller's pathList.
    init
    {
        this.fileList = fileList
        inflater = LayoutInflater.from(context)
        selectMode = aSelectMode
        selectedList = ArrayList<String>()
        if (pathList != null && pathList.isNotEmpty())
        {
            selectedList.addAll(pathList)
        }
    }

    // Returns the adapter's own list, not a copy, so later toggles show up in it and changes a
    // caller makes to it change what the grid treats as picked.
    fun getSelectedPaths() : ArrayList<String>
    {
        return selectedList
    }

    override fun getItemCount(): Int
    {
        return fileList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        // The holder type depends only on selectMode, so every row in one adapter is either
        // single-pick or multi-pick.
        return if (selectMode == 1)
        {
            SingleHolder(inflater.inflate(LayoutRes.common_item_album_image_single_pick, parent, false))
        } else {
            MultiHolder(inflater.inflate(LayoutRes.common_item_album_image_multi_pick, parent, false))
        }
    }

    // Swaps in the given paths as the whole selection and returns the adapter's own list, the same
    // one getSelectedPaths returns.
    fun replaceSelected(addedPhotos: ArrayList<String>): ArrayList<String> {
        selectedList.clear()
        selectedList.addAll(addedPhotos)
        return selectedList
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // In single mode the tap is not recorded in selectedList; the caller decides what to do
        // with the path.
        if (holder is SingleHolder)
        {
            val path = fileList[position]
            Glide.with(context)
                    .load(FileManager.toFileUrl(path))
                    .apply(getRequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.itemView.findViewById<ImageView>(IdRes.iv_single_image))
            holder.itemView.setOnClickListener({ listener?.onImageSelected(path)})
        }
        else if (holder is MultiHolder)
        {
            val path = fileList[position]
            holder.itemView.findViewById<ImageView>(IdRes.iv_selected).visibility = View.VISIBLE
            Glide.with(context)
                    .load(FileManager.toFileUrl(path))
                    .apply(getRequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.itemView.findViewById<ImageView>(IdRes.iv_multi_image))

            // The check mark is recomputed on every bind from selectedList, so a recycled view
            // never keeps a previous row's state.
            if (selectedList.contains(path))
            {
                holder.itemView.findViewById<ImageView>(IdRes.iv_selected).setImageResource(DrawableIds.item_selected)
            }
            else
            {
                holder.itemView.findViewById<ImageView>(IdRes.iv_selected).setImageResource(DrawableIds.item_default)
            }

            // Toggles the path: an unpicked path is added unless the cap is reached, and a picked
            // path is removed.
            holder.itemView.findViewById<ImageView>(IdRes.iv_selected).setOnClickListener {
                if (!selectedList.contains(path))
                {
                    // For example, with selectMode 9 and nine paths picked, tapping a tenth shows
                    // a toast and returns early. The list, the row and the listener are left
                    // unchanged.
                    if (selectedList.size >= selectMode)
                    {
                        CustomToast.showText(context, String.format("最多选择%s张照片", selectMode), Toast.LENGTH_SHORT)
                        return@setOnClickListener
                    }
                    else
                    {
                        selectedList.add(path)
                    }
                }
                else
                {
                    if (selectedList.contains(path))
                    {
                        selectedList.remove(path)
                    }
                }
                // Rebinding this row redraws its check mark, and the listener then receives the
                // new count of picked paths.
                notifyItemChanged(position)
                listener?.onSelectionChanged(selectedList.size)
            }

            // The preview callback gets the position in fileList rather than the path.
            holder.itemView.findViewById<ImageView>(IdRes.iv_multi_image).setOnClickListener { listener?.onPreviewClicked(position) }
        }
    }

    inner class MultiHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class SingleHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
