/*
 * Renders a chat room's message list in a RecyclerView. getItemViewType maps each
 * ChatRoomMessage's messageType and isSelf flag to a view type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder hands the message to that holder's bindMessage. Each
 * holder pulls its content out of the IM message's elements and then calls shared helpers:
 * bindSender for avatar, name and gender icon, bindTime for the timestamp row, and, for own
 * messages, bindSendStatus for the resend button and progress bar. Custom elements carry a JSON
 * user object describing another sender, which the content helpers return so bindSender can use
 * it. Copy, delete, resend, play and open actions go to the presenter with the row position
 * captured at bind time.
 */
package app.im.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide

import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageType
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMSoundElem
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack

import java.io.File

import app.base.ImageOptionsProvider
import app.core.SettingsStore
import app.model.types.Gender
import app.util.UiUtils
import app.util.getDrawableWithBounds
import app.base.buildAvatarUrl
import android.view.WindowManager
import app.im.R
import im.presenter.ChatRoomPresenter
import app.res.drawable.StickerManager

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import me.zennerel.im.model.ChatRoomMessage
import me.zennerel.im.model.GifSticker
import me.zennerel.im.widget.TextViewCompat

import org.json.JSONException
import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

/**
 * Holds size limits computed once from the screen in init, plus the current user's profile fields.
 * messageList is only read by position, so whoever changes the list must notify the adapter
 * afterwards.
 */
