/*
 * Shows a fixed list of emoji stickers as image rows and passes the tapped sticker to
 * onStickerClick. The list comes from the constructor and is read by index, and no method here
 * changes it.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.im.R
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.EmojiSticker

class EmojiStickerAdapter(context: Context, private val stickers: List<EmojiSticker>, val onStickerClick: (BaseSticker) -> Unit) : RecyclerView.Adapter<EmojiStickerAdapter.EmojiViewHolder>() {


    /**
     * Created once from the given context and used for every new row.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        holder.apply {
            val sticker = stickers[position]
            // The image comes from the sticker's drawable resource id, so no loading library is
            // involved.
            this.itemView.findViewById<ImageView>(R.id.iv_emoji_icon).setImageResource(sticker.resId)
            this.itemView.setOnClickListener {
                // The callback's parameter is BaseSticker, so it receives the EmojiSticker as that
                // base type.
                onStickerClick(sticker)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
        val view = inflater.inflate(R.layout.im_item_sticker_emoji, parent, false)
        return EmojiViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The item count always matches the constructor list, which this adapter never changes.
        return this@EmojiStickerAdapter.stickers.size
    }

    inner class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
