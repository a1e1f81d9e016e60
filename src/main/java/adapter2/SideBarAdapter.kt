/*
 * Lists sidebar entries, each with a Glide-loaded icon, a title and a description. A tap on a row
 * hands the entry's url to the onItemClicked callback. onBindViewHolder reads from the base
 * adapter's items list, and replaceData swaps that list's contents in place.
 */
package adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.base.SimpleListAdapter
import app.ui.BaseViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import keep.peiwo.peiwo.R
import kotlinx.android.synthetic.main.setting_item_sidebar.view.*
import me.zennerel.core.model.setting.SideBar

class SideBarAdapter(ctx: Context, data: List<SideBar>, val onItemClicked: (String) -> Unit) :
    SimpleListAdapter<SideBar, SideBarAdapter.SideBarViewHolder>(data, ctx) {

    inner class SideBarViewHolder(view: View) : BaseViewHolder(view) {

        fun bind(sideBar: SideBar, position: Int) {
            // The same drawable serves three roles: placeholder while loading, error image when
            // loading fails, and fallback when the icon is null.
            Glide.with(context).load(sideBar.icon)
                .apply(RequestOptions().placeholder(R.drawable.mine_internal_testing)
                    .error(R.drawable.mine_internal_testing).fallback(R.drawable.mine_internal_testing))
                .into(itemView.iv_sidebar_icon)
            itemView.tv_sidebar_title.text = sideBar.title
            itemView.tv_sidebar_desc.text = sideBar.desc
            itemView.setOnClickListener { onItemClicked(sideBar.url) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SideBarViewHolder {
        val view = inflater.inflate(R.layout.setting_item_sidebar, parent, false)
        return SideBarViewHolder(view)
    }

    override fun onBindViewHolder(hoder: SideBarViewHolder, position: Int) {
        val item = items[position]
        hoder.bind(item, position)
    }

    /**
     * Clears and refills the existing items list rather than assigning a new one.
     * notifyDataSetChanged then rebinds every visible row.
     */
    fun replaceData(sideBars: List<SideBar>) {
        items.clear()
        items.addAll(sideBars)
        notifyDataSetChanged()
    }
}
