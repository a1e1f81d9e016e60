/*
 * Lists red envelopes followed by exactly one footer row. The item count adds one for the footer,
 * getItemViewType gives the last position type 1 and every other position type 0,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches on the holder
 * class. Each envelope row nests a horizontal RecyclerView backed by RedEnvelopeIconAdapter and
 * hands it onEnvelopeClick, so icon taps come back as (envelope index, icon index). Tapping the
 * footer link opens WebViewActivity at UrlConstants.grabMoneyUrl.
 */
package app.im.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.UrlConstants
import app.im.R.layout as LayoutRes
import app.res.drawable.ViewIds
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.model.im.RedEnvelope

internal class RedEnvelopeListAdapter(context: Context, private val envelopes: List<RedEnvelope>,
                             val onEnvelopeClick: (Int, Int) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val inflater = LayoutInflater.from(context)

    /**
     * The extra row is the footer: an empty list gives 1 row, and 3 envelopes give 4 rows, with
     * positions 0–2 for envelopes and 3 for the footer.
     */
    override fun getItemCount(): Int = envelopes.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 0 gets the footer layout, which matches getItemViewType returning
        // only 0 or 1.
        val holder = when(viewType){
            0 -> {
                val view = inflater.inflate(LayoutRes.im_item_red_envelope, parent, false)
                EnvelopeViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(LayoutRes.im_item_red_envelope_footer, parent, false)
                EnvelopeFooterHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is EnvelopeViewHolder ->{
                // Only positions below itemCount - 1 reach this branch, so position is always a
                // valid index into envelopes.
                val envelope = envelopes[position]
                holder.bindEnvelope(envelope,position)
            }
            is EnvelopeFooterHolder ->{
                holder.bindFooter()
            }
        }

    }

    // The last position is the footer
    override fun getItemViewType(position: Int): Int =
            when(position){
                // itemCount is envelopes.size + 1, so with 2 envelopes position 2 maps to type 1
                // and positions 0 and 1 map to type 0.
                itemCount-1 -> 1
                else -> 0
            }


    inner class EnvelopeViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        internal fun bindEnvelope(envelope: RedEnvelope,position: Int){
            itemView.findViewById<TextView>(ViewIds.tv_icons_provider).text = envelope.desc
            // When icons is null the nested list receives no new layout manager or adapter during
            // this bind.
            envelope.icons?.let {
                itemView.findViewById<RecyclerView>(ViewIds.v_recycler_packet_icon).setHasFixedSize(true)
                val linearLayoutManager = LinearLayoutManager(itemView.context)
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
                itemView.findViewById<RecyclerView>(ViewIds.v_recycler_packet_icon).layoutManager = linearLayoutManager
                // A fresh layout manager and icon adapter are built on every bind. The envelope's
                // position becomes the icon adapter's selectedIndex, and that value is the first
                // argument passed to onEnvelopeClick.
                itemView.findViewById<RecyclerView>(ViewIds.v_recycler_packet_icon).adapter =
                        RedEnvelopeIconAdapter(itemView.context,envelope,position,onEnvelopeClick)
            }


        }
    }


    inner class EnvelopeFooterHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        internal fun bindFooter(){
            // A new listener is attached at each bind; it keeps the item view only to get a
            // Context for starting the activity.
            itemView.findViewById<TextView>(ViewIds.tv_link).setOnClickListener(WebLinkClickListener(itemView))
        }

        private inner class WebLinkClickListener(private val linkView: View): View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(linkView.context, WebViewActivity::class.java)
                // The page address travels to WebViewActivity under the "url" extra key.
                intent.putExtra("url", UrlConstants.grabMoneyUrl)
                linkView.context.startActivity(intent)
            }

        }
    }



}
