/*
 * Shows one row per album folder, each with the folder's top image loaded through Glide using the
 * shared request options, the folder name and its image count. Tapping a row passes that folder's
 * model to the hosting activity's showModelChildren.
 */
package app.picker.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import app.util.FileManager
import com.bumptech.glide.Glide
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.model.AlbumImageModel

/**
 *  相册父目录Adapter
 */
class AlbumFolderAdapter(private val activity: AlbumCompatActivity, private val mList: List<AlbumImageModel>)
    : RecyclerView.Adapter<AlbumFolderAdapter.FolderHolder>(), ImageOptionsProvider
{
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    override fun getItemCount(): Int = mList.size

    override fun onBindViewHolder(holder: FolderHolder, i: Int)
    {
        val model = mList[i]
        Glide.with(activity)
                .load(FileManager.toFileUrl(model.topImagePath))
                .apply(getRequestOptions())
                .into(holder.itemView.findViewById<ImageView>(IdRes.iv_top_image))
        holder.itemView.findViewById<TextView>(IdRes.tv_album_name).text = model.folderName
        // The count shown is the number of entries in the folder's childs list, converted to plain
        // text.
        holder.itemView.findViewById<TextView>(IdRes.tv_images_count).text = model.childs.size.toString()
        // The listener captures this row's model, so a tap opens the folder that was bound here
        // even after the holder is recycled.
        holder.itemView.setOnClickListener { activity.showModelChildren(model) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): FolderHolder
    {
        return FolderHolder(inflater.inflate(LayoutRes.common_item_album_folder, parent, false))
    }

    inner class FolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
