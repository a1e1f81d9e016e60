/*
 * Shows greetings from other users as rows that expand when selected. An expanded row shows a
 * voice bar and either like/dismiss buttons or, for replied greetings, a send-message button.
 * Selection and unread state are stored as flags on each GreetsModel, so code changes a flag and
 * then notifies the adapter to redraw the row. Taps are passed to GreetListPresenter. Voice-bar
 * taps become a throttled Rx stream whose subscription is handed to the presenter.
 */
package app.im.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseRecyclerAdapter
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import app.im.R.color as ChatColorIds
import app.res.drawable.DrawableIds
import app.im.R.layout as LayoutRes
import app.res.drawable.ViewIds
import im.presenter.GreetListPresenter
import app.model.types.Gender
import app.ui.BaseViewHolder
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import me.zennerel.core.model.im.GreetsModel

/**
 * Uses a single row layout and one view type, so each holder is a GreetViewHolder.
 */
class GreetAdapter(context: Context, val presenter: GreetListPresenter) : BaseRecyclerAdapter<GreetsModel, BaseViewHolder>(context), ImageOptionsProvider {

    /**
     * Selects the item at position and clears isSelected on every other item; only the chosen item
     * is also marked read. With three items and position 1, the flags become false, true, false. A
     * position outside the list, such as -1, deselects all items. A full refresh is needed because
     * the previously selected row, wherever it is, must collapse.
     */
    fun selectPosition(position: Int) {
        val size = items.size
        for (i in 0 until size) {
            items[i].isSelected = i == position
            if (i == position) {
                items[i].unRead = false
            }
        }
        notifyDataSetChanged()
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; viewType is ignored
     * since getItemType returns 0.
     */
    override fun createItem(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = inflater.inflate(LayoutRes.im_item_greet_message, parent, false)
        return GreetViewHolder(view)
    }

    /**
     * Holders of any other type are left unbound.
     */
    override fun bindItem(holder: BaseViewHolder, position: Int) {
        if (holder is GreetViewHolder) {
            holder.bind(position)
        }
    }

    /**
     * Matches otherUid against the userId converted to a string and removes only the first match.
     * The break is required because the loop bound is the old size and would run past the
     * shortened list. If nothing matches, no notification is sent.
     */
    fun removeGreet(otherUid: String) {
        val size = items.size
        for (i in 0 until size) {
            val model = items.get(i)
            if (model.user.userId.toString() == otherUid) {
                items.remove(model)
                notifyDataSetChanged()
                break
            }
        }
    }

    inner class GreetViewHolder(itemView: View) : BaseViewHolder(itemView) {
        fun bind(position: Int) {
            // The position captured here is the one the click listeners below pass to the
            // presenter.
            val greetModel = getItem(position)
            Glide.with(context)
                    .load(buildAvatarUrl(greetModel.user.avatar, 58, context))
                    .apply(getRequestOptions())
                    .into(itemView.findViewById<CircleImageView>(ViewIds.iv_greeting_avatar))
            // Expanded look. Each view changed here is set again in the collapsed branch, because
            // recycled holders keep their old state.
            if (greetModel.isSelected) {
                itemView.findViewById<View>(ViewIds.view_line).visibility = View.GONE
                itemView.findViewById<TextView>(ViewIds.tv_nick_name).setTextColor(ContextCompat.getColor(context, ChatColorIds.zennerel_color_c1))
                itemView.findViewById<LinearLayout>(ViewIds.ll_greeting).setBackgroundResource(ChatColorIds.zennerel_color_c12)
                itemView.findViewById<TextView>(ViewIds.tv_greeting_content).visibility = View.GONE
                itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_voice).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.tv_time).setTextColor(ContextCompat.getColor(context, ChatColorIds.zennerel_color_c2))
                itemView.findViewById<TextView>(ViewIds.tv_greeting_source).setTextColor(ContextCompat.getColor(context, ChatColorIds.zennerel_color_c2))
                // A replied greeting offers the send-message button instead of like/dismiss.
                if (greetModel.isReply) {
                    itemView.findViewById<FrameLayout>(ViewIds.fl_greeting_send_msg).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_like_or_diss).visibility = View.GONE
                } else {
                    itemView.findViewById<FrameLayout>(ViewIds.fl_greeting_send_msg).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_like_or_diss).visibility = View.VISIBLE
                }
                // Persisting the read state means the row keeps its read colours after it is
                // deselected.
                greetModel.unRead = false
            } else {
                itemView.findViewById<View>(ViewIds.view_line).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(ViewIds.ll_greeting).setBackgroundResource(ChatColorIds.zennerel_color_c6)
                itemView.findViewById<TextView>(ViewIds.tv_time).setTextColor(context.resources.getColor(ChatColorIds.zennerel_color_c4))
                itemView.findViewById<TextView>(ViewIds.tv_greeting_source).setTextColor(context.resources.getColor(ChatColorIds.zennerel_color_c4))
                itemView.findViewById<TextView>(ViewIds.tv_greeting_content).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_voice).visibility = View.GONE
                itemView.findViewById<FrameLayout>(ViewIds.fl_greeting_send_msg).visibility = View.GONE
                itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_like_or_diss).visibility = View.GONE
            }

            // Unread or selected rows get the c1/c2 text colours; read, collapsed rows fall back
            // to c4.
            if (greetModel.unRead || greetModel.isSelected) {
                itemView.findViewById<TextView>(ViewIds.tv_nick_name).setTextColor(ContextCompat.getColor(context, ChatColorIds.zennerel_color_c1))
                itemView.findViewById<TextView>(ViewIds.tv_greeting_content).setTextColor(ContextCompat.getColor(context, ChatColorIds.zennerel_color_c2))
            } else {
                itemView.findViewById<TextView>(ViewIds.tv_nick_name).setTextColor(ContextCompat.getColor(context, ChatColorIds.zennerel_color_c4))
                itemView.findViewById<TextView>(ViewIds.tv_greeting_content).setTextColor(ContextCompat.getColor(context, ChatColorIds.zennerel_color_c4))
            }
            // Any gender value other than the MALE code gets the female icon; the voice-bar
            // background below follows the same rule.
            if (greetModel.user.gender == Gender.MALE.code) {
                itemView.findViewById<ImageView>(ViewIds.iv_greeting_avatar_gender).setImageResource(DrawableIds.gender_male)
            } else {
                itemView.findViewById<ImageView>(ViewIds.iv_greeting_avatar_gender).setImageResource(DrawableIds.gender_female)
            }
            itemView.findViewById<TextView>(ViewIds.tv_nick_name).text = greetModel.user.name
            // createdTime is multiplied by 1000 before it is passed to TimeFormatter.format.
            itemView.findViewById<TextView>(ViewIds.tv_time).text = TimeFormatter.format(greetModel.createdTime * 1000)
            itemView.findViewById<TextView>(ViewIds.tv_greeting_source).text = "来源：" + greetModel.source
            if (greetModel.user.gender == Gender.MALE.code) {
                itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_voice).setBackgroundResource(DrawableIds.shape_audio_bar_male)
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_voice).setBackgroundResource(DrawableIds.shape_audio_bar_female)
            }
            itemView.findViewById<TextView>(ViewIds.tv_greeting_voice_text).text = greetModel.audio.content
            // A double-quote mark follows the length, so a length of 5 shows as 5".
            itemView.findViewById<TextView>(ViewIds.tv_greeting_voice_duration).text = greetModel.audio.length.toString() + "\""
            // This overrides the content visibility set in both branches above. The preview line
            // appears only for a collapsed row whose audio content is non-empty, prefixed with a
            // voice marker.
            if (!TextUtils.isEmpty(greetModel.audio.content)
                    && !greetModel.isSelected) {
                itemView.findViewById<TextView>(ViewIds.tv_greeting_content).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.tv_greeting_content).text = "[语音] " + greetModel.audio.content
            } else {
                itemView.findViewById<TextView>(ViewIds.tv_greeting_content).visibility = View.GONE
            }

            // An unread row reports updateGreetType with 1 to the presenter; the local unRead flag
            // is cleared through selectPosition or the next bind. Tapping the expanded row
            // collapses it and redraws only that row.
            itemView.findViewById<LinearLayout>(ViewIds.ll_greeting).setOnClickListener {
                if (greetModel.unRead) {
                    presenter.updateGreetType(greetModel.greetId, 1)
                }
                if (greetModel.isSelected) {
                    greetModel.isSelected = false
                    notifyItemChanged(position)
                } else {
                    selectPosition(position)
                }
            }

            itemView.findViewById<FrameLayout>(ViewIds.fl_greeting_like).setOnClickListener {
                presenter.likeGreet(greetModel, position)
            }

            itemView.findViewById<FrameLayout>(ViewIds.fl_greeting_diss).setOnClickListener {
                presenter.showDissDialog(greetModel.user.userId.toString(), greetModel.source)
            }

            itemView.findViewById<FrameLayout>(ViewIds.fl_greeting_send_msg).setOnClickListener {
                presenter.startChat(greetModel, position)
            }

            itemView.findViewById<CircleImageView>(ViewIds.iv_greeting_avatar).setOnClickListener {
                presenter.trackHelloBox(greetModel.user.userId)
            }

            // Taps on the voice bar are throttled to one per second
            presenter.addDisposable(RxView.clicks(itemView.findViewById<LinearLayout>(ViewIds.ll_greeting_voice))
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Receives this row's download icon, play icon, duration text view and the
                        // audio model. Because every bind adds a new subscription through
                        // addDisposable, the presenter owns when these subscriptions are released.
                        presenter.playAudioInfo(itemView.findViewById<ImageView>(ViewIds.iv_greeting_dl), itemView.findViewById<ImageView>(ViewIds.iv_greeting_play), itemView.findViewById<TextView>(ViewIds.tv_greeting_voice_duration), greetModel.audio)
                    }))
        }
    }

    /**
     * A single view type lets createItem ignore viewType.
     */
    override fun getItemType(position: Int): Int = 0
}
