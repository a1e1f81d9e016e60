/*
 * Renders a one-to-one chat as a RecyclerView list, turning each ChatMessage in messages into a
 * row whose layout depends on its messageType and on whether the current user sent it.
 * getItemViewType maps messageType and isSelf() to an integer view type, onCreateViewHolder
 * inflates the matching layout into an inner holder class, and onBindViewHolder hands the message
 * to that holder's bind. Most binds read element 0 of the wrapped TIMMessage (sticker rows scan
 * all elements), fill their views, load avatars and pictures with Glide, and route taps and long
 * presses to the ChatPresenter. Size limits for images and voice bubbles are computed once in init
 * from the screen width and density and read by the holders through the outer instance.
 */
package app.im.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.util.UiUtils
import android.view.WindowManager
import app.base.buildAvatarUrl
import app.res.drawable.DrawableIds
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import im.presenter.ChatPresenter
import app.res.drawable.StickerManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageType
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMSoundElem
import com.tencent.imsdk.TIMTextElem
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.util.ArrayList
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.ChatMessage
import me.zennerel.im.model.GifSticker
import me.zennerel.im.widget.TextViewCompat
import org.json.JSONException
import org.json.JSONObject
import pl.droidsonroids.gif.GifImageView

/**
 * The messages list is read by index on each bind and view-type lookup, so code that changes it
 * must notify the adapter before the next layout pass. userId builds the current user's avatar
 * URL, and each click or long-press listener set in this class calls a presenter method.
 */
