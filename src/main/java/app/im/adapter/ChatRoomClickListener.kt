/*
 * Click handler for one chat room row: a tap passes that row's ChatRoomInfo to the adapter's
 * presenter, which enters the room.
 */
package app.im.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import me.zennerel.core.model.im.ChatRoomInfo

internal class ChatRoomClickListener(private val info: ChatRoomInfo, private val adapter: ChatRoomAdapter, holder: RecyclerView.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.presenter.enterRoom(info)
    }

}
