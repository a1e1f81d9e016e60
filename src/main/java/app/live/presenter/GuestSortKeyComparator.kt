/*
 * Orders guests ascending by sortKey, so a guest with key 1 comes before key 3.
 */
package app.live.presenter

import me.zennerel.core.model.live.LiveGuest
import java.util.Comparator

object GuestSortKeyComparator : Comparator<LiveGuest> {

    override fun compare(o1: LiveGuest?, o2: LiveGuest?): Int {
        return o1!!.sortKey - o2!!.sortKey
    }

}
