/*
 * Lists service contacts by their desc text and hands the tapped contact to the block callback.
 * The data list and context are passed to SimpleListAdapter, whose items and inflater members this
 * class reads when it binds and creates rows.
 */
package user.accounts.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.SimpleListAdapter
import app.ui.BaseViewHolder
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import me.zennerel.core.model.setting.ServiceContact

class ServiceContactAdapter(
        ctx: Context,
        data: List<ServiceContact>,
        val block: (ServiceContact) -> Unit)
    : SimpleListAdapter<ServiceContact, ServiceContactAdapter.ServiceContactViewHolder>(data, ctx) {

    override fun onBindViewHolder(hoder: ServiceContactViewHolder, position: Int) {
        hoder.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceContactViewHolder {
        val itemView = inflater.inflate(ResLayout.user_settings_item_service_contact, parent, false)
        return ServiceContactViewHolder(itemView)
    }

    inner class ServiceContactViewHolder(view: View) : BaseViewHolder(view) {
        fun bind(serviceContact: ServiceContact, position: Int) {
            itemView.findViewById<TextView>(ViewIds.tv_title).text = serviceContact.desc
            // The listener captures this row's contact, so a holder that is recycled and rebound
            // reports the contact it was last bound to.
            itemView.setOnClickListener { block(serviceContact) }
        }
    }
}
