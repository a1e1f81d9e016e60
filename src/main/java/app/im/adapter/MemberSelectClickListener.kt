/*
 * Click handler for a MemberSelectAdapter row: a tap asks the adapter's presenter to toggle that
 * friend's selection.
 */
package app.im.adapter

import android.view.View
import me.zennerel.core.model.userInfo.Friend

internal class MemberSelectClickListener(private val friend: Friend, private val adapter: MemberSelectAdapter, holder: MemberSelectAdapter.MemberSelectViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.presenter.toggleFriendSelection(friend)
    }

}
