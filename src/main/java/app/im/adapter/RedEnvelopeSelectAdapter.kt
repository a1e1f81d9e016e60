/*
 * Shows a list of icons in which at most one is marked as selected, with the choice kept in
 * selectedIndex. setIcons replaces the contents from an array, and each bind sets iv_selected's
 * selected state according to whether its position equals selectedIndex. A tap or setSelectedIndex
 * changes the index and rebinds every row. Callers get no click callback, so they read the current
 * choice with getSelectedIndex.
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

class RedEnvelopeSelectAdapter(context: Context) : RecyclerView.Adapter<RedEnvelopeSelectAdapter.SelectViewHolder>(),
        ImageOptionsProvider {

    private val inflater = LayoutInflater.from(context)
    private val icons = ArrayList<String>()
    /**
     * Starts at 0, so the first icon counts as chosen before any tap. setIcons does not reset it,
     * and an index beyond the list leaves no row marked.
     */
    private var selectedIndex = 0

    override fun getItemCount(): Int = icons.size

    override fun onBindViewHolder(holder: SelectViewHolder, position: Int) {
        holder.bindIcon(icons[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder {
        val view = inflater.inflate(LayoutRes.im_item_chat_red_envelope, parent, false)
        return SelectViewHolder(view)
    }

    /**
     * A null array leaves the icons and display unchanged, while an empty array clears the list.
     */
    fun setIcons(iconArray: Array<String>?) {
        iconArray?.let {
            this.icons.clear()
            this.icons.addAll(it)
            this.notifyDataSetChanged()
        }
    }

    fun getSelectedIndex() = selectedIndex

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        // A full refresh is needed because both the old and the new selected rows must redraw
        // their mark.
        this.notifyDataSetChanged()
    }

    inner class SelectViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        internal fun bindIcon(icon: String, position: Int) {
            Glide.with(itemView.context)
                    .load(icon)
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<ImageView>(ViewIds.iv_packet_icon))

            val selectedView = itemView.findViewById<ImageView>(ViewIds.iv_selected)
            // The flag is written on every bind, true or false, so a recycled view never keeps an
            // old row's mark.
            selectedView.isSelected = selectedIndex == position

            itemView.setOnClickListener {
                // Tapping the row that is already selected does nothing. For example, with
                // selectedIndex 0 a tap at position 2 sets it to 2, and the refresh clears row 0
                // and marks row 2.
                if (selectedIndex != position) {
                    selectedIndex = position
                    this@RedEnvelopeSelectAdapter.notifyDataSetChanged()
                }
            }
        }
    }


}
