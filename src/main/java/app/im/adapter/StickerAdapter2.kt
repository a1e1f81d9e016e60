/*
 * Shows a fixed list of BigSticker items in a RecyclerView, one inflated row per entry, with each
 * row showing the sticker's image resource and name. Tapping a row passes that sticker to the
 * caller's block callback, so what happens on selection is decided outside the adapter.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.im.R.layout as LayoutRes
import app.res.drawable.ViewIds
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.BigSticker

class StickerAdapter2(context: Context, private val mList: List<BigSticker>, val block: (BaseSticker) -> Unit) : RecyclerView.Adapter<StickerAdapter2.StickerHolder>() {
    private val inflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: StickerHolder, position: Int) {
        val sticker = mList[position]
        holder.itemView.findViewById<ImageView>(ViewIds.iv_big_emotion_item).setImageResource(sticker.resId)
        holder.itemView.findViewById<TextView>(ViewIds.tv_big_emotion_des).text = sticker.name
        // The listener is replaced on every bind, so a recycled row always reports the sticker it
        // now shows, not the one it held before.
        holder.itemView.setOnClickListener { _ ->
            block.invoke(sticker)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerHolder {
        return StickerHolder(inflater.inflate(LayoutRes.im_item_sticker_zhizhang, parent, false))
    }

    override fun getItemCount() = mList.size

    inner class StickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
