/*
 * Adapts a list of moment notifications to a RecyclerView, where each row is either a message row
 * or a "load all" row. Message rows are rendered by MomentDetailViewHolder, which builds one
 * styled SpannableStringBuilder for the action (comment, like or reply), picks a preview for the
 * related moment, and shows the read state. Most visibility and layout choices branch on
 * FeatureSwitch.isDisabled(), so the two switch states drive different views in the same layout.
 * Clicks, long clicks, avatar taps and load-all taps are all passed to the presenter with the
 * bound position.
 */
package app.moments.comment

import android.support.v4.content.ContextCompat
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.ui.CenteredImageSpan
import app.core.FeatureSwitch
import app.model.types.Gender
import app.model.types.RelationType
import app.util.TimeFormatter
import app.util.getDrawableWithBounds
import app.moments.R.color as ColorResources
import app.res.DrawableIds
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import app.moments.ui.MomentsDeliveryPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.moments.MomentMessage
import me.zennerel.moments.widget.AutoEllipseTextView

/**
 * The messages list passed in is the adapter's own backing store; setData refills it in place
 * rather than replacing it. getRequestOptions from ImageOptionsProvider is applied to every Glide
 * request here.
 */
class MomentDeliveryAdapter(val context: Context, private val messages: ArrayList<MomentMessage>, val presenter: MomentsDeliveryPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * The drawables and spans are resolved once per adapter, and every row reuses the same
     * instances.
     */
    private val friendDrawable: Drawable?
    private val likeDrawable: Drawable?
    private val audioDrawable: Drawable?
    private val inflater: LayoutInflater
    /**
     * Background colour for rows whose message is read, used only when FeatureSwitch is enabled.
     */
    private val defaultColor: Int
    /**
     * Colours the reply label in reply rows (action type 3).
     */
    private val replySpan: ForegroundColorSpan
    private val atSpan: ForegroundColorSpan

    init {
        inflater = LayoutInflater.from(context)
        friendDrawable = getDrawableWithBounds(DrawableIds.moments_delivery_friend, context)
        likeDrawable = getDrawableWithBounds(DrawableIds.moments_delivery_like_selected, context)
        audioDrawable = getDrawableWithBounds(DrawableIds.moments_delivery_audio, context)
        defaultColor = ContextCompat.getColor(context, ColorResources.zennerel_color_c10)
        replySpan = ForegroundColorSpan(ContextCompat.getColor(context, ColorResources.moments_delivery_reply_span))
        atSpan = ForegroundColorSpan(ContextCompat.getColor(context, ColorResources.moments_delivery_at_span))
    }

    /**
     * A null argument leaves the current list untouched but still triggers a full redraw through
     * notifyDataSetChanged.
     */
    fun setData(data: ArrayList<MomentMessage>?) {
        if (data != null) {
            this.messages.clear()
            this.messages.addAll(data)
        }
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.messages.size
    }

    // view type 1 is the "load all" row, 0 a message row
    override fun getItemViewType(position: Int): Int {
        // The position must be in range for messages, because this indexes the backing list
        // directly.
        return if (this.messages[position].isLoadAll) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        // Any view type other than 1 falls through to the message-row layout.
        if (viewType == 1) {
            view = this.inflater.inflate(LayoutResources.moments_item_delivery_load_more, parent, false)
            return LoadMoreViewHolder(view)
        } else {
            view = this.inflater.inflate(LayoutResources.moments_item_delivery_detail, parent, false)
            return MomentDetailViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on the holder's class rather than on the view type. Load-all holders only
        // need the position for their click handler.
        if (holder is MomentDeliveryAdapter.MomentDetailViewHolder) {
            holder.bind(this.messages[position], position)
        } else if (holder is MomentDeliveryAdapter.LoadMoreViewHolder) {
            holder.bind(position)
        }
    }

    inner class MomentDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Rows are recycled, so each branch sets the visibility of the views it controls rather
         * than relying on layout defaults. When user or moment is null, those views keep whatever
         * the previous binding left in them.
         */
        fun bind(emotionMessage: MomentMessage, position: Int) {
            val user = emotionMessage.user
            if (user != null) {
                val imageRequest = Glide.with(context).load(user.avatar).apply(this@MomentDeliveryAdapter.getRequestOptions())
                imageRequest.into(itemView.findViewById<View>(IdResources.iv_avatar) as CircleImageView)
                itemView.findViewById<TextView>(IdResources.tv_name).text = user.name
                // Any gender code other than MALE's shows the female icon.
                if (user.gender == Gender.MALE.code) {
                    itemView.findViewById<ImageView>(IdResources.iv_gender).setImageResource(DrawableIds.gender_male)
                } else {
                    itemView.findViewById<ImageView>(IdResources.iv_gender).setImageResource(DrawableIds.gender_female)
                }

                // Only friends get the friend badge to the right of the name. Other users have all
                // compound drawables cleared, so a recycled row does not keep a badge.
                if (user.relationship == RelationType.TYPE_FRIEND.code) {
                    itemView.findViewById<TextView>(IdResources.tv_name).setCompoundDrawables(null, null, this@MomentDeliveryAdapter.friendDrawable, null)
                } else {
                    itemView.findViewById<TextView>(IdResources.tv_name).setCompoundDrawables(null, null, null, null)
                }
            }

            val builder = SpannableStringBuilder()
            val commentView = itemView.findViewById<TextView>(IdResources.tv_comment_content)
            // The comment text size in pixels becomes the square size of the inline audio icon, so
            // the icon is as tall as the text around it.
            val viewHeight = commentView.getTextSize().toInt()
            // Hides the separate audio indicator up front. Only the audio-comment branch below
            // shows it again.
            if (FeatureSwitch.isDisabled()) {
                itemView.findViewById<ImageView>(IdResources.iv_audio).visibility = View.GONE
            }
            // Action types handled here are 1 (comment), 2 and 4 (like) and 3 (reply). Any other
            // value leaves the builder empty.
            when (emotionMessage.actionType) {
                1 -> {
                    val comment = emotionMessage.comment
                    if (comment != null) {
                        // The order of precedence is text content first, then audio, then the
                        // message's source as a fallback.
                        if (!TextUtils.isEmpty(comment.content)) {
                            builder.append(comment.content)
                        } else if (comment.audio != null) {
                            // With the switch disabled, an audio comment is marked by the
                            // standalone icon view, and the text stays empty.
                            if (FeatureSwitch.isDisabled()) {
                                itemView.findViewById<ImageView>(IdResources.iv_audio).visibility = View.VISIBLE
                            } else {
                                builder.append("audio ")
                                audioDrawable?.setBounds(0, 0, viewHeight, viewHeight)
                                val imageSpan = CenteredImageSpan(this@MomentDeliveryAdapter.audioDrawable)
                                // The image span replaces the five letters of "audio", and the
                                // trailing space stays as a gap before any transcript text.
                                builder.setSpan(imageSpan, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                if (!TextUtils.isEmpty(comment.audio.content)) {
                                    builder.append(comment.audio.content)
                                }
                            }
                        } else {
                            builder.append(emotionMessage.source)
                        }
                    }
                }
                2, 4 -> {
                    builder.append("like")
                    val imageSpan = CenteredImageSpan(this@MomentDeliveryAdapter.likeDrawable)
                    // The like icon span covers all four characters of "like", so only the icon is
                    // drawn.
                    builder.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                3 -> {
                    val comment = emotionMessage.comment
                    if (comment != null) {
                        val replyLabel = SpannableString("回复 ")
                        // The length - 1 end leaves the label's trailing space uncoloured.
                        replyLabel.setSpan(replySpan, 0, replyLabel.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        builder.append(replyLabel)
                        // A missing host or an empty host name produces just the separator, with
                        // no mention.
                        if (emotionMessage.host != null) {
                            if (TextUtils.isEmpty(emotionMessage.host?.name)) {
                                builder.append("：")
                            } else {
                                val span = SpannableString("@" + emotionMessage.host?.name + " ：")
                                // The span stops before the last character, so the separator is
                                // not coloured. For a host named "Ann" the text "@Ann ：" has
                                // length 6, so characters 0 to 5 ("@Ann ") are coloured.
                                span.setSpan(atSpan, 0, span.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                builder.append(span)
                            }
                        } else {
                            builder.append("：")
                        }
                        if (!TextUtils.isEmpty(comment.content)) {
                            builder.append(comment.content)
                        } else if (comment.audio != null) {
                            // The reply prefix is already in the builder, so the icon span has to
                            // start at the current length. After a label of length 3 and a
                            // separator of 1, initialLength is 4 and the span covers 4 to 9.
                            val initialLength = builder.length
                            builder.append("audio ")
                            audioDrawable?.setBounds(0, 0, viewHeight, viewHeight)
                            val imageSpan = CenteredImageSpan(this@MomentDeliveryAdapter.audioDrawable)
                            builder.setSpan(imageSpan, initialLength, initialLength + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // Unlike action type 1, the inline icon is always drawn for reply
                            // audio. The transcript is appended only when the switch is enabled.
                            if (!FeatureSwitch.isDisabled() && !TextUtils.isEmpty(comment.audio.content)) {
                                builder.append(comment.audio.content)
                            }
                        } else {
                            builder.append(emotionMessage.source)
                        }
                    }
                }
            }

            // With the switch disabled, empty text is made INVISIBLE instead of GONE, so the row
            // keeps its height. With the switch enabled, the text is always set, even when empty.
            if (FeatureSwitch.isDisabled()) {
                if (!builder.isBlank()) {
                    itemView.findViewById<TextView>(IdResources.tv_comment_content).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(IdResources.tv_comment_content).setText(builder)
                } else {
                    itemView.findViewById<TextView>(IdResources.tv_comment_content).visibility = View.INVISIBLE
                }
            } else {
                itemView.findViewById<TextView>(IdResources.tv_comment_content).setText(builder)
            }

            val moment = emotionMessage.moment
            // The moment preview prefers the first image, but only if its URL is non-empty. It
            // falls back to text, then audio, then hides everything.
            if (moment != null) {
                if (moment.images != null && moment.images.isNotEmpty() && !TextUtils.isEmpty(moment.images[0])) {
                    itemView.findViewById<ImageView>(IdResources.iv_emotion_photo).visibility = View.VISIBLE
                    if (FeatureSwitch.isDisabled()) {
                        itemView.findViewById<TextView>(IdResources.tv_emotion_content).visibility = View.GONE
                        itemView.findViewById<ImageView>(IdResources.iv_emotion_audio).visibility = View.GONE
                    } else {
                        itemView.findViewById<AutoEllipseTextView>(IdResources.tv_emotion_voice_content).visibility = View.GONE
                    }
                    // The first argument of RoundedCornersTransformation is 4 times the display density, truncated to
                    // an Int. A density of 2.75 gives 11.
                    val imageRequest = Glide.with(this@MomentDeliveryAdapter.context)
                            .load(moment.images[0])
                            .transform(CenterCrop(), RoundedCornersTransformation((4 * context.resources.displayMetrics.density).toInt(), 0))
                            .apply(this@MomentDeliveryAdapter.getRequestOptions())
                    imageRequest.into(itemView.findViewById<View>(IdResources.iv_emotion_photo) as ImageView)
                } else if (!TextUtils.isEmpty(moment.content)) {
                    itemView.findViewById<ImageView>(IdResources.iv_emotion_photo).visibility = View.GONE
                    if (FeatureSwitch.isDisabled()) {
                        itemView.findViewById<TextView>(IdResources.tv_emotion_content).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(IdResources.iv_emotion_audio).visibility = View.GONE
                        itemView.findViewById<TextView>(IdResources.tv_emotion_content).text = moment.content
                    } else {
                        itemView.findViewById<AutoEllipseTextView>(IdResources.tv_emotion_voice_content).visibility = View.VISIBLE
                        itemView.findViewById<AutoEllipseTextView>(IdResources.tv_emotion_voice_content).text = moment.content
                    }
                } else if (moment.audio != null) {
                    itemView.findViewById<ImageView>(IdResources.iv_emotion_photo).visibility = View.GONE
                    if (FeatureSwitch.isDisabled()) {
                        itemView.findViewById<TextView>(IdResources.tv_emotion_content).visibility = View.GONE
                        itemView.findViewById<ImageView>(IdResources.iv_emotion_audio).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<AutoEllipseTextView>(IdResources.tv_emotion_voice_content).visibility = View.VISIBLE
                        val audioHeight = itemView.findViewById<AutoEllipseTextView>(IdResources.tv_emotion_voice_content).textSize.toInt()
                        // This local builder shadows the comment builder. Its icon is sized to the
                        // text of the preview view, not the comment view.
                        val builder = SpannableStringBuilder()
                        builder.append("audio ")
                        // audioDrawable is shared by all rows, so its bounds are set again before
                        // every use.
                        audioDrawable?.setBounds(0, 0, audioHeight, audioHeight)
                        val imageSpan = CenteredImageSpan(this@MomentDeliveryAdapter.audioDrawable)
                        builder.setSpan(imageSpan, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        if (!TextUtils.isEmpty(moment.audio.content)) {
                            builder.append(moment.audio.content)
                        }
                        itemView.findViewById<AutoEllipseTextView>(IdResources.tv_emotion_voice_content).text = builder
                    }
                } else {
                    itemView.findViewById<ImageView>(IdResources.iv_emotion_photo).visibility = View.GONE
                    if (FeatureSwitch.isDisabled()) {
                        itemView.findViewById<TextView>(IdResources.tv_emotion_content).visibility = View.GONE
                        itemView.findViewById<ImageView>(IdResources.iv_emotion_audio).visibility = View.GONE
                    } else {
                        itemView.findViewById<AutoEllipseTextView>(IdResources.tv_emotion_voice_content).visibility = View.GONE
                    }
                }
            }

            itemView.findViewById<TextView>(IdResources.tv_time).text = TimeFormatter.format(emotionMessage.timestamp)
            // The read state is shown as an unread dot when the switch is disabled, or as a
            // background colour when it is enabled. In the enabled case, read rows get
            // defaultColor and unread rows are transparent.
            if (FeatureSwitch.isDisabled()) {
                if (emotionMessage.timMessage.isRead) {
                    itemView.findViewById<View>(IdResources.unread_hint).visibility = View.GONE
                } else {
                    itemView.findViewById<View>(IdResources.unread_hint).visibility = View.VISIBLE
                }
            } else {
                if (emotionMessage.timMessage.isRead) {
                    itemView.setBackgroundColor(defaultColor)
                } else {
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                }
            }

            // Listeners are replaced on each bind and capture the position at bind time, so they
            // use that index until the row is bound again.
            itemView.setOnClickListener {
                presenter.onMessageClick(emotionMessage, position)
            }
            itemView.findViewById<View>(IdResources.iv_avatar).setOnClickListener {
                val user1 = emotionMessage.user
                // Avatar taps report an impression only for non-anonymous users. Taps without a
                // user, or on an anonymous user, do nothing.
                if (user1 != null && !user1.isAnonymous) {
                    presenter.reportMessageBoxImpression(user1.userId, position)
                }
            }

            // Returning true consumes the long press, so the ordinary click does not also fire.
            itemView.setOnLongClickListener {
                presenter.showItem(emotionMessage, position)
                true
            }
        }
    }

    inner class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(position: Int) {
            // Tapping the load-all row asks the presenter to remove the message at this row's
            // position.
            itemView.setOnClickListener { presenter.removeMessage(position) }
        }
    }
}
