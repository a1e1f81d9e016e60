/*
 * Lists guests for linking, with all row drawing left to GuestHolder.bindGuest and taps reported
 * as user ids through onItemClick. addGuests appends a batch and then tells the optional data
 * observer the new total.
 */
package live.adapter

import android.content.Context
import android.view.ViewGroup
import app.base.SimpleListAdapter
import app.modules.live.R
import app.live.card.GuestHolder
import me.zennerel.core.model.live.LiveGuest

class LinkGuestAdapter(data: List<LiveGuest>,
                       context: Context,
                       val onItemClick: (userId: Int) -> Unit) : SimpleListAdapter<LiveGuest, GuestHolder>(data, context) {

    override fun onBindViewHolder(holder: GuestHolder, position: Int) {
        holder.bindGuest(holder, items, position, onItemClick)
    }

    /**
     * Called only from addGuests, never on clearGuests or refreshItem.
     */
    private var dataObserver: ((count: Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuestHolder =
            GuestHolder(inflater.inflate(R.layout.live_item_link_guest, parent, false))

    /**
     * On a null items list, this returns a new empty list that is not kept.
     */
    fun getGuests() = items ?: arrayListOf<LiveGuest>()

    fun clearGuests() = items.clear()

    fun setDataObserver(observer: (count: Int) -> Unit) {
        dataObserver = observer
    }

    fun refreshItem(userId: Int) {
        // The guest's row is found by user id; a guest not in the list refreshes nothing.
        val position = items.indexOfFirst { it.userId == userId }
        if (position >= 0) notifyItemChanged(position)
    }

    /**
     * For example, 3 guests plus a batch of 2 redraws all rows and reports 5 to the observer.
     */
    fun addGuests(users: List<LiveGuest>?) {
        users ?: return
        items.addAll(users)
        notifyDataSetChanged()
        dataObserver?.invoke(items.size)
    }

    override fun getItemViewType(position: Int): Int = 0
}
