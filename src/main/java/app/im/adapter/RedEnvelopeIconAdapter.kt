/*
 * Shows the icons of one red envelope in a row. Each bound cell loads its icon string with Glide,
 * using the options from getRequestOptions(), into the iv_packet_icon image. A tap on that image
 * reports the pair (selectedIndex, position) through onIconClick. RedEnvelopeListAdapter passes
 * the envelope's own list position as selectedIndex, so the callback receives the envelope index
 * first and the icon index second.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.im.R.layout as LayoutRes
import app.res.drawable.ViewIds
import com.bumptech.glide.Glide
import me.zennerel.core.model.im.RedEnvelope

/**
 * The adapter never changes selectedIndex; it only passes it on as the first argument of every
 * click callback, so it names the owning envelope rather than a highlighted icon.
 */
internal class RedEnvelopeIconAdapter(private val context: Context,
                             private val packet: RedEnvelope,
                             private val selectedIndex: Int,
                             val onIconClick: (Int, Int) -> Unit):RecyclerView.Adapter<RedEnvelopeIconAdapter.IconViewHolder>(),
        ImageOptionsProvider{
    private val inflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        holder.bindIcon(packet.icons[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder  {
        val view = inflater.inflate(LayoutRes.im_item_red_envelope_icon ,parent,false)
        return IconViewHolder(view)
    }

    /**
     * Both this count and onBindViewHolder read packet.icons, so each bound position is a valid
     * index while that list keeps its size.
     */
    override fun getItemCount(): Int = packet.icons.size

    inner class IconViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        internal fun bindIcon(icon: String, position: Int){
            Glide.with(itemView.context)
                    .load(icon)
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<ImageView>(ViewIds.iv_packet_icon))

            // The listener is set on the image, not the whole item, so only taps on the icon fire;
            // it is replaced at every bind so the captured position matches the row now shown.
            itemView.findViewById<ImageView>(ViewIds.iv_packet_icon).setOnClickListener {
                onIconClick(selectedIndex, position)
            }
        }
    }

}