class ChatMessageAdapter(private val context: Context,
                         val messages: ArrayList<ChatMessage>,
                         private val userId: String?,
                         private val presenter: ChatPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Created once from the constructor context and reused by onCreateViewHolder for all row
     * layouts.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The same drawable serves as placeholder, error and fallback image, so a missing, failed or
     * pending load all look alike; bindWebLink applies this field directly while the other loads
     * go through getRequestOptions().
     */
    private val requestOptions: RequestOptions = RequestOptions().placeholder(DrawableIds.im_message_font_a)
            .error(DrawableIds.im_message_font_a).fallback(DrawableIds.im_message_font_a)
    // 位图的最大宽度
    private val maxWidth: Int
    // 位图的最大高度
    private val maxHeight: Int
    // 气泡的最大宽度
    private val maxBubbleWidth: Int
    // 气泡的最小宽度
    private val minBubbleWidth: Int
    /**
     * Four dp converted to pixels; loadImage uses it as the corner radius of the rounded-corner
     * transformation, with a margin of 0.
     */
    private val padding: Int
    /**
     * Passed as the second argument to TextViewCompat.setTextCompat by the two text holders and
     * not read anywhere else here; its value comes from UiUtils.
     */
    private val statusBarHeight: Int
    /**
     * Loaded once and shared by all call-history rows; the value is nullable, and a null passed to
     * setCompoundDrawablesWithIntrinsicBounds simply draws no icon on that side.
     */
    private val selfCallIcon: Drawable?
    private val otherCallIcon: Drawable?

    init {
        // Screen size in pixels drives the size limits below. Example at 1080 px wide and density
        // 3: maxWidth = (1080 − 225) / 2 = 427 and maxHeight = 427; maxBubbleWidth = 1080 − 360 =
        // 720; minBubbleWidth = 192; padding = 12.
        val point = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(point)
        // 预留75dp后取一半，宽高比例默认是1:1
        maxWidth = (point.x - (75 * context.resources.displayMetrics.density).toInt()) / 2
        maxHeight = maxWidth
        maxBubbleWidth = point.x - (120 * context.resources.displayMetrics.density).toInt()
        minBubbleWidth = (64 * context.resources.displayMetrics.density).toInt()
        padding = (4 * context.resources.displayMetrics.density).toInt()
        statusBarHeight = UiUtils.getIconSizeForScreen(context)
        selfCallIcon = ContextCompat.getDrawable(context, DrawableIds.im_message_call_history_me)
        otherCallIcon = ContextCompat.getDrawable(context, DrawableIds.im_message_call_history_other)
    }

    /**
     * Hands the message to the bind of whichever holder class this is; the holder classes share no
     * common supertype that declares bind, hence the chain of is-checks. Each branch returns, so
     * their order does not matter, and a holder matching none of them is left unbound. A new
     * holder class has to be added here as well as in getItemViewType and onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        if (holder is SelfTextHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherTextHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfImageHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherImageHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfAudioHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherAudioHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfGifHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherGifHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfSmallImageHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherSmallImageHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfRedEnvelopeHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherRedEnvelopeHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfWebLinkHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherWebLinkHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfCallHistoryHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherCallHistoryHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is TipsHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherGreetingHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is SelfUnknownHolder) {
            holder.bind(message, position)
            return
        }
        if (holder is OtherUnknownHolder) {
            holder.bind(message, position)
        }
    }

    /**
     * Reads the live list size, so added or removed messages show up once the adapter is notified.
     */
    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Row for a text message sent by the current user: text, own avatar, optional time header and
     * the resend icon.
     */
    inner class SelfTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val resendView = itemView.findViewById<ImageView>(ViewIds.iv_resend)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentView = itemView.findViewById<TextViewCompat>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            // Only element 0 is read; if it is not a TIMTextElem, bind returns before touching any
            // view, so a recycled row keeps whatever the previous message left in it.
            val textElem = message.timMessage.getElement(0) as? TIMTextElem ?: return
            contentView.setTextCompat(textElem.text, statusBarHeight)
            // userId together with the value 40 goes through buildAvatarUrl, and Glide loads the
            // result into the circular avatar with the shared request options.
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            // The resend icon becomes visible only for a failed send (with one customInt exception
            // in bindSendStatus), and tapping it asks the presenter to resend this message.
            bindSendStatus(message, resendView)
            // Returning true consumes the long press so no click is delivered as well; the lambda
            // captures the position from this bind, which is the index the presenter receives.
            contentView.setOnLongClickListener {
                presenter.showTextMenu(textElem.text, message, position)
                true
            }
        }
    }

    /**
     * Counterpart of SelfTextHolder for received text: the avatar comes from
     * presenter.getContactAvatar() and there is no send-status view.
     */
    inner class OtherTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentView = itemView.findViewById<TextViewCompat>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            val textElem = message.timMessage.getElement(0) as? TIMTextElem ?: return
            contentView.setTextCompat(textElem.text, statusBarHeight)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            // Only the other side's avatar opens the contact's profile; the sender's own avatar has no
            // click listener.
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            contentView.setOnLongClickListener {
                presenter.showTextMenu(textElem.text, message, position)
                true
            }
        }
    }

    /**
     * Row for a picture the current user sent; while the message is sending a progress bar is
     * shown beside it.
     */
    inner class SelfImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        val resendView = itemView.findViewById<ImageView>(ViewIds.iv_resend)
        val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        val progressBar = itemView.findViewById<ProgressBar>(ViewIds.progressBar)
        val imageView = itemView.findViewById<ImageView>(ViewIds.iv_image)

        fun bind(message: ChatMessage, position: Int) {
            val imageElem = message.timMessage.getElement(0) as? TIMImageElem ?: return
            // Ends up as the address handed to the pager and menu: the local file path when that
            // file exists, otherwise the Original image URL, or null when neither is available.
            var url: String? = null
            // 优先显示本地路径的图片
            if (!TextUtils.isEmpty(imageElem.path) && File(imageElem.path).exists()) {
                url = imageElem.path
                // inJustDecodeBounds makes decodeFile fill only the dimensions in options without
                // allocating pixels; if the file cannot be decoded, outWidth and outHeight are -1
                // and reach loadImage unchanged.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imageElem.path, options)
                loadImage(url, imageView, options.outWidth, options.outHeight)
            } else {
                // The Thumb entry is loaded for display at its reported size and the Original URL
                // is kept for viewing; other image types are ignored. If the list has no Thumb
                // entry, nothing new is loaded into imageView.
                for (image in imageElem.imageList) {
                    if (image.type == TIMImageType.Thumb) {
                        loadImage(image.url, imageView, image.width.toInt(), image.height.toInt())
                    } else if (image.type == TIMImageType.Original) {
                        url = image.url
                    }
                }
            }
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            // Uses the progress variant: Sending shows the spinner and SendFail shows the resend
            // icon.
            bindSendStatusWithProgress(message, resendView, progressBar)
            // Both listeners capture url as it stands after the branches above, so the pager and
            // the menu may receive null.
            imageView.setOnClickListener {
                presenter.showImagePager(url, position)
            }
            imageView.setOnLongClickListener {
                presenter.showImageMenu(url, message, position)
                true
            }
        }
    }

    /**
     * Received pictures are always displayed from the server thumbnail; unlike SelfImageHolder
     * there is no local-file check and no send status.
     */
    inner class OtherImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val imageView = itemView.findViewById<ImageView>(ViewIds.iv_image)

        fun bind(message: ChatMessage, position: Int) {
            val imageElem = message.timMessage.getElement(0) as? TIMImageElem ?: return
            var url: String? = null
            for (image in imageElem.imageList) {
                if (image.type == TIMImageType.Thumb) {
                    loadImage(image.url, imageView, image.width.toInt(), image.height.toInt())
                } else if (image.type == TIMImageType.Original) {
                    url = image.url
                }
            }
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            imageView.setOnClickListener {
                presenter.showImagePager(url, position)
            }
            imageView.setOnLongClickListener {
                presenter.showImageMenu(url, message, position)
                true
            }
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
        }
    }

    /**
     * Voice row for the current user; bubble width, play icon state, duration text and tap-to-play
     * are all set by bindAudio with isSelf true.
     */
    inner class SelfAudioHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val resendView = itemView.findViewById<ImageView>(ViewIds.iv_resend)
        private val progressBar = itemView.findViewById<ProgressBar>(ViewIds.progressBar)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentLayout = itemView.findViewById<View>(ViewIds.ll_content)
        private val playIcon = itemView.findViewById<ImageView>(ViewIds.iv_play)
        private val durationView = itemView.findViewById<TextView>(ViewIds.tv_duration)

        fun bind(message: ChatMessage, position: Int) {
            bindAudio(message, position, contentLayout, durationView, playIcon, true)
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            bindSendStatusWithProgress(message, resendView, progressBar)
            // Long press opens the sound-specific delete menu rather than showDeleteMenu.
            contentLayout.setOnLongClickListener {
                presenter.showDeleteMenuForSound(message, position)
                true
            }
        }
    }

    /**
     * Received voice row; same as SelfAudioHolder but with isSelf false, the contact's avatar, a
     * profile link on the avatar and no send status.
     */
    inner class OtherAudioHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentLayout = itemView.findViewById<View>(ViewIds.ll_content)
        private val playIcon = itemView.findViewById<ImageView>(ViewIds.iv_play)
        private val durationView = itemView.findViewById<TextView>(ViewIds.tv_duration)

        fun bind(message: ChatMessage, position: Int) {
            bindAudio(message, position, contentLayout, durationView, playIcon, false)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            contentLayout.setOnLongClickListener {
                presenter.showDeleteMenuForSound(message, position)
                true
            }
        }
    }

    /**
     * Notice row (view type 15, used for messageType 7 whoever sent it) whose text comes from the
     * "content" field of a JSON payload in element 0; it has no avatar.
     */
    inner class TipsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            val customElem = message.timMessage.getElement(0) as? TIMCustomElem ?: return
            // The custom element's bytes are decoded as UTF-8 JSON; optString returns an empty
            // string when "content" is missing.
            val json = String(customElem.data, Charsets.UTF_8)
            try {
                val jsonObj = JSONObject(json)
                contentView.text = jsonObj.optString("content")
            } catch (e: JSONException) {
                return
            }
            bindTime(message, timeView)
        }
    }

    /**
     * Reuses the sender's text layout (view type 13) but fills it from a call-history JSON payload
     * through bindCallHistory; it has no resend view.
     */
    inner class SelfCallHistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindCallHistory(timMessage, contentView, true)
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            contentView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Received call-history row on the other side's text layout; isSelf false puts the call icon
     * to the left of the text.
     */
    inner class OtherCallHistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindCallHistory(timMessage, contentView, false)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            contentView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Row for messageType 903, created for each such message whichever side sent it. Its JSON
     * payload in element 0 carries optional text in "content" plus an audio clip described by
     * "audioDuration" and "audioUrl".
     */
    inner class OtherGreetingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentLayout = itemView.findViewById<LinearLayout>(ViewIds.ll_content)
        private val playIcon = itemView.findViewById<ImageView>(ViewIds.iv_play)
        private val durationView = itemView.findViewById<TextView>(ViewIds.tv_duration)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            val customElem = message.timMessage.getElement(0) as? TIMCustomElem ?: return
            val json = String(customElem.data, Charsets.UTF_8)
            try {
                val jsonObj = JSONObject(json)

                val content = jsonObj.optString("content")
                // Empty or missing content hides the text view so no blank line is shown.
                if (content.isEmpty()) {
                    contentView.visibility = View.GONE
                } else {
                    contentView.visibility = View.VISIBLE
                    contentView.text = content
                }

                // While playStatus is 1 only the animation is started; width, duration text and
                // the tap listener stay as the last bind in the idle state left them.
                if (message.playStatus == 1) {
                    playIcon.setImageResource(DrawableIds.im_audio_play_animation_other)
                    val other = playIcon.drawable as AnimationDrawable
                    other.start()
                } else {
                    // 语音信息
                    val audioDuration = jsonObj.optInt("audioDuration")
                    val audioUrl = jsonObj.optString("audioUrl")
                    val param = contentLayout.layoutParams as ViewGroup.LayoutParams
                    // Same width rule as bindAudio: clips of 5 or less keep the layout's width,
                    // longer ones scale linearly, e.g. 30 at the example sizes gives (720 − 192) ×
                    // 0.5 + 192 = 456 px, reaching maxBubbleWidth at 60.
                    if (audioDuration > 5) {
                        param.width = ((maxBubbleWidth - minBubbleWidth) * (audioDuration / 60f) + minBubbleWidth).toInt()
                    }
                    contentLayout.layoutParams = param

                    // optInt yields 0 for a missing duration, which is shown as 0".
                    durationView.text = audioDuration.toString() + "\""
                    playIcon.setImageResource(DrawableIds.im_audio_play_animation_other)
                    (playIcon.drawable as AnimationDrawable).stop()
                    playIcon.setImageResource(DrawableIds.im_message_audio_other_frame_3)
                    // Playback is requested by URL through presenter.playSound, whereas the voice
                    // rows pass the TIMSoundElem to playSoundElem.
                    contentLayout.setOnClickListener {
                        presenter.playSound(audioUrl, message, position)
                    }
                }
            } catch (e: JSONException) {
            }
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            contentLayout.setOnLongClickListener {
                presenter.showDeleteMenuForSound(message, position)
                true
            }
        }
    }

    /**
     * Animated sticker row; bindFace with isGif true sets the sticker's movie resource straight
     * into the GifImageView.
     */
    inner class SelfGifHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val resendView = itemView.findViewById<ImageView>(ViewIds.iv_resend)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val gifView = itemView.findViewById<GifImageView>(ViewIds.iv_face_gif)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindFace(timMessage, gifView, true)
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            bindSendStatus(message, resendView)
            gifView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    inner class OtherGifHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val gifView = itemView.findViewById<GifImageView>(ViewIds.iv_face_gif)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            // Passes isGif true like SelfGifHolder, so received stickers also use movieResId.
            bindFace(timMessage, gifView, true)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            gifView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Uses the image layout (view type 7, from messageType 902) but shows a static sticker through
     * bindFace, so it shows no progress bar.
     */
    inner class SelfSmallImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val resendView = itemView.findViewById<ImageView>(ViewIds.iv_resend)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val imageView = itemView.findViewById<ImageView>(ViewIds.iv_image)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            // isGif false makes bindFace take the sticker's resId and load it through Glide.
            bindFace(timMessage, imageView, false)
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            bindSendStatus(message, resendView)
            imageView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    inner class OtherSmallImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val imageView = itemView.findViewById<ImageView>(ViewIds.iv_image)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindFace(timMessage, imageView, false)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            imageView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Red-envelope row; bindRedEnvelope makes a tap on the bubble claim it, while a long press
     * opens the delete menu.
     */
    inner class SelfRedEnvelopeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val resendView = itemView.findViewById<ImageView>(ViewIds.iv_resend)
        private val contentLayout = itemView.findViewById<View>(ViewIds.ll_content)
        private val iconView = itemView.findViewById<ImageView>(ViewIds.iv_icon)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindRedEnvelope(timMessage, contentView, iconView, contentLayout, position)
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            bindSendStatus(message, resendView)
            contentLayout.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    inner class OtherRedEnvelopeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentLayout = itemView.findViewById<View>(ViewIds.ll_content)
        private val iconView = itemView.findViewById<ImageView>(ViewIds.iv_icon)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindRedEnvelope(timMessage, contentView, iconView, contentLayout, position)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            contentLayout.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Link card row; bindWebLink fills title, message and icon and makes the card open the URL. No
     * long-press menu is attached here.
     */
    inner class SelfWebLinkHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val resendView = itemView.findViewById<ImageView>(ViewIds.iv_resend)
        private val contentLayout = itemView.findViewById<LinearLayout>(ViewIds.ll_content)
        private val iconView = itemView.findViewById<ImageView>(ViewIds.iv_icon)
        private val titleView = itemView.findViewById<TextView>(ViewIds.tv_title)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindWebLink(timMessage, titleView, contentView, iconView, contentLayout)
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            bindSendStatus(message, resendView)
        }
    }

    inner class OtherWebLinkHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeView = itemView.findViewById<TextView>(ViewIds.tv_time)
        private val avatarView = itemView.findViewById<CircleImageView>(ViewIds.iv_avatar)
        private val contentLayout = itemView.findViewById<LinearLayout>(ViewIds.ll_content)
        private val iconView = itemView.findViewById<ImageView>(ViewIds.iv_icon)
        private val titleView = itemView.findViewById<TextView>(ViewIds.tv_title)
        private val contentView = itemView.findViewById<TextView>(ViewIds.tv_content)

        fun bind(message: ChatMessage, position: Int) {
            val timMessage = message.timMessage
            bindWebLink(timMessage, titleView, contentView, iconView, contentLayout)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
        }
    }

    /**
     * Shows the single_chat_unknown_type string as content, with the current user's avatar, the
     * time header and a delete menu on long press.
     */
    inner class SelfUnknownHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var timeView: TextView
        lateinit var contentView: TextViewCompat
        lateinit var avatarView: CircleImageView

        fun bind(message: ChatMessage, position: Int) {
            contentView.text = context.getString(StringRes.single_chat_unknown_type)
            Glide.with(context).load(buildAvatarUrl(userId, 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            contentView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    inner class OtherUnknownHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var timeView: TextView
        lateinit var avatarView: CircleImageView
        lateinit var contentView: TextViewCompat

        fun bind(message: ChatMessage, position: Int) {
            contentView.text = context.getString(StringRes.single_chat_unknown_type)
            Glide.with(context).load(buildAvatarUrl(presenter.getContactAvatar(), 40, context))
                    .apply(getRequestOptions()).into(avatarView)
            bindTime(message, timeView)
            avatarView.setOnClickListener {
                presenter.openUserProfile()
            }
            contentView.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Maps messageType and sender side to the integer that onCreateViewHolder switches on; each
     * self/other pair uses two consecutive values. messageType 7 always yields 15 and 903 always
     * yields 18, whoever sent it. Any other messageType falls to super, which returns 0 and so
     * reaches the default OtherTextHolder branch.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        // 自己发送和对方发送的消息使用不同的视图类型
        return when (message.messageType) {
            1 -> {
                if (message.isSelf()) 1 else 2
            }
            2 -> {
                if (message.isSelf()) 3 else 4
            }
            4 -> {
                if (message.isSelf()) 9 else 10
            }
            5 -> {
                if (message.isSelf()) 11 else 12
            }
            6 -> {
                if (message.isSelf()) 13 else 14
            }
            7 -> {
                15
            }
            8 -> {
                if (message.isSelf()) 16 else 17
            }
            901 -> {
                if (message.isSelf()) 5 else 6
            }
            902 -> {
                if (message.isSelf()) 7 else 8
            }
            903 -> {
                18
            }
            // 999 reuses the text holders through the separate values 91 and 92; the values need
            // not be contiguous because RecyclerView only compares them for equality.
            999 -> {
                if (message.isSelf()) 91 else 92
            }
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. Several view
     * types share a layout with a different holder: 7 and 8 reuse the image layouts, 13, 14, 91
     * and 92 the text layouts. Any unlisted value, including the 0 from getItemViewType's
     * fallback, produces an OtherTextHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                SelfTextHolder(inflater.inflate(LayoutRes.im_item_chat_message_text_me, parent, false))
            }
            2 -> {
                OtherTextHolder(inflater.inflate(LayoutRes.im_item_chat_message_text_other, parent, false))
            }
            3 -> {
                SelfImageHolder(inflater.inflate(LayoutRes.im_item_chat_message_image_me, parent, false))
            }
            4 -> {
                OtherImageHolder(inflater.inflate(LayoutRes.im_item_chat_message_image_other, parent, false))
            }
            5 -> {
                SelfGifHolder(inflater.inflate(LayoutRes.im_item_chat_message_face_gif_me, parent, false))
            }
            6 -> {
                OtherGifHolder(inflater.inflate(LayoutRes.im_item_chat_message_face_gif_other, parent, false))
            }
            7 -> {
                SelfSmallImageHolder(inflater.inflate(LayoutRes.im_item_chat_message_image_me, parent, false))
            }
            8 -> {
                OtherSmallImageHolder(inflater.inflate(LayoutRes.im_item_chat_message_image_other, parent, false))
            }
            9 -> {
                SelfAudioHolder(inflater.inflate(LayoutRes.im_item_chat_message_audio_me, parent, false))
            }
            10 -> {
                OtherAudioHolder(inflater.inflate(LayoutRes.im_item_chat_message_audio_other, parent, false))
            }
            11 -> {
                SelfRedEnvelopeHolder(inflater.inflate(LayoutRes.im_item_chat_message_red_envelope_me, parent, false))
            }
            12 -> {
                OtherRedEnvelopeHolder(inflater.inflate(LayoutRes.im_item_chat_message_red_envelope_other, parent, false))
            }
            13 -> {
                SelfCallHistoryHolder(inflater.inflate(LayoutRes.im_item_chat_message_text_me, parent, false))
            }
            14 -> {
                OtherCallHistoryHolder(inflater.inflate(LayoutRes.im_item_chat_message_text_other, parent, false))
            }
            15 -> {
                TipsHolder(inflater.inflate(LayoutRes.im_item_chat_message_tips, parent, false))
            }
            16 -> {
                SelfWebLinkHolder(inflater.inflate(LayoutRes.im_item_chat_message_web_me, parent, false))
            }
            17 -> {
                OtherWebLinkHolder(inflater.inflate(LayoutRes.im_item_chat_message_web_other, parent, false))
            }
            18 -> {
                OtherGreetingHolder(inflater.inflate(LayoutRes.im_item_chat_message_greeting_other, parent, false))
            }
            91 -> {
                SelfTextHolder(inflater.inflate(LayoutRes.im_item_chat_message_text_me, parent, false))
            }
            92 -> {
                OtherTextHolder(inflater.inflate(LayoutRes.im_item_chat_message_text_other, parent, false))
            }
            else -> {
                OtherTextHolder(inflater.inflate(LayoutRes.im_item_chat_message_text_other, parent, false))
            }
        }
    }

    /**
     * Shared by both voice holders. With playStatus 1 it only swaps in and starts the
     * side-specific play animation; otherwise it sizes the bubble from the sound duration, wires
     * tap-to-play and shows a still idle icon.
     */
    private fun bindAudio(message: ChatMessage,
                          position: Int,
                          view: View,
                          durationView: TextView,
                          iconView: ImageView,
                          isSelf: Boolean) {
        if (message.playStatus == 1) {
            if (isSelf) {
                iconView.setImageResource(DrawableIds.im_audio_play_animation_me)
            } else {
                iconView.setImageResource(DrawableIds.im_audio_play_animation_other)
            }
            // Requires the play-animation resources to be AnimationDrawable; any other drawable
            // type here would throw ClassCastException at the cast.
            val other = iconView.drawable as AnimationDrawable
            other.start()
        } else {
            // In the idle state a non-sound element 0 returns early with icon, width, duration and
            // listener untouched.
            val soundElem = message.timMessage.getElement(0) as? TIMSoundElem ?: return
            val duration = soundElem.duration
            val param = view.layoutParams as ViewGroup.LayoutParams
            // Durations of 5 or less keep the layout's current width, which for a recycled view is
            // whatever the last bind set. Longer clips scale linearly: at the example sizes 10
            // gives 528 × 10/60 + 192 = 280 px and 60 gives 720; nothing caps it above 60, so 90
            // gives 984.
            if (duration > 5) {
                param.width = ((maxBubbleWidth - minBubbleWidth) * (duration / 60f) + minBubbleWidth).toInt()
            }
            view.layoutParams = param

            // The listener passes the TIMSoundElem to the presenter; it is registered only in the
            // idle branch, so a playing row keeps the listener from its earlier bind.
            view.setOnClickListener {
                presenter.playSoundElem(soundElem, message, position)
            }
            if (isSelf) {
                iconView.setImageResource(DrawableIds.im_audio_play_animation_me)
            } else {
                iconView.setImageResource(DrawableIds.im_audio_play_animation_other)
            }
            (iconView.drawable as AnimationDrawable).stop()
            // After the animation is stopped it is replaced by a static frame drawable, so the
            // idle icon is a still image.
            if (isSelf) {
                iconView.setImageResource(DrawableIds.im_message_audio_me_frame_3)
            } else {
                iconView.setImageResource(DrawableIds.im_message_audio_other_frame_3)
            }
            // The duration is shown with a trailing double quote, e.g. 12 becomes 12".
            durationView.text = duration.toString() + "\""
        }
    }

    /**
     * At most one of spinner and resend icon is visible: Sending shows only the spinner, SendFail
     * only the resend icon, SendSucc and any other status hide both.
     */
    private fun bindSendStatusWithProgress(message: ChatMessage, view: ImageView, bar: ProgressBar) {
        when (message.status()) {
            TIMMessageStatus.Sending -> {
                view.visibility = View.GONE
                bar.visibility = View.VISIBLE
            }
            TIMMessageStatus.SendSucc -> {
                view.visibility = View.GONE
                bar.visibility = View.GONE
            }
            TIMMessageStatus.SendFail -> {
                view.visibility = View.VISIBLE
                bar.visibility = View.GONE
            }
            else -> {
                view.visibility = View.GONE
                bar.visibility = View.GONE
            }
        }
        // The resend listener is set on each bind but can only fire while the icon is VISIBLE,
        // because GONE views receive no touches.
        view.setOnClickListener {
            presenter.resendMessage(message)
        }
    }

    /**
     * Variant for rows without a progress bar; Sending and SendSucc both hide the resend icon.
     */
    private fun bindSendStatus(message: ChatMessage, view: ImageView) {
        when (message.status()) {
            TIMMessageStatus.Sending -> {
                view.visibility = View.GONE
            }
            TIMMessageStatus.SendSucc -> {
                view.visibility = View.GONE
            }
            TIMMessageStatus.SendFail -> {
                val timMessage = message.timMessage
                // A failed message whose customInt is 80001 keeps the resend icon hidden, so it
                // cannot be retried from this row.
                if (timMessage.customInt == 80001) {
                    view.visibility = View.GONE
                } else {
                    view.visibility = View.VISIBLE
                }
            }
            else -> {
                view.visibility = View.GONE
            }
        }
        view.setOnClickListener {
            presenter.resendMessage(message)
        }
    }

    /**
     * Holders call this on each bind because a recycled row may have shown a time before; hasTime
     * decides visibility and getDisplayTime supplies the text.
     */
    private fun bindTime(message: ChatMessage, view: TextView) {
        if (message.hasTime) {
            view.visibility = View.VISIBLE
            view.text = message.getDisplayTime()
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * Scans every element: a TIMFaceElem's index is looked up in StickerManager, and a
     * TIMCustomElem contributes the "url" from its JSON. When several elements of one kind exist,
     * the last one wins. A resource id above 0 takes precedence over the URL; when neither is
     * found the view is left unchanged.
     */
    private fun bindFace(message: TIMMessage, view: ImageView, isGif: Boolean) {
        var gif = 0
        var url: String? = null
        for (i in 0 until message.elementCount) {
            val e = message.getElement(i.toInt())
            if (e is TIMFaceElem) {
                // The lookup result is nullable, and a null leaves gif at 0.
                val sticker: BaseSticker? = StickerManager.getStickerById(e.index)
                if (isGif) {
                    // For GIF rows only a GifSticker supplies movieResId; any other sticker type,
                    // or a null lookup, yields 0 and lets the URL path take over.
                    val gifSticker = sticker as? GifSticker
                    gif = gifSticker?.movieResId ?: 0
                } else {
                    gif = sticker?.resId ?: 0
                }
            } else if (e is TIMCustomElem) {
                val json = String(e.data, Charsets.UTF_8)
                try {
                    val obj = JSONObject(json)
                    // optString returns an empty string for a missing "url", which the
                    // isNullOrEmpty check below treats the same as no URL.
                    url = obj.optString("url")
                } catch (ignored: JSONException) {
                }
            }
        }
        if (gif > 0) {
            // GIF resources are set directly on the view, bypassing Glide; static ones go through
            // Glide with the shared request options.
            if (isGif) {
                view.setImageResource(gif)
            } else {
                Glide.with(context).load(gif).apply(getRequestOptions()).into(view)
            }
        } else if (!url.isNullOrEmpty()) {
            Glide.with(context).load(url).apply(getRequestOptions()).into(view)
        }
    }

    /**
     * Fits the picture into the maxWidth × maxHeight box while keeping its aspect ratio, never
     * enlarging smaller pictures, then sets the view's layout size and loads url with rounded
     * corners. The side with the larger scale factor is clamped; equal factors take the width
     * branch.
     */
    private fun loadImage(url: String?, view: ImageView, width: Int, height: Int) {
        var imageWidth = width
        var imageHeight = height

        val widthScale = imageWidth.toDouble() / maxWidth
        val heightScale = imageHeight.toDouble() / maxHeight
        // Example with the 427 px box: 2000 × 1000 gives widthScale 4.68 and heightScale 2.34, so
        // the width branch yields 427 × 213. A 200 × 300 picture has heightScale 0.70, and since
        // 300 < 427 it stays 200 × 300.
        if (heightScale > widthScale) {
            // 按高度优先
            if (imageHeight >= maxHeight) {
                imageHeight = maxHeight
                imageWidth = (width.toDouble() / heightScale).toInt()
            }
        } else {
            // 按宽度优先
            if (imageWidth >= maxWidth) {
                imageWidth = maxWidth
                imageHeight = (height.toDouble() / widthScale).toInt()
            }
        }
        // Size is written even when unchanged so a recycled view drops the previous picture's
        // size. A -1 pair from a failed bounds decode passes through and equals MATCH_PARENT; a 0
        // dimension from thumbnail metadata yields a zero-sized view.
        val param = view.layoutParams as ViewGroup.LayoutParams
        param.width = imageWidth
        param.height = imageHeight
        view.layoutParams = param
        Glide.with(context).load(url)
                .apply(getRequestOptions())
                .transform(RoundedCornersTransformation(padding, 0))
                .into(view)
    }

    /**
     * When "finish_state" is present, 0 or 8 show the payload's content and any other value shows
     * the no-answer string; without the key the content is shown as is. The call icon sits to the
     * right of the text for self and to the left for the other side.
     */
    private fun bindCallHistory(timMessage: TIMMessage, view: TextView, isSelf: Boolean) {
        val customElem = timMessage.getElement(0) as? TIMCustomElem ?: return
        val json = String(customElem.data, Charsets.UTF_8)
        // Malformed JSON skips both the text and the icon, so a recycled view keeps its previous
        // values.
        try {
            val jsonObj = JSONObject(json)
            val content = jsonObj.optString("content")
            if (jsonObj.has("finish_state")) {
                val finishState = jsonObj.optInt("finish_state")
                if (finishState == 0 || finishState == 8) {
                    // 正常通话
                    view.text = content
                } else {
                    // 未接通
                    view.setText(StringRes.single_chat_call_no_answer)
                }
            } else {
                view.text = content
            }
            if (isSelf) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, selfCallIcon, null)
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(otherCallIcon, null, null, null)
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * Expects element 0's JSON to hold a "packet" object; a non-custom element, bad JSON or a
     * missing packet returns before any view or listener is set. Two key spellings are accepted
     * for both the id and the icon.
     */
    private fun bindRedEnvelope(timMessage: TIMMessage, contentView: TextView, iconView: ImageView, layoutView: View, position: Int) {
        val customElem = timMessage.getElement(0) as? TIMCustomElem ?: return
        val json = String(customElem.data, Charsets.UTF_8)
        val jsonObj = try {
            JSONObject(json)
        } catch (e: JSONException) {
            return
        }
        val packetObj = jsonObj.optJSONObject("packet") ?: return
        // packet_id wins when present, otherwise rpId; optInt returns 0 when neither exists, and
        // that 0 is still passed to claimRedEnvelope.
        val packetId = if (packetObj.has("packet_id")) {
            packetObj.optInt("packet_id")
        } else {
            packetObj.optInt("rpId")
        }
        // The icon URL falls back from icon_url to icon, then to an empty string.
        val iconUrl = if (packetObj.has("icon_url")) {
            packetObj.optString("icon_url", "")
        } else {
            packetObj.optString("icon", "")
        }
        contentView.text = packetObj.optString("content")
        Glide.with(context).load(iconUrl).apply(getRequestOptions()).into(iconView)
        // Tapping the bubble passes the packet id and the bind-time position to the presenter.
        layoutView.setOnClickListener {
            presenter.claimRedEnvelope(packetId, position)
        }
    }

    /**
     * The vals are assigned inside the try and the catch returns, so after the block all four are
     * definitely set; optString supplies an empty string for any missing key, so a payload that
     * parses never aborts here.
     */
    private fun bindWebLink(timMessage: TIMMessage, titleView: TextView, contentView: TextView, iconView: ImageView, contentLayout: LinearLayout) {
        val customElem = timMessage.getElement(0) as? TIMCustomElem ?: return
        val json = String(customElem.data, Charsets.UTF_8)
        val url: String
        val titleText: String
        val msg: String
        val iconUrl: String
        try {
            val jsonObj = JSONObject(json)
            url = jsonObj.optString("url")
            titleText = jsonObj.optString("title")
            msg = jsonObj.optString("msg")
            // 优先使用 icon_url 字段
            iconUrl = if (jsonObj.has("icon_url")) jsonObj.optString("icon_url") else jsonObj.optString("iconUrl")
        } catch (e: JSONException) {
            return
        }
        // A non-empty title is shown wrapped in '#', e.g. news becomes #news#; an empty one hides
        // the title view.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.visibility = View.VISIBLE
            titleView.text = "#$titleText#"
        } else {
            titleView.visibility = View.GONE
        }
        contentView.text = msg
        Glide.with(context).load(iconUrl).apply(requestOptions).into(iconView)
        // The listener is set even when url is empty, in which case openWebView receives an empty
        // string.
        contentLayout.setOnClickListener {
            presenter.openWebView(url)
        }
    }
}
