/*
 * Renders a list of system messages in a RecyclerView, choosing one of four row holders by message
 * type. getItemViewType turns messageType into a view type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder dispatches to that holder's bind method. The text, image
 * and web holders read the first element of the wrapped TIM message, either plain text or a custom
 * element whose data holds JSON with link fields. Taps and long presses are forwarded to the
 * SystemMessagePresenter, which handles menus and navigation, and every holder shows or hides its
 * time label according to hasTime.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.res.drawable.DrawableIds
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import im.presenter.SystemMessagePresenter
import app.util.UiUtils
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMTextElem
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.im.model.SystemMessage
import me.zennerel.im.widget.TextViewCompat
import org.json.JSONObject
import java.util.ArrayList

class SystemMessageAdapter(private val context: Context, messages: ArrayList<SystemMessage>,
                           private val presenter: SystemMessagePresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the caller's list itself, not a copy, so changes made to it elsewhere show up once the
     * adapter is notified.
     */
    private val messageList = messages
    private val maxWidth = UiUtils.getIconSizeForScreen(context)

    override fun getItemCount() = messageList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messageList[position]
        when (holder) {
            is TextMessageHolder -> holder.bindText(message, position)
            is ImageMessageHolder -> holder.bindImage(message, position)
            is WebMessageHolder -> holder.bindWeb(message, position)
            is UnknownMessageHolder -> holder.bindUnknown(message, position)
        }
    }

    // Maps the message type to a view type; other types use the default view type
    override fun getItemViewType(position: Int): Int {
        // For example, messageType 9 yields view type 4 and so an image row. messageType 999
        // yields 92, which onCreateViewHolder has no branch for, so it gets an
        // UnknownMessageHolder like any unmapped type.
        return when (messageList[position].messageType) {
            1 -> 2
            9 -> 4
            8 -> 17
            999 -> 92
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The unknown row reuses the text layout, which supplies the tv_time and tv_content views
        // its holder looks up.
        return when (viewType) {
            2 -> TextMessageHolder(inflater.inflate(LayoutRes.im_item_system_message_text, parent, false))
            4 -> ImageMessageHolder(inflater.inflate(LayoutRes.im_item_system_message_image, parent, false))
            17 -> WebMessageHolder(inflater.inflate(LayoutRes.im_item_system_message_web, parent, false))
            else -> UnknownMessageHolder(inflater.inflate(LayoutRes.im_item_system_message_text, parent, false))
        }
    }

    inner class TextMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(ViewIds.tv_time)
        val contentView: TextViewCompat = itemView.findViewById(ViewIds.tv_content)

        fun bindText(message: SystemMessage, position: Int) {
            // When the first element is not a TIMTextElem the cast yields null, and nothing in the
            // row is updated.
            val elem = message.timMessage.getElement(0) as? TIMTextElem
            elem?.let {
                contentView.setTextCompat(it.text, maxWidth)
                if (message.hasTime) {
                    timeView.visibility = View.VISIBLE
                    timeView.text = message.displayTime
                } else {
                    timeView.visibility = View.GONE
                }
                // The long press passes the text, the message and the bind-time position to the
                // presenter's menu; returning true consumes the event so no click follows.
                contentView.setOnLongClickListener { _ ->
                    presenter.showMessageMenu(it.text, message, position)
                    true
                }
            }
        }
    }

    inner class ImageMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(ViewIds.tv_time)
        val imageView: ImageView = itemView.findViewById(ViewIds.iv_image)
        /**
         * Built once per holder: the default options from ImageOptionsProvider plus a center crop
         * and 16-pixel rounded corners on all sides with no margin.
         */
        val options = ImageOptionsProvider.defaultOptions(context).transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(16, 0))) as RequestOptions

        fun bindImage(message: SystemMessage, position: Int) {
            val elem = message.timMessage.getElement(0) as? TIMCustomElem
            elem?.let {
                // The custom element's bytes are decoded with the platform default charset and
                // parsed as JSON. optString gives an empty string when url is absent, and that
                // string is passed on to Glide and the presenter as is.
                val json = JSONObject(String(it.data))
                val url = json.optString("url")
                Glide.with(context).load(url).apply(options).into(imageView)
                if (message.hasTime) {
                    timeView.visibility = View.VISIBLE
                    timeView.text = message.displayTime
                } else {
                    timeView.visibility = View.GONE
                }
                // A tap opens the image pager with the same url as both arguments; a long press
                // opens the image menu and consumes the event.
                imageView.setOnClickListener { _ ->
                    presenter.openImagePager(url, url)
                }
                imageView.setOnLongClickListener { _ ->
                    presenter.showImageMenu(url, message, position)
                    true
                }
            }
        }
    }

    inner class WebMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(ViewIds.tv_time)
        val webLayout: LinearLayout = itemView.findViewById(ViewIds.ll_web)
        val iconView: ImageView = itemView.findViewById(ViewIds.iv_image)
        val contentView: TextView = itemView.findViewById(ViewIds.tv_content)
        /**
         * The placeholder, error and null-fallback states all show the default avatar, and only
         * the top corners are rounded.
         */
        val options = RequestOptions().placeholder(DrawableIds.ic_default_avatar)
                .error(DrawableIds.ic_default_avatar).fallback(DrawableIds.ic_default_avatar).transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(16, 0, RoundedCornersTransformation.CornerType.TOP))) as RequestOptions

        fun bindWeb(message: SystemMessage, position: Int) {
            val elem = message.timMessage.getElement(0) as? TIMCustomElem
            elem?.let {
                val json = JSONObject(String(it.data))
                val url = json.optString("url")
                val icon = json.optString("icon")
                val content = json.optString("content")
                // optString returns an empty string rather than null for a missing key, so a web
                // message without content hides the text view.
                if (content.isNullOrEmpty()) {
                    contentView.visibility = View.GONE
                } else {
                    contentView.visibility = View.VISIBLE
                    contentView.text = content
                }
                Glide.with(context).load(icon).apply(options).into(iconView)
                if (message.hasTime) {
                    timeView.visibility = View.VISIBLE
                    timeView.text = message.displayTime
                } else {
                    timeView.visibility = View.GONE
                }
                // Only the enclosing layout is clickable, and it opens the url read at bind time.
                webLayout.setOnClickListener { _ ->
                    presenter.openWebPage(url)
                }
            }
        }
    }

    inner class UnknownMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(ViewIds.tv_time)
        val contentView: TextViewCompat = itemView.findViewById(ViewIds.tv_content)

        fun bindUnknown(message: SystemMessage, position: Int) {
            // Shows a fixed string whatever the message body is; no click handlers are set and
            // position is not used.
            contentView.text = context.getString(StringRes.single_chat_unknown_type)
            if (message.hasTime) {
                timeView.visibility = View.VISIBLE
                timeView.text = message.displayTime
            } else {
                timeView.visibility = View.GONE
            }
        }
    }
}
