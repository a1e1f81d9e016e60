/*
 * Feeds a RecyclerView with a fixed header row at adapter position 0 followed by one row per
 * Conversation, so each list index is the adapter position minus one. getItemViewType returns 17
 * for position 0 and 16 for every other position. onCreateViewHolder turns 16 into a conversation
 * row and anything else into the search header, and onBindViewHolder dispatches on the holder's
 * class. Binding a row picks the avatar, title and text by conversation type, then sets the time,
 * unread badge, priority background and click handlers that call back into the presenter. The
 * failure icon and priority color are loaded once in init and reused for every row.
 */
package app.home.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.discovery.tab.ConversationPresenter
import app.ui.BaseViewHolder
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import keep.peiwo.peiwo.R
import me.zennerel.im.model.Conversation

/**
 * The conversations list is held by reference, so changes made elsewhere reach the rows only after
 * the adapter is notified.
 */
class ConversationAdapter(private val context: Context,
                          private val conversations: ArrayList<Conversation>,
                          val presenter: ConversationPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Nullable because ContextCompat.getDrawable may return null; like priorityColor, it is
     * assigned in the init block at the bottom.
     */
    private val failedIcon: Drawable?
    private val priorityColor: Int

    override fun getItemCount(): Int {
        // The extra item is the header row, so an empty list still gives a count of 1 and shows
        // only the header.
        return conversations.size + 1
    }

    private fun bindConversation(holder: ConversationViewHolder,
                                 conversation: Conversation,
                                 position: Int) {

        // Both branches set the drawable because holders are recycled; without the clearing
        // branch, a row that once showed a failed conversation would keep the icon.
        if (conversation.isFail) {
            holder.contentView.setCompoundDrawablesWithIntrinsicBounds(failedIcon, null, null, null)
        } else {
            holder.contentView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // Types outside 1 to 6 match no branch, leaving the avatar, name and text from whatever
        // conversation the recycled holder showed last.
        when (conversation.type) {
            // single chat
            1 -> {
                Glide.with(context).load(conversation.avatar).apply(getRequestOptions()).into(holder.avatarView)
                holder.unameView.text = conversation.uname
                holder.contentView.text = conversation.content
            }
            // group chat
            2 -> {
                Glide.with(context).load(conversation.avatar).apply(getRequestOptions()).into(holder.avatarView)
                holder.unameView.text = conversation.uname
                holder.contentView.text = conversation.content
            }
            // inform and system messages
            3, 4 -> {
                // Types 3 and 4 ignore conversation.avatar and load a bundled drawable instead.
                Glide.with(context).load(R.drawable.conversation_system_message).apply(getRequestOptions()).into(holder.avatarView)
                holder.unameView.text = conversation.uname
                holder.contentView.text = conversation.content
            }

            // greeting box
            5 -> {
                Glide.with(context).load(R.drawable.conversation_greed_box).apply(getRequestOptions()).into(holder.avatarView)
                holder.unameView.text = "招呼盒子"
                // When the content contains the matched substring, the sender's uname becomes a
                // prefix: uname "A" with such content "X" gives "A:X", because the title is the
                // fixed label above.
                if (conversation.content != null && conversation.content.contains("语音")) {
                    holder.contentView.text = (conversation.uname
                            + ":" + conversation.content)
                } else {
                    holder.contentView.text = conversation.content
                }
            }

            // moments delivery
            6 -> {
                Glide.with(context).load(R.drawable.conversation_moments_delivery).apply(getRequestOptions()).into(holder.avatarView)
                holder.unameView.text = "情绪收发站"
                holder.contentView.text = conversation.content
            }
        }

        holder.timeView.text = TimeFormatter.format(conversation.timestamp)

        // Example: 5 unread shows "5", 150 shows "99+", and 0 or a negative count hides the badge.
        if (conversation.unreadCount > 0) {
            holder.badgeView.visibility = View.VISIBLE
            holder.badgeView.text = (if (conversation.unreadCount > 99) "99+" else conversation.unreadCount.toString())
        } else {
            holder.badgeView.visibility = View.GONE
        }

        // The background is reset to transparent for non-priority rows so that a recycled holder
        // does not keep the highlight.
        if (conversation.priority > 0) {
            holder.itemView.setBackgroundColor(priorityColor)
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }


        // The position passed here is the adapter position captured at bind time, which is one
        // more than the conversation's index in the list.
        holder.itemView.setOnClickListener { presenter.onConversationClick(conversation, position) }
        holder.itemView.setOnLongClickListener {
            // Returning false for type 5 leaves the long click unconsumed and shows no menu; other
            // types return whatever showConversationMenu reports.
            if (conversation.type == 5) {
                false
            } else {
                presenter.showConversationMenu(conversation)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: BaseViewHolder
        // 16: conversation row, anything else: search header
        if (viewType == 16) {
            val view = inflater.inflate(R.layout.conversation_list_item, parent, false)
            viewHolder = ConversationViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_msg_search_relation, parent, false)
            viewHolder = RelationViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ConversationViewHolder) {
            // Subtracting one skips the header: adapter position 1 binds conversations[0].
            val conversation = conversations[position - 1]
            bindConversation(holder, conversation, position)
        } else if (holder is RelationViewHolder) {
            holder.bindClickListener()
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 17
        }
        return 16
    }

    /**
     * Each child view is looked up once, when the holder is created, and reused on every bind.
     */
    internal class ConversationViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
        val unameView: TextView = itemView.findViewById(R.id.tv_uname)
        val contentView: TextView = itemView.findViewById(R.id.tv_description)
        val timeView: TextView = itemView.findViewById(R.id.tv_time)
        val badgeView: TextView = itemView.findViewById(R.id.tv_badge)
    }

    /**
     * Declared inner so the click listener can reach the adapter's presenter.
     */
    inner class RelationViewHolder(itemView: View) : BaseViewHolder(itemView) {
        fun bindClickListener() {
            itemView.setOnClickListener { presenter.openSearchBridge() }
        }
    }

    /**
     * The two vals are declared without initializers, so they must be assigned here; init runs
     * after the inflater property because it comes later in the class body.
     */
    init {
        failedIcon = ContextCompat.getDrawable(context, R.drawable.im_message_status_failed)
        priorityColor = ContextCompat.getColor(context, R.color.zennerel_color_c12)
    }
}
