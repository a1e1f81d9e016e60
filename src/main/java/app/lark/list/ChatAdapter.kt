/*
 * Shows chat messages in a list, picking a system row or a normal message row from each message's
 * type. Normal rows show the text and the sender's avatar, and tapping one reports the sender's
 * id. When the sender has no stored avatar, the holder asks the IM SDK for the profile and loads
 * the avatar only if the row still shows the same message. The scroll listener writes isAtBottom.
 */
package app.lark.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.SimpleListAdapter
import app.ui.BaseViewHolder
import app.model.types.Gender
import app.prefs.DrawableIds
import app.call.R
import app.prefs.ViewIds
import com.bumptech.glide.Glide
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.larkmodule.model.LarkMessageModel
import me.zennerel.larkmodule.widget.RoundFourImageView

class ChatAdapter(data: List<LarkMessageModel>, context: Context, val onItemClick: (Int) -> Unit)
    : SimpleListAdapter<LarkMessageModel, BaseViewHolder>(data, context),
        ImageOptionsProvider {

    /**
     * Starts true. ChatScrollListener sets it each time scrolling stops: true when the list is
     * empty or its last item is fully visible.
     */
    var isAtBottom: Boolean = true

    /**
     * The view type is the message type returned by getItemViewType, so type 12 gets the system
     * layout and every other value, known or not, gets the message layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // message type 12 is shown as a system message
        return if (viewType != 12) {
            MessageHolder(inflater.inflate(R.layout.lark_item_chat, parent, false))
        } else {
            SystemHolder(inflater.inflate(R.layout.lark_item_chat_system, parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item.msgType
    }

    /**
     * Binding goes by the holder's class, which follows from the view type chosen in
     * onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is MessageHolder) {
            holder.bind(context, items[position], onItemClick)
        } else if (holder is SystemHolder){
            holder.bind(items[position])
        }
    }

    class MessageHolder(itemView: View) : BaseViewHolder(itemView), ImageOptionsProvider {

        /**
         * Holds the model last bound to this holder, so a late profile callback can tell whether
         * the row has since been reused.
         */
        private var boundModel: LarkMessageModel? = null

        fun bind(context: Context, model: LarkMessageModel?, onItemClick: (Int) -> Unit) {
            boundModel = model
            model?.let {
                itemView.findViewById<TextView>(ViewIds.tv_lark_chat_message).text = model.content
                model.user?.let { user ->
                    if (!user.avatar.isNullOrEmpty()) {
                        Glide.with(context)
                                .load(buildAvatarUrl(user.avatar, 30, context))
                                .apply(getRequestOptions())
                                .into(itemView.findViewById<RoundFourImageView>(ViewIds.iv_lark_chat_avatar))
                    } else {
                        // With no stored avatar, the sender profile is fetched asynchronously and
                        // the avatar loads when it arrives; on error the view stays cleared.
                        Glide.with(context).clear(itemView.findViewById<RoundFourImageView>(ViewIds.iv_lark_chat_avatar))
                        user.message?.let {
                            //for imsdk
                            it.getSenderProfile(object : TIMValueCallBack<TIMUserProfile> {
                                override fun onError(code: Int, desc: String?) {

                                }

                                override fun onSuccess(profile: TIMUserProfile?) {
                                    // Compared by identity: if the recycled holder was rebound to
                                    // another message while the profile request was running, this
                                    // avatar is dropped so it does not appear on the wrong row.
                                    if (boundModel !== model) return
                                    Glide.with(context)
                                            .load(buildAvatarUrl(profile?.faceUrl, 30, context))
                                            .apply(getRequestOptions())
                                            .into(itemView.findViewById<RoundFourImageView>(ViewIds.iv_lark_chat_avatar))
                                }
                            })
                        }
                    }
                }
                // A missing user or any gender code other than MALE's sets the flag to false.
                if (model.user?.gender == Gender.MALE.code) {
                    itemView.findViewById<RoundFourImageView>(ViewIds.iv_lark_chat_avatar).gender = true
                } else {
                    itemView.findViewById<RoundFourImageView>(ViewIds.iv_lark_chat_avatar).gender = false
                }
                // With no user, the callback gets 0 as the id.
                itemView.setOnClickListener { onItemClick.invoke(model.user?.userId ?: 0) }
            }
        }
    }

    class SystemHolder(itemView: View) : BaseViewHolder(itemView) {

        fun bind(model: LarkMessageModel?) {
            // The avatar flag and background are set the same way for every system row. Only the
            // text depends on the model, and a null model leaves the recycled text as it was.
            itemView.findViewById<RoundFourImageView>(ViewIds.iv_system_avatar).gender = true
            itemView.findViewById<RoundFourImageView>(ViewIds.iv_system_avatar).setBackgroundResource(DrawableIds.lark_chat_system_message)
            model?.let {
                itemView.findViewById<TextView>(ViewIds.tv_system_message).text = model.content
            }
        }
    }
}
