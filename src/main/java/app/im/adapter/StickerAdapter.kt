/*
 * Shows GIF stickers as a static icon with a name and reports a tap through onStickerClick. A long
 * press adds a 120 dp animated preview just above the pressed cell inside the activity's content
 * frame. The touch listener removes that preview when the finger lifts or the gesture is
 * cancelled. showPreview and removePreview share the content frame and the v_pre_gif_view id, and
 * they toggle the parent's touch interception so the parent list does not take over the gesture
 * while the preview is up.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.im.R.layout as LayoutRes
import app.res.drawable.ViewIds
import app.util.UiUtils
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.GifSticker
import pl.droidsonroids.gif.GifImageView

class StickerAdapter(context: Context, private val stickers: List<GifSticker>,
                     val onStickerClick: (BaseSticker) -> Unit) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = stickers.size

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        val sticker = stickers[position]
        holder.itemView.findViewById<ImageView>(ViewIds.iv_gif_icon).setImageResource(sticker.resId)
        holder.itemView.findViewById<TextView>(ViewIds.tv_gif_name).text = sticker.name
        holder.itemView.setOnClickListener{
            this.onStickerClick(sticker)
        }
        // Returning true consumes the long press, so no click follows when the finger lifts.
        holder.itemView.setOnLongClickListener {
            showPreview(it, sticker.movieResId)
            true
        }
        // Remove the preview once the finger is lifted or the gesture is cancelled
        holder.itemView.setOnTouchListener { v, event ->
            when(event.action and MotionEvent.ACTION_MASK){
                MotionEvent.ACTION_DOWN -> {}
                MotionEvent.ACTION_UP -> {
                    removePreview(v)
                }
                MotionEvent.ACTION_MOVE -> {}
                MotionEvent.ACTION_CANCEL -> {
                    removePreview(v)
                }
                else -> {}
            }
            // Returning false passes every event on to the view's own handling, which is what
            // still detects the click and the long press.
            false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val view = inflater.inflate(LayoutRes.im_item_sticker_pipi, parent, false)
        return StickerViewHolder(view)
    }

    inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    private fun removePreview(view: View) {
        // Lets the parent intercept touches again, undoing the call made in showPreview.
        view.parent.requestDisallowInterceptTouchEvent(false)
        val rootView = view.rootView.findViewById<View>(android.R.id.content) as ViewGroup
        // Only a direct child of the content frame can be removed this way, so the view carrying
        // v_pre_gif_view must be the preview layout added by showPreview.
        rootView.removeView(rootView.findViewById(ViewIds.v_pre_gif_view))
    }

    private fun showPreview(view: View, imageRes: Int) {
        view.parent.requestDisallowInterceptTouchEvent(true)
        // A null parent means the layout params supplied at addView are the ones that take effect.
        val previewLayout = inflater.inflate(LayoutRes.im_layout_preview_gif, null)
        val previewImageView = previewLayout.findViewById<View>(ViewIds.iv_preview_face_view) as GifImageView
        previewImageView.setImageResource(imageRes)
        val dp120 = UiUtils.dpToPx(view.context, 120f)
        val pos = IntArray(2)
        view.getLocationOnScreen(pos)
        // The preview is placed in screen coordinates above the cell and shifted left. With dp120
        // = 240, a cell at screen (300, 800) and a height of 100, this gives translationX = 300 -
        // 80 = 220 and translationY = 800 - 240 - 50 = 510, using integer division for both thirds
        // and halves.
        previewLayout.translationX = pos[0].toFloat() - dp120 / 3
        previewLayout.translationY = pos[1].toFloat() - dp120 - view.height / 2
        (view.rootView.findViewById<View>(android.R.id.content) as ViewGroup).addView(
                previewLayout,
                ViewGroup.LayoutParams(dp120, dp120)
        )
    }

}