class ChatMessageAdapter2(private val context: Context, private val messageList: List<ChatRoomMessage>, private var showNickname: Boolean, private val presenter: ChatRoomPresenter)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Looked up by the parsed sender uid in bindSender when another sender's nickname is missing
     * or nicknames are hidden; SparseArray.get returns null for a uid with no entry.
     */
    private val nicknameCache: SparseArray<String> = SettingsStore.remarks
    /**
     * Bounding box for image bubbles, set in init; loadImage shrinks pictures that reach it and
     * leaves smaller ones at their own size.
     */
    private var imageMaxWidth: Int = 0
    private var imageMaxHeight: Int = 0
    /**
     * Width range for voice bubbles; bindAudioMessage scales between audioMinWidth and
     * audioMaxWidth by clip length.
     */
    private var audioMaxWidth: Int = 0
    private var audioMinWidth: Int = 0
    private var imageCornerRadius: Int = 0
    /**
     * Passed as the second argument of setTextCompat for text bubbles; init fills it from
     * UiUtils.getIconSizeForScreen.
     */
    private var textColor: Int = 0
    /**
     * Current user's profile, set by setUserInfo and read only for own rows in bindSender. The
     * nickname field replaces selfNickname on own rows while showNickname is on and it is not
     * empty.
     */
    private var selfAvatarUrl: String? = null
    private var selfNickname: String? = null
    private var nickname: String? = null
    private var selfGender: Int = 0
    /**
     * Gender markers drawn beside names; both are fetched once in init and the same instances are
     * shared by every row.
     */
    private var maleIcon: Drawable
    private var femaleIcon: Drawable

    init {
        // Reads the display size in pixels and converts dp margins with the density. For a 1080 px
        // wide screen at density 3, imageMaxWidth is (1080 - 225) / 2 = 427, audioMaxWidth is 1080
        // - 360 = 720, and audioMinWidth is 192.
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(size)
        imageMaxWidth = (size.x - (75 * context.resources.displayMetrics.density).toInt()) / 2
        imageMaxHeight = imageMaxWidth
        audioMaxWidth = size.x - (120 * context.resources.displayMetrics.density).toInt()
        audioMinWidth = (64 * context.resources.displayMetrics.density).toInt()
        imageCornerRadius = (4 * context.resources.displayMetrics.density).toInt()
        textColor = UiUtils.getIconSizeForScreen(context)
        // The !! makes construction throw if either drawable cannot be obtained.
        maleIcon = getDrawableWithBounds(R.drawable.gender_male, context)!!
        femaleIcon = getDrawableWithBounds(R.drawable.gender_female, context)!!
    }

    /**
     * Only stores the values. Rows already on screen keep what they showed until they are rebound,
     * so call this before the first layout or follow it with a refresh.
     */
    fun setUserInfo(selfAvatarUrl: String?, selfNickname: String?, nickname: String?, selfGender: Int) {
        this.selfAvatarUrl = selfAvatarUrl
        this.selfNickname = selfNickname
        this.nickname = nickname
        this.selfGender = selfGender
    }

    /**
     * Refreshes every row only when either value actually changes. Both values decide the name on
     * every own row and whether payload names are shown for others.
     */
    fun updateNickname(showNickname: Boolean, nickname: String?) {
        if (this.showNickname != showNickname || this@ChatMessageAdapter2.nickname != nickname) {
            this.showNickname = showNickname
            this@ChatMessageAdapter2.nickname = nickname
            notifyDataSetChanged()
        }
    }

    /**
     * Types 3 and 7 share the own image layout, and 4 and 8 share the other image layout. Any type
     * without a case, including 0, 91 and 92 from getItemViewType, gets the fallback holder on the
     * other-text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return when (type) {
            1 -> TextSelfViewHolder(inflater.inflate(R.layout.im_item_chat_message_text_me, parent, false))
            2 -> TextOtherViewHolder(inflater.inflate(R.layout.im_item_chat_message_text_other, parent, false))
            3 -> SelfSendingImageViewHolder(inflater.inflate(R.layout.im_item_chat_message_image_me, parent, false))
            4 -> OtherImageViewHolder(inflater.inflate(R.layout.im_item_chat_message_image_other, parent, false))
            5 -> SelfFaceGifViewHolder(inflater.inflate(R.layout.im_item_chat_message_face_gif_me, parent, false))
            6 -> OtherFaceGifViewHolder(inflater.inflate(R.layout.im_item_chat_message_face_gif_other, parent, false))
            7 -> SelfImageMessageViewHolder(inflater.inflate(R.layout.im_item_chat_message_image_me, parent, false))
            8 -> OtherImageMessageViewHolder(inflater.inflate(R.layout.im_item_chat_message_image_other, parent, false))
            9 -> SelfAudioViewHolder(inflater.inflate(R.layout.im_item_chat_message_audio_me, parent, false))
            10 -> OtherAudioViewHolder(inflater.inflate(R.layout.im_item_chat_message_audio_other, parent, false))
            11 -> RedEnvelopeSelfViewHolder(inflater.inflate(R.layout.im_item_chat_message_red_envelope_me, parent, false))
            12 -> RedEnvelopeOtherViewHolder(inflater.inflate(R.layout.im_item_chat_message_red_envelope_other, parent, false))
            15 -> TipsViewHolder(inflater.inflate(R.layout.im_item_chat_message_tips, parent, false))
            16 -> WebSelfViewHolder(inflater.inflate(R.layout.im_item_chat_message_web_me, parent, false))
            17 -> WebOtherViewHolder(inflater.inflate(R.layout.im_item_chat_message_web_other, parent, false))
            else -> UnknownTypeViewHolder(inflater.inflate(R.layout.im_item_chat_message_text_other, parent, false))
        }
    }

    /**
     * Dispatches by holder class rather than by view type; TipsViewHolder is the only holder bound
     * without the position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messageList[position]
        when (holder) {
            is TextSelfViewHolder -> holder.bindMessage(message, position)
            is TextOtherViewHolder -> holder.bindMessage(message, position)
            is SelfSendingImageViewHolder -> holder.bindMessage(message, position)
            is OtherImageViewHolder -> holder.bindMessage(message, position)
            is SelfAudioViewHolder -> holder.bindMessage(message, position)
            is OtherAudioViewHolder -> holder.bindMessage(message, position)
            is SelfFaceGifViewHolder -> holder.bindMessage(message, position)
            is OtherFaceGifViewHolder -> holder.bindMessage(message, position)
            is SelfImageMessageViewHolder -> holder.bindMessage(message, position)
            is OtherImageMessageViewHolder -> holder.bindMessage(message, position)
            is RedEnvelopeSelfViewHolder -> holder.bindMessage(message, position)
            is RedEnvelopeOtherViewHolder -> holder.bindMessage(message, position)
            is WebSelfViewHolder -> holder.bindMessage(message, position)
            is WebOtherViewHolder -> holder.bindMessage(message, position)
            is TipsViewHolder -> holder.bindMessage(message)
            else -> (holder as? UnknownTypeViewHolder)?.bindMessage(message, position)
        }
    }

    override fun getItemCount(): Int {
        return messageList.size
    }

    /**
     * Own text bubble. It shows the first text element, the sender line, the time and the send
     * status, and offers a copy menu on long press.
     */
    internal inner class TextSelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_resend: ImageView = itemView.findViewById(R.id.iv_resend)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_content: TextViewCompat = itemView.findViewById(R.id.tv_content)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            // Stays empty when the message has no text element, so the bubble then shows an empty
            // string.
            var content = ""
            for (i in 0 until message.timMessage.elementCount) {
                val elem = message.timMessage.getElement(i.toInt())
                if (elem is TIMTextElem) {
                    content = elem.text
                    break
                }
            }
            tv_content.setTextCompat(content, textColor)
            bindSender(message.timMessage.sender, null, null, iv_avatar, tv_name, iv_gender, true)
            bindTime(message, tv_time)
            bindSendStatus(message, iv_resend, null, position)
            // content and position are captured per bind, so a recycled holder replaces the
            // listener each time it is rebound.
            tv_content.setOnLongClickListener {
                presenter.showCopyMenu(content, message, position)
                true
            }
        }
    }

    /**
     * Text bubble from someone else; this layout has no send status row.
     */
    internal inner class TextOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var tv_content: TextViewCompat = itemView.findViewById(R.id.tv_content)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            var content = ""
            var json: JSONObject? = null
            // There is no break here, so a later text element overwrites an earlier one. The user
            // object from the last custom element that parses wins; a custom element that is not
            // valid JSON is skipped and json keeps its earlier value.
            for (i in 0 until message.timMessage.elementCount) {
                val elem = message.timMessage.getElement(i.toInt())
                when (elem) {
                    is TIMTextElem -> content = elem.text
                    is TIMCustomElem -> try {
                        json = JSONObject(String(elem.data)).optJSONObject("user")
                    } catch (e: JSONException) {
                    }
                }
            }
            tv_content.setTextCompat(content, textColor)
            // Passing the TIMMessage lets bindSender fetch this sender's avatar from the IM SDK
            // asynchronously.
            bindSender(message.timMessage.sender, json, message.timMessage, iv_avatar, tv_name, iv_gender, false)
            bindTime(message, tv_time)
            tv_content.setOnLongClickListener {
                presenter.showCopyMenu(content, message, position)
                true
            }
        }
    }

    /**
     * Own image bubble that may still be uploading, so it has a progress bar as well as the resend
     * button.
     */
    internal inner class SelfSendingImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_resend: ImageView = itemView.findViewById(R.id.iv_resend)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var iv_image: ImageView = itemView.findViewById(R.id.iv_image)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            var originalUrl: String? = null
            for (i in 0 until message.timMessage.elementCount) {
                val elem = message.timMessage.getElement(i.toInt())
                if (elem !is TIMImageElem) {
                    continue
                }
                val imageElem = elem
                // A local file still on disk takes priority. Its size comes from a bounds-only
                // decode, because inJustDecodeBounds reads the header without allocating pixels.
                // The file path itself becomes the URL passed to the pager and the menu.
                if (!imageElem.path.isNullOrEmpty() && File(imageElem.path).exists()) {
                    originalUrl = imageElem.path
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(imageElem.path, options)
                    loadImage(originalUrl, iv_image, options.outWidth, options.outHeight)
                } else {
                    // Otherwise the thumbnail is displayed at its reported size, while the
                    // original's URL is kept for opening full size. With no Original entry,
                    // originalUrl stays null.
                    for (img in imageElem.imageList) {
                        if (img.type === TIMImageType.Thumb) {
                            loadImage(img.url, iv_image, img.width.toInt(), img.height.toInt())
                        } else if (img.type === TIMImageType.Original) {
                            originalUrl = img.url
                        }
                    }
                }
                // only the first image element is shown
                break
            }
            bindSender(message.timMessage.sender, null, null, iv_avatar, tv_name, iv_gender, true)
            bindTime(message, tv_time)
            bindSendStatus(message, iv_resend, progressBar, position)
            // originalUrl can be null when no image element or original entry exists; it is handed
            // to the presenter as is.
            iv_image.setOnClickListener { presenter.openImagePager(originalUrl, position) }
            iv_image.setOnLongClickListener {
                presenter.showTextDeleteMenu(originalUrl, message, position)
                true
            }
        }
    }

    /**
     * Image from someone else; it uses only the server image list and never a local path.
     */
    internal inner class OtherImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_image: ImageView = itemView.findViewById(R.id.iv_image)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            var originalUrl: String? = null
            var userProfile: JSONObject? = null
            // Unlike the own image holder, this loop does not stop at the first image element.
            // Each image element loads into the same view, so the last one loaded is what remains
            // shown.
            for (i in 0 until message.timMessage.elementCount) {
                val elem = message.timMessage.getElement(i.toInt())
                when (elem) {
                    is TIMImageElem -> {
                        for (img in elem.imageList) {
                            if (img.type === TIMImageType.Thumb) {
                                loadImage(img.url, iv_image, img.width.toInt(), img.height.toInt())
                            } else if (img.type === TIMImageType.Original) {
                                originalUrl = img.url
                            }
                        }
                    }
                    is TIMCustomElem -> {
                        try {
                            userProfile = JSONObject(String(elem.data)).optJSONObject("user")
                        } catch (ignored: JSONException) {
                        }
                    }
                }
            }
            bindSender(message.timMessage.sender, userProfile, message.timMessage, iv_avatar, tv_name, iv_gender, false)
            bindTime(message, tv_time)
            iv_image.setOnClickListener { presenter.openImagePager(originalUrl, position) }
            iv_image.setOnLongClickListener {
                presenter.showTextDeleteMenu(originalUrl, message, position)
                true
            }
        }
    }

    /**
     * Own voice bubble. bindAudioMessage sizes it and wires playback, and bindSendStatus drives
     * the progress bar and resend button.
     */
    internal inner class SelfAudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_resend: ImageView = itemView.findViewById(R.id.iv_resend)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        var ll_content: View = itemView.findViewById(R.id.ll_content)
        var iv_play: ImageView = itemView.findViewById(R.id.iv_play)
        var tv_duration: TextView = itemView.findViewById(R.id.tv_duration)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            bindAudioMessage(message, position, ll_content, tv_duration, iv_play, true)
            bindSender(message.timMessage.sender, null, null, iv_avatar, tv_name, iv_gender, true)
            bindTime(message, tv_time)
            bindSendStatus(message, iv_resend, progressBar, position)
            ll_content.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Voice bubble from someone else. The sender profile comes back from bindAudioMessage, which
     * parses the custom element while it scans for the sound.
     */
    internal inner class OtherAudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var ll_content: View = itemView.findViewById(R.id.ll_content)
        var iv_play: ImageView = itemView.findViewById(R.id.iv_play)
        var tv_duration: TextView = itemView.findViewById(R.id.tv_duration)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            val json = bindAudioMessage(message, position, ll_content, tv_duration, iv_play, false)
            bindSender(message.timMessage.sender, json, message.timMessage, iv_avatar, tv_name, iv_gender, false)
            bindTime(message, tv_time)
            ll_content.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Own sticker shown in a GifImageView. bindFaceMessage with isSelf true sets the sticker's
     * movie resource on the view directly.
     */
    internal inner class SelfFaceGifViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_resend: ImageView = itemView.findViewById(R.id.iv_resend)
        var iv_face_gif: GifImageView = itemView.findViewById(R.id.iv_face_gif)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            bindFaceMessage(message.timMessage, iv_face_gif, true)
            bindSender(message.timMessage.sender, null, null, iv_avatar, tv_name, iv_gender, true)
            bindTime(message, tv_time)
            bindSendStatus(message, iv_resend, null, position)
            iv_face_gif.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Sticker from someone else in a GifImageView; the user object returned by bindFaceMessage
     * feeds the sender line.
     */
    internal inner class OtherFaceGifViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_face_gif: GifImageView = itemView.findViewById(R.id.iv_face_gif)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            val json = bindFaceMessage(message.timMessage, iv_face_gif, true)
            bindSender(message.timMessage.sender, json, message.timMessage, iv_avatar, tv_name, iv_gender, false)
            bindTime(message, tv_time)
            iv_face_gif.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Own sticker in a plain ImageView (view type 7). bindFaceMessage with false takes the
     * sticker's static resource and loads it through Glide.
     */
    internal inner class SelfImageMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_resend: ImageView = itemView.findViewById(R.id.iv_resend)
        var iv_image: ImageView = itemView.findViewById(R.id.iv_image)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            bindFaceMessage(message.timMessage, iv_image, false)
            bindSender(message.timMessage.sender, null, null, iv_avatar, tv_name, iv_gender, true)
            bindTime(message, tv_time)
            bindSendStatus(message, iv_resend, null, position)
            iv_image.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Static sticker from someone else (view type 8). It follows the same path as the own version
     * and also passes the returned profile to bindSender.
     */
    internal inner class OtherImageMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_image: ImageView = itemView.findViewById(R.id.iv_image)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            val json = bindFaceMessage(message.timMessage, iv_image, false)
            bindSender(message.timMessage.sender, json, message.timMessage, iv_avatar, tv_name, iv_gender, false)
            bindTime(message, tv_time)
            iv_image.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Own red envelope card. bindRedEnvelope fills it and sets the tap handler; a long press opens
     * the delete menu.
     */
    internal inner class RedEnvelopeSelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_resend: ImageView = itemView.findViewById(R.id.iv_resend)
        var iv_icon: ImageView = itemView.findViewById(R.id.iv_icon)
        var tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val ll_content: LinearLayout = itemView.findViewById(R.id.ll_content)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            bindRedEnvelope(message.timMessage, tv_content, iv_icon, ll_content, position)
            bindSender(message.timMessage.sender, null, null, iv_avatar, tv_name, iv_gender, true)
            bindTime(message, tv_time)
            bindSendStatus(message, iv_resend, null, position)
            ll_content.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Red envelope from someone else; the user object inside the envelope payload drives the
     * sender line.
     */
    internal inner class RedEnvelopeOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_icon: ImageView = itemView.findViewById(R.id.iv_icon)
        var tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val ll_content: LinearLayout = itemView.findViewById(R.id.ll_content)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            val json = bindRedEnvelope(message.timMessage, tv_content, iv_icon, ll_content, position)
            bindTime(message, tv_time)
            bindSender(message.timMessage.sender, json, message.timMessage, iv_avatar, tv_name, iv_gender, false)
            ll_content.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * System tip row with no sender line; it reads only the first element.
     */
    internal inner class TipsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var tv_content: TextView = itemView.findViewById(R.id.tv_content)

        fun bindMessage(message: ChatRoomMessage) {
            val elem = message.timMessage.getElement(0)
            // Only a custom first element is handled. For any other first element, or for data
            // that is not valid JSON, the views keep what they showed before.
            if (elem is TIMCustomElem) {
                val customMessage: String
                try {
                    // optString returns an empty string when the content key is absent, so such a
                    // tip shows blank text.
                    customMessage = JSONObject(String(elem.data)).optString("content")
                } catch (e: JSONException) {
                    return
                }

                tv_content.text = customMessage
                bindTime(message, tv_time)
            }
        }
    }

    /**
     * Fallback for view types without their own layout. It always shows the unknown-type string,
     * and fills the time and sender only when the first element is a custom element holding valid
     * JSON.
     */
    internal inner class UnknownTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var tv_content: TextView = itemView.findViewById(R.id.tv_content)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            tv_content.text = context.getString(R.string.single_chat_unknown_type)
            val elem = message.timMessage.getElement(0)
            if (elem is TIMCustomElem) {
                val jsonObject: JSONObject?
                try {
                    // optJSONObject yields null when there is no user object; bindSender then
                    // falls back to the cached nickname for the uid.
                    jsonObject = JSONObject(String(elem.data)).optJSONObject("user")
                } catch (e: JSONException) {
                    return
                }

                bindTime(message, tv_time)
                bindSender(message.timMessage.sender, jsonObject, message.timMessage, iv_avatar, tv_name, iv_gender, false)
                tv_content.setOnLongClickListener {
                    presenter.showDeleteMenu(message, position)
                    true
                }
            }
        }
    }

    /**
     * Own link card. bindLinkMessage fills the title, summary and icon and makes the card open the
     * link.
     */
    internal inner class WebSelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val iv_resend: ImageView = itemView.findViewById(R.id.iv_resend)
        val ll_content: LinearLayout = itemView.findViewById(R.id.ll_content)
        val iv_icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tv_title: TextView = itemView.findViewById(R.id.tv_title)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        var iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            bindLinkMessage(message.timMessage, tv_title, tv_content, iv_icon, ll_content)
            bindSender(message.timMessage.sender, null, null, iv_avatar, tv_name, iv_gender, true)
            bindTime(message, tv_time)
            bindSendStatus(message, iv_resend, null, position)
            ll_content.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Link card from someone else; the user object in the card payload supplies the sender
     * profile.
     */
    internal inner class WebOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val iv_avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        var iv_gender: ImageView = itemView.findViewById(R.id.iv_gender)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val ll_content: LinearLayout = itemView.findViewById(R.id.ll_content)
        val iv_icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tv_title: TextView = itemView.findViewById(R.id.tv_title)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)

        fun bindMessage(message: ChatRoomMessage, position: Int) {
            val json = bindLinkMessage(message.timMessage, tv_title, tv_content, iv_icon,
                    ll_content)
            bindTime(message, tv_time)
            bindSender(message.timMessage.sender, json, message.timMessage, iv_avatar, tv_name, iv_gender, false)
            ll_content.setOnLongClickListener {
                presenter.showDeleteMenu(message, position)
                true
            }
        }
    }

    /**
     * Maps the IM send status onto the resend button and the optional progress bar, which is null
     * for holders without one. Sending shows only the progress bar, SendSucc and any other status
     * hide both, and SendFail shows the resend button.
     */
    private fun bindSendStatus(message: ChatRoomMessage, resendView: View, progress: View?, position: Int) {
        when (message.status()) {
            TIMMessageStatus.Sending -> {
                resendView.setVisibility(View.GONE)
                progress?.setVisibility(View.VISIBLE)
            }
            TIMMessageStatus.SendSucc -> {
                resendView.setVisibility(View.GONE)
                progress?.setVisibility(View.GONE)
            }
            TIMMessageStatus.SendFail -> {
                val timMessage = message.timMessage
                // failures marked with custom code 80001 get no resend button
                if (timMessage.getCustomInt() == 80001) {
                    resendView.visibility = View.GONE
                    progress?.visibility = View.GONE
                } else {
                    resendView.visibility = View.VISIBLE
                    progress?.visibility = View.GONE
                }
            }
            else -> {
                resendView.setVisibility(View.GONE)
                progress?.setVisibility(View.GONE)
            }
        }
        // The resend handler is attached in every state, but it can only be tapped while the
        // button is visible.
        resendView.setOnClickListener { presenter.resendMessage(message, position) }
    }

    /**
     * Shows the timestamp row only for messages flagged with hasTime; the text comes from
     * getDisplayTime.
     */
    private fun bindTime(message: ChatRoomMessage, timeView: TextView) {
        if (message.hasTime) {
            timeView.setVisibility(View.VISIBLE)
            timeView.setText(message.getDisplayTime())
        } else {
            timeView.setVisibility(View.GONE)
        }
    }

    /**
     * Each messageType gives a pair, the first for own messages: 1 gives 1/2, 2 gives 3/4, 4 gives
     * 9/10, 5 gives 11/12, 8 gives 16/17, 901 gives 5/6 and 902 gives 7/8. Type 7 gives 15 on both
     * sides, and any unmatched messageType gets the base adapter's default of 0.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messageList[position]
        return when (message.messageType) {
            1 -> if (message.isSelf) (1) else (2)
            2 -> if (message.isSelf) (3) else (4)
            4 -> if (message.isSelf) (9) else (10)
            5 -> if (message.isSelf) (11) else (12)
            7 -> 15
            8 -> if (message.isSelf) (16) else (17)
            901 -> if (message.isSelf) (5) else (6)
            902 -> if (message.isSelf) (7) else (8)
            // no dedicated layout, shown by the fallback holder
            999 -> if (message.isSelf) (91) else (92)
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Fills the avatar, name and gender icon for one row and wires the avatar's clicks. Own rows
     * use the fields from setUserInfo. Other rows take nickname and gender from the payload user
     * object, then from the nickname cache, and fetch the avatar from the IM SDK asynchronously.
     */
    private fun bindSender(sender: String?, senderProfile: JSONObject?, message: TIMMessage?, avatarView: ImageView, nameView: TextView, genderView: ImageView, isSelf: Boolean) {
        var uid = 0
        try {
            // A null or non-numeric sender leaves uid at 0, which then keys the nickname cache and
            // the presenter calls.
            uid = if (sender != null) Integer.parseInt(sender) else 0
        } catch (ignored: NumberFormatException) {
        }

        var nickname: String?
        var gender = Gender.MALE.code
        var faceUrl: String? = null
        // The sender id is stored on the avatar view so the asynchronous profile callback below
        // can tell whether the view has since been rebound to another sender.
        avatarView.setTag(R.id.iv_avatar, sender)
        if (isSelf) {
            // For example, with showNickname on and nickname set to Team A, own rows show Team A.
            // With it off, or with that nickname empty, they show selfNickname.
            nickname = if (showNickname && !this@ChatMessageAdapter2.nickname.isNullOrEmpty()) this@ChatMessageAdapter2.nickname else this.selfNickname
            faceUrl = selfAvatarUrl
            gender = selfGender
        } else {
            if (senderProfile != null) {
                nickname = senderProfile.optString("nickname")
                // optString gives an empty string when the key is missing. gender keeps the MALE
                // default unless the payload holds a numeric gender.
                gender = senderProfile.optInt("gender", gender)
            } else {
                nickname = null
            }
            // With nicknames hidden, the payload name is discarded and only the cached name for
            // the uid can be shown. With them shown, the cache is consulted only when the payload
            // has no name. If neither source has a name, nickname is null and the name view is
            // cleared.
            if (!showNickname || nickname.isNullOrEmpty()) {
                nickname = if (!nicknameCache.get(uid).isNullOrEmpty()) nicknameCache.get(uid) else null
            }
        }
        // faceUrl is assigned only in the own branch, so this loads own avatars right away. Other
        // senders go through getSenderProfile on the message instead.
        if (faceUrl != null || isSelf) {
            Glide.with(context).load(buildAvatarUrl(faceUrl, 40, context))
                    .apply(getRequestOptions())
                    .into(avatarView)
        } else {
            // The callback can arrive after this holder is recycled, hence the post to the view's
            // thread and the tag comparison. onError leaves the avatar unchanged.
            message?.getSenderProfile(object : TIMValueCallBack<TIMUserProfile> {
                // Captures the nickname chosen above, so the profile's nickName is used only when
                // no other name was found.
                private val myNickname = nickname
                override fun onError(code: Int, desc: String?) {
                }

                override fun onSuccess(profile: TIMUserProfile?) {
                    if (profile != null) {
                        if (!profile.faceUrl.isNullOrEmpty()) {
                            avatarView.post {
                                // Skips the update when the view now belongs to a different
                                // sender.
                                if (avatarView.getTag(R.id.iv_avatar) != sender) return@post
                                Glide.with(context).load(buildAvatarUrl(profile.faceUrl, 40, context))
                                        .apply(getRequestOptions())
                                        .into(avatarView)
                                // This name fallback runs only when the profile also has a face
                                // URL, because it sits inside that check.
                                if (myNickname == null && !profile.nickName.isNullOrEmpty()) {
                                    nameView.text = profile.nickName
                                }
                            }
                        }
                    }
                }
            })
        }
        nameView.visibility = View.VISIBLE
        nameView.text = nickname
        // Any gender value other than MALE's code gets the female icon. Own rows place it after
        // the name and other rows before it. setCompoundDrawables draws with each drawable's
        // existing bounds.
        if (gender == Gender.MALE.code) {
            if (isSelf) {
                nameView.setCompoundDrawables(null, null, maleIcon, null)
            } else {
                nameView.setCompoundDrawables(maleIcon, null, null, null)
            }
        } else {
            if (isSelf) {
                nameView.setCompoundDrawables(null, null, femaleIcon, null)
            } else {
                nameView.setCompoundDrawables(femaleIcon, null, null, null)
            }
        }
        // Long-pressing another member's avatar asks the presenter to mention them with the name
        // chosen above. Own avatars have that handler removed.
        if (!isSelf) {
            val finalNickname = nickname
            avatarView.setOnLongClickListener {
                presenter.mentionMember(uid, finalNickname)
                true
            }
        } else {
            avatarView.setOnLongClickListener(null)
        }
        // Every avatar tap, own or other, opens the share dialog for the parsed uid.
        avatarView.setOnClickListener { presenter.showShareDialog(uid) }
    }

    /**
     * Scales a picture to fit inside imageMaxWidth by imageMaxHeight while keeping its aspect
     * ratio. It sets the view's layout size, then loads the picture with rounded corners.
     */
    private fun loadImage(url: String?, imageView: ImageView, width: Int, height: Int) {
        var width = width
        var height = height
        val widthRatio = width.toDouble() / imageMaxWidth.toDouble()
        val heightRatio = height.toDouble() / imageMaxHeight.toDouble()
        // The side that overshoots the box more is clamped. With a 427 px box, an 800 by 400 image
        // has ratios 1.87 and 0.94, so width becomes 427 and height 400 / 1.87 = 213. A 300 by 200
        // image stays unchanged because neither side reaches the limit.
        if (heightRatio > widthRatio) {
            if (height >= imageMaxHeight) {
                height = imageMaxHeight
                width = (width  / heightRatio).toInt()
            }
        } else {
            if (width >= imageMaxWidth) {
                width = imageMaxWidth
                height = (height / widthRatio).toInt()
            }
        }
        // Layout size is set before the load, so the bubble has its final size while Glide fetches
        // the picture.
        val layoutParams = imageView.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        imageView.layoutParams = layoutParams

        // The corner transformation uses imageCornerRadius, 4 dp from init, with a margin of 0.
        Glide.with(context).load(url)
                .apply(getRequestOptions())
                .transform(RoundedCornersTransformation(imageCornerRadius, 0))
                .into(imageView)
    }

    /**
     * Binds a voice bubble and returns the user object from any custom element. playStatus 1
     * starts the play animation. Any other value shows the static frame, the duration and a width
     * scaled by length, and wires the tap to play. The playing branch leaves the duration text,
     * width and tap handler as they were.
     */
    private fun bindAudioMessage(message: ChatRoomMessage, position: Int, contentView: View, durationView: TextView,
                                 playView: ImageView, isSelf: Boolean): JSONObject? {
        var json: JSONObject? = null
        if (message.playStatus != 1) {
            var duration: Long = 0
            for (i in 0 until message.timMessage.elementCount) {
                val elem = message.timMessage.getElement(i.toInt())
                when (elem) {
                    is TIMSoundElem -> {
                        duration = elem.duration
                        val layoutParams = contentView.layoutParams
                        // Clips of 5 seconds or less keep the width already in the layout params,
                        // while longer ones grow linearly. With a 192 px minimum and 720 px
                        // maximum, a 30 second clip gets 528 * 0.5 + 192 = 456 px, and 60 seconds
                        // reaches the maximum.
                        if (duration > 5) {
                            layoutParams.width = ((audioMaxWidth - audioMinWidth) * (duration / 60f) + audioMinWidth).toInt()
                        }
                        contentView.layoutParams = layoutParams
                        // The sound element and position are captured for this bind and handed to
                        // the presenter on tap.
                        contentView.setOnClickListener { presenter.playVoiceMessage(elem, message, position) }
                    }
                    is TIMCustomElem -> {
                        try {
                            json = JSONObject(String(elem.data)).optJSONObject("user")
                        } catch (ignored: JSONException) {
                        }
                    }
                }
            }
            if (isSelf) {
                playView.setImageResource(R.drawable.im_audio_play_animation_me)
            } else {
                playView.setImageResource(R.drawable.im_audio_play_animation_other)
            }
            // The cast assumes the play resource is an animation list. It is stopped here and then
            // replaced by the static third frame.
            val animationDrawable = playView.drawable as AnimationDrawable
            animationDrawable.stop()
            if (isSelf) {
                playView.setImageResource(R.drawable.im_message_audio_me_frame_3)
            } else {
                playView.setImageResource(R.drawable.im_message_audio_other_frame_3)
            }
            // Duration is shown as whole seconds followed by a double-quote mark, for example 12
            // then the quote.
            durationView.text = duration.toString() + "\""
        } else {
            if (isSelf) {
                playView.setImageResource(R.drawable.im_audio_play_animation_me)
            } else {
                playView.setImageResource(R.drawable.im_audio_play_animation_other)
            }
            val animationDrawable = playView.drawable as AnimationDrawable
            // Started on each bind while playStatus stays 1.
            animationDrawable.start()
        }
        return json
    }

    /**
     * Resolves a sticker from its face element and returns the user object from any custom
     * element. A bundled resource wins over a URL. isSelf true takes a GifSticker's movie
     * resource, or 0 for other sticker kinds, and sets it directly. isSelf false takes the static
     * resId and loads it through Glide. With no resource, the url from the face element's data is
     * loaded instead.
     */
    private fun bindFaceMessage(timMessage: TIMMessage, faceGifView: ImageView, isSelf: Boolean): JSONObject? {
        var gifUrl: String? = null
        var faceRes: Int = 0
        var json: JSONObject? = null
        for (i in 0 until timMessage.elementCount) {
            val elem = timMessage.getElement(i.toInt())
            when (elem) {
                is TIMFaceElem -> {
                    // A null sticker from the lookup leaves faceRes at 0, so the URL path is
                    // tried.
                    val baseSticker = StickerManager.getStickerById(elem.getIndex())
                    if (isSelf)
                        faceRes = (baseSticker as? GifSticker)?.movieResId ?: 0
                    else
                        faceRes = baseSticker?.resId ?: 0
                    // Data that is not valid JSON is ignored. optString gives an empty string for
                    // a missing url, which counts as no URL below.
                    try {
                        gifUrl = JSONObject(String(elem.getData())).optString("url")
                    } catch (ignored: JSONException) {
                    }
                }
                is TIMCustomElem -> {
                    try {
                        json = JSONObject(String(elem.data)).optJSONObject("user")
                    } catch (ignored: JSONException) {
                    }
                }
            }
        }
        // With neither a resource nor a URL, the view keeps whatever it showed before.
        if (faceRes > 0) {
            if (isSelf) {
                faceGifView.setImageResource(faceRes)
            } else {
                Glide.with(context).load(faceRes)
                        .apply(getRequestOptions())
                        .into(faceGifView)
            }
        } else if (!gifUrl.isNullOrEmpty()) {
            Glide.with(context).load(gifUrl)
                    .apply(getRequestOptions())
                    .into(faceGifView)
        }
        return json
    }

    /**
     * Reads the envelope payload from the first element, which must be a custom element. It
     * returns null without touching the views if it is not one, if the data is not valid JSON, or
     * if there is no packet object.
     */
    private fun bindRedEnvelope(timMessage: TIMMessage, contentView: TextView, iconView: ImageView,
                                contentLayout: LinearLayout, position: Int): JSONObject? {
        val element = timMessage.getElement(0) as? TIMCustomElem ?: return null

        val jsonObject: JSONObject

        try {
            jsonObject = JSONObject(String(element.data))
        } catch (e: JSONException) {
            return null
        }

        val packetJson = jsonObject.optJSONObject("packet") ?: return null
        val userJson = jsonObject.optJSONObject("user")
        // optInt yields 0 when rpId is missing. icon falls back to an empty string, which Glide is
        // still asked to load.
        val id = packetJson.optInt("rpId")
        val icon = packetJson.optString("icon", "")
        val content = packetJson.optString("content")
        contentView.text = content
        Glide.with(context).load(icon)
                .apply(getRequestOptions())
                .into(iconView)
        // The packet id and row are captured for this bind.
        contentLayout.setOnClickListener { presenter.showRedEnvelope(id, content, userJson?.optString("nickname"), position) }
        // The user object may be null; callers pass it straight on to bindSender.
        return userJson
    }

    /**
     * Reads a link card payload from the first element. It returns null and leaves the views
     * untouched when that element is not a custom element or its data is not valid JSON.
     */
    private fun bindLinkMessage(timMessage: TIMMessage, titleView: TextView, contentView: TextView,
                                iconView: ImageView, contentLayout: LinearLayout): JSONObject? {
        val element = timMessage.getElement(0) as? TIMCustomElem ?: return null

        val jsonObject: JSONObject

        try {
            jsonObject = JSONObject(String(element.data))
        } catch (e: JSONException) {
            return null
        }

        // Missing keys come back from optString as empty strings rather than null.
        val link = jsonObject.optString("url")
        val title = jsonObject.optString("title")
        val content = jsonObject.optString("msg")
        val icon = jsonObject.optString("icon")
        val userJson = jsonObject.optJSONObject("user")
        if (!title.isNullOrEmpty()) {
            titleView.visibility = View.VISIBLE
            // A title such as Sale is shown as #Sale#, and an empty title hides the view.
            titleView.text = "#" + title + "#"
        } else {
            titleView.visibility = View.GONE
        }
        contentView.text = content
        // The icon is loaded without getRequestOptions, unlike the other images in this adapter.
        Glide.with(context).load(icon).into(iconView)
        contentLayout.setOnClickListener { presenter.openWebView(link) }
        return userJson
    }
}
