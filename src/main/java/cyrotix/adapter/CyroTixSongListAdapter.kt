/*
 * A RecyclerView adapter for a song list that mixes real items with sentinel items marked by
 * source: 3 is an add row, 4 is a load-more footer, and any other value is a song. setItems
 * replaces the list and puts the add row first when the adapter is editable, and appendItems adds
 * a page of items and keeps one footer at the end. The shared hasMore field is handed to the
 * footer on each bind. Song clicks open the item link, and the add row starts
 * CyroTixUploadActivity with an upload type and request code chosen by the adapter-wide source.
 */
package cyrotix.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.LoadMoreViewHolder
import app.call.DrawableRes
import app.call.R
import app.call.StringIds
import app.call.ViewIds
import app.core.FeatureSwitch
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.zennerel.core.model.cyrotix.CyroTixItem
import me.zennerel.cyrotix.activty.CyroTixUploadActivity

/**
 * 歌单列表
 */
class CyroTixSongListAdapter(val fragment: Fragment?, val context: Context, private val isEditable: Boolean, val source: Int)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Real items and sentinel items share this list, and only their source value tells them apart.
     */
    private var items = mutableListOf<CyroTixItem>()
    private val songItemType = 1
    private val loadMoreType = 2
    /**
     * The add type is 0, and getItemViewType checks it before song and load-more types are
     * considered.
     */
    private var addItemType = 0
    /**
     * Both setItems and appendItems overwrite this value, and it is read each time the footer is
     * bound.
     */
    var hasMore = false

    /**
     * For example, items [add(3), song(1), song(2), footer(4)] give types 0, 1, 1, 2; a real item
     * whose source is 3 or 4 would be taken for a sentinel.
     */
    override fun getItemViewType(position: Int): Int {
        return when(items[position].source){
            3 -> addItemType
            4 -> loadMoreType
            else -> songItemType
        }
    }

    /**
     * No notify call happens here; appendItems notifies after calling this.
     */
    fun appendLoadMore(){
        items.add(CyroTixItem(source = 4))
    }

    /**
     * The add row goes in at index 0 so it stays first; setItems calls this right after clear, so
     * only one add row exists.
     */
    fun prependAddItem(){
        if (isEditable) {
            items.add(0, CyroTixItem(source = 3))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A null or empty page changes only hasMore and leaves the footer as it is. Otherwise the
     * trailing footer is removed and added again after the new items, so [add, a, b, footer] plus
     * [c] becomes [add, a, b, c, footer].
     */
    fun appendItems(list: List<CyroTixItem>?, hasMore: Boolean){
        this.hasMore = hasMore
        if (list != null && list.isNotEmpty()) {
            if (items.isNotEmpty() && items.last().source == 4){
                items.removeAt(items.size - 1)
            }
            items.addAll(list)
            appendLoadMore()
        }
        notifyDataSetChanged()
    }

    // Rounded corners, 44dp size, default avatar drawable for the fallback images
    private val cornersOptions: RequestOptions by lazy(LazyThreadSafetyMode.NONE) {
        val corners = (2 * context.resources.displayMetrics.density).toInt()
        RequestOptions.bitmapTransform(RoundedCorners(corners))
                .override((44 * context.resources.displayMetrics.density).toInt(), (44 * context.resources.displayMetrics.density).toInt())
                .placeholder(DrawableRes.ic_default_avatar)
                .error(DrawableRes.ic_default_avatar)
                .fallback(DrawableRes.ic_default_avatar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == addItemType){
            // When FeatureSwitch.isDisabled() is true, the add row reuses the homepage item
            // layout, whose border, icon and source views bindAddItem fills in.
            val layoutId = if (FeatureSwitch.isDisabled()) R.layout.music_see_item_homepage else R.layout.music_see_item_song_list_add
            val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
            AddViewHolder(view)
        }else if(viewType == songItemType) {
            val view = LayoutInflater.from(context).inflate(R.layout.music_see_item_song_list, parent, false)
            SongViewHolder(view)
        }else if(viewType == loadMoreType){
            val view = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            LoadMoreViewHolder(view)
        }else{
            val view = LayoutInflater.from(context).inflate(R.layout.music_see_item_song_list, parent, false)
            SongViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SongViewHolder){
            holder.bind(items[position], position)
        }else if(holder is AddViewHolder){
            holder.bindAddItem()
        }else if(holder is LoadMoreViewHolder){
            // The footer is rebound with the current hasMore each time it comes into view.
            holder.bind(hasMore, 0, Integer.MAX_VALUE)
        }
    }

    /**
     * No footer is added here, so a footer appears only after appendItems receives a non-empty
     * page.
     */
    fun setItems(list: List<CyroTixItem>?, hasMore: Boolean = false){
        this.hasMore = hasMore
        items.clear()
        if (list != null && list.isNotEmpty()) {
            items.addAll(list)
        }
        prependAddItem()
        notifyDataSetChanged()
    }

    inner class SongViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        fun bind(item: CyroTixItem, position: Int) {
            Glide.with(context)
                    .load(item.image)
                    .apply(cornersOptions)
                    .into(rootView.findViewById<ImageView>(ViewIds.iv_song))
            rootView.findViewById<TextView>(ViewIds.tv_name).text = item.name
            // A song with a null link ignores the click; otherwise the link opens through
            // ACTION_VIEW.
            rootView.findViewById<RelativeLayout>(ViewIds.ll_parent).setOnClickListener {
                if (item.link != null) {
                    val uri = Uri.parse(item.link)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                }
            }
        }
    }

    inner class AddViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        fun bindAddItem(){
            // With the switch on, the add layout is used as inflated; with it off, the homepage
            // layout's views are filled in, and the badge is chosen by the adapter's source.
            if (FeatureSwitch.isDisabled()){
                rootView.findViewById<View>(ViewIds.v_homepage_border).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(ViewIds.iv_homepage).setImageResource(DrawableRes.music_see_add)
                if (source == 1){
                    rootView.findViewById<ImageView>(ViewIds.iv_homepage_source).setImageResource(DrawableRes.music_see_homepage_source_wy)
                }else {
                    rootView.findViewById<ImageView>(ViewIds.iv_homepage_source).setImageResource(DrawableRes.music_see_homepage_source_qq)
                }
                rootView.findViewById<TextView>(ViewIds.tv_name).setText(StringIds.music_see_song_list_add)
            }

            // The whole row is clickable. Source 1 gives upload_type 3 and any other source gives
            // 4, and the request code follows the same mapping; with a null fragment the click
            // does nothing.
            rootView.setOnClickListener{
                if (fragment != null){
                    val intent = Intent(context, CyroTixUploadActivity::class.java)
                    if (source == 1){
                        intent.putExtra("upload_type", 3)
                    }else{
                        intent.putExtra("upload_type", 4)
                    }
                    fragment.startActivityForResult(intent, if (source == 1) 3 else 4)
                }
            }
        }
    }
}
