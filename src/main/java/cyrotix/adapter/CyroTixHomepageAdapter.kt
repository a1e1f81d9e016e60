/*
 * A RecyclerView adapter that shows CyroTixItem rows with Glide-loaded rounded images, or a single
 * "add" row that opens the upload screen. setData replaces the list and keeps at least one item in
 * it, and showPlaceholder swaps the list for one source-1 item. Both methods set placeholderShown,
 * and bind reads that flag to draw every row in either add style or normal style. Row clicks
 * either start CyroTixUploadActivity through the fragment for a result or open the item's link
 * with ACTION_VIEW. Both paths read the flag at click time.
 */
package cyrotix.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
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

class CyroTixHomepageAdapter(val fragment: Fragment?, val context: Context, val isEditable: Boolean)
    : RecyclerView.Adapter<CyroTixHomepageAdapter.HomepageViewHolder>() {
    /**
     * This is one flag for the whole adapter, not per item: while it is true, every row is drawn
     * as the add row whatever the item contains.
     */
    private var placeholderShown = false
    private var items = mutableListOf<CyroTixItem>()

    /**
     * The list never ends up empty: a source-1 item is added only when there are no items, so
     * repeated calls add nothing more.
     */
    fun ensurePlaceholder(){
        if (items.isEmpty()){
            items.add(CyroTixItem(source = 1))
        }
    }

    /**
     * The flag is cleared before the list is rebuilt, so an empty buddyList leaves one source-1
     * item that is bound through the normal branch, not the add branch.
     */
    fun setData(buddyList: List<CyroTixItem>){
        placeholderShown = false
        items.clear()
        if (!buddyList.isEmpty()){
            items.addAll(buddyList)
        }
        ensurePlaceholder()
        notifyDataSetChanged()
    }

    /**
     * The flag is set before the rebind, so the single source-1 item takes the placeholder branch
     * in bind.
     */
    fun showPlaceholder(){
        placeholderShown = true
        items.clear()
        items.add(CyroTixItem(source = 1))
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Rounded corners, 44dp size, default avatar drawable for the fallback images
    private val cornersOptions: RequestOptions by lazy(LazyThreadSafetyMode.NONE) {
        // Pixel sizes follow screen density: at density 3.0, corners are 6 px and images are
        // resized to 132 x 132 px. The lazy block runs on first bind and is only read from bind.
        val corners = (2 * context.resources.displayMetrics.density).toInt()
        RequestOptions.bitmapTransform(RoundedCorners(corners))
                .override((44 * context.resources.displayMetrics.density).toInt(), (44 * context.resources.displayMetrics.density).toInt())
                .placeholder(DrawableRes.ic_default_avatar)
                .error(DrawableRes.ic_default_avatar)
                .fallback(DrawableRes.ic_default_avatar)
    }

    /**
     * Each row reads items directly, so positions match list order with no offset.
     */
    override fun onBindViewHolder(holder: HomepageViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomepageViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.music_see_item_homepage, parent, false)
        return HomepageViewHolder(view)
    }

    inner class HomepageViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        fun bind(item: CyroTixItem, position: Int) {
            if (placeholderShown){
                rootView.findViewById<View>(ViewIds.v_homepage_border).visibility = View.VISIBLE
                // The edit icon is hidden here because a click on the whole row already opens the
                // upload screen.
                rootView.findViewById<ImageView>(ViewIds.iv_edit).visibility = View.GONE

                Glide.with(context)
                        .load(DrawableRes.music_see_add)
                        .apply(cornersOptions)
                        .into(rootView.findViewById<ImageView>(ViewIds.iv_homepage))
                // The text colour is changed only when FeatureSwitch.isDisabled() returns true;
                // otherwise the colour from the layout stays.
                if (FeatureSwitch.isDisabled()) {
                    rootView.findViewById<TextView>(ViewIds.tv_name).setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c8))
                }
                rootView.findViewById<TextView>(ViewIds.tv_name).text = context.getString(StringIds.music_see_homepage_on_add)
            }else{
                rootView.findViewById<View>(ViewIds.v_homepage_border).visibility = View.GONE
                // The edit icon appears only for editable adapters, and it opens the same upload
                // screen as a placeholder click.
                if (isEditable){
                    rootView.findViewById<ImageView>(ViewIds.iv_edit).visibility = View.VISIBLE
                    rootView.findViewById<ImageView>(ViewIds.iv_edit).setOnClickListener{
                        if (fragment != null) {
                            val intent = Intent(context, CyroTixUploadActivity::class.java)
                            // Source 1 maps to upload_type 1 and any other source maps to 2, and
                            // the request code below follows the same mapping, so the result comes
                            // back tagged 1 or 2.
                            if (item.source == 1){
                                intent.putExtra("upload_type", 1)
                            }else{
                                intent.putExtra("upload_type", 2)
                            }
                            val requestCode = if (item.source == 1) 1 else 2
                            // The launch goes through the fragment so the result reaches the
                            // fragment; with a null fragment the click does nothing.
                            fragment.startActivityForResult(intent, requestCode)
                        }
                    }
                }else{
                    rootView.findViewById<ImageView>(ViewIds.iv_edit).visibility = View.GONE
                }
                Glide.with(context)
                        .load(item.image)
                        .apply(cornersOptions)
                        .into(rootView.findViewById<ImageView>(ViewIds.iv_homepage))

                if (FeatureSwitch.isDisabled()) {
                    rootView.findViewById<TextView>(ViewIds.tv_name).setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c7))
                }
                rootView.findViewById<TextView>(ViewIds.tv_name).text = item.name
            }
            // The source badge is set in both branches; the placeholder item always has source 1,
            // so it always gets the source-1 drawable.
            rootView.findViewById<ImageView>(ViewIds.iv_homepage_source)
                    .setImageResource(
                        when(item.source){
                            1 -> DrawableRes.music_see_homepage_source_wy
                            else -> DrawableRes.music_see_homepage_source_qq
                        }
                    )

            // The listener is replaced on every bind, so it captures the current item;
            // placeholderShown is checked when the click happens, not when the row was bound.
            rootView.findViewById<RelativeLayout>(ViewIds.ll_parent).setOnClickListener {
                if (placeholderShown){
                    if (fragment != null) {
                        val intent = Intent(context, CyroTixUploadActivity::class.java)
                        if (item.source == 1){
                            intent.putExtra("upload_type", 1)
                        }else{
                            intent.putExtra("upload_type", 2)
                        }
                        val requestCode = if (item.source == 1) 1 else 2
                        fragment.startActivityForResult(intent, requestCode)
                    }
                }else{
                    // A row with a null link ignores the click; otherwise the link is parsed and
                    // handed to whatever app handles ACTION_VIEW.
                    if (item.link != null) {
                        val uri = Uri.parse(item.link)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                    }
                }
            }
        }
    }
}
