/*
 * Renders a live room's chat list, where each message's msgType chooses both the row layout and
 * how the row is filled. getItemViewType returns msgType unchanged, and onCreateViewHolder maps it
 * to one of seven empty holder subclasses. onBindViewHolder then switches on the holder's class to
 * build styled text, image spans or game animations. Several branches write results back onto the
 * LiveMessage (textMargin, count, diceAnimPlayed), so the same values are reused when a recycled
 * row is bound again. setUserIds should be called before binding, because formatName and
 * bindUserInfo compare against the stored self and owner ids.
 */
package live.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v4.content.ContextCompat
import app.base.Bindable
import app.base.FrameAnimationView
import app.base.SimpleListAdapter
import app.drawable.DrawableIds
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.StringRes
import app.drawable.ViewIds
import app.model.types.Gender
import app.ui.BaseViewHolder
import app.ui.CenteredImageSpan
import app.util.TimeFormatter
import app.util.getDrawableWithBounds
import android.text.style.LeadingMarginSpan.Standard as LeadingMarginSpan
import kotlin.random.Random
import me.zennerel.common.widget.LevelCardView
import me.zennerel.core.model.live.LiveUser
import me.zennerel.live.model.LiveMessage
import me.zennerel.live.widget.GameAnimImageView

/**
 * The four callbacks are how rows report taps. onUserNameClick fires from the name and badge row,
 * onMessageClick from guide rows, onRedEnvelopeClick from red envelope rows, and
 * onMessageUserClick from tips and level-up rows, which pass 0 when the message has no user.
 */
class LiveChatAdapter(data: List<LiveMessage>, context: Context, val onUserNameClick: (uid: Int) -> Unit,
        val onMessageClick: (message: LiveMessage) -> Unit, val onMessageUserClick: (uid: Int) -> Unit,
        val onRedEnvelopeClick: () -> Unit) : SimpleListAdapter<LiveMessage, BaseViewHolder>(data, context) {

    /**
     * Both ids start at 0 and stay there until setUserIds is called; bindUserInfo and formatName
     * read them on every bind.
     */
    private var selfUserId = 0
    private var ownerUserId = 0
    /**
     * The two gender colours fill the v_gender bar, and the two text colours tint tips rows by
     * style.
     */
    private val maleColor = Color.parseColor("#4ccdde")
    private val femaleColor = Color.parseColor("#ec82f9")
    private val alertTextColor = Color.parseColor("#f68598")
    private val warmTextColor = Color.parseColor("#f6ad5f")

    /**
     * These are indexed directly by the rolled value, so a six-sided result must be in 0..5.
     */
    private val diceResultIds = intArrayOf(DrawableIds.live_dice_result_1, DrawableIds.live_dice_result_2,
            DrawableIds.live_dice_result_3, DrawableIds.live_dice_result_4, DrawableIds.live_dice_result_5,
            DrawableIds.live_dice_result_6)

    /**
     * These seven frames are used only while a die animates; the final face comes from
     * diceResultIds.
     */
    private val diceFrameIds = intArrayOf(DrawableIds.live_dice_frame_1, DrawableIds.live_dice_frame_2,
            DrawableIds.live_dice_frame_3, DrawableIds.live_dice_frame_4, DrawableIds.live_dice_frame_5,
            DrawableIds.live_dice_frame_6, DrawableIds.live_dice_frame_7)

    /**
     * Lantern and finger games use the same array for their animation frames and their final
     * result. Their sizes (2 and 3) match the counts chosen in the DiceViewHolder branch.
     */
    private val lanternIds = intArrayOf(DrawableIds.live_lantern_on, DrawableIds.live_lantern_off)

    private val fingerIds = intArrayOf(DrawableIds.live_finger_1, DrawableIds.live_finger_2, DrawableIds.live_finger_3)

    /**
     * The icon is loaded once when the adapter is built and then shared by the span in every red
     * envelope row.
     */
    private val redEnvelopeIcon = getDrawableWithBounds(DrawableIds.live_item_chat_red_envelope, context)

    var enabled = true

    /**
     * The raw msgType is the view type, so onCreateViewHolder must know every code that needs its
     * own layout; any unknown code gets the plain text layout.
     */
    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        return message.msgType
    }

    /**
     * A null id is stored as 0. So until real ids arrive, a user whose id is 0 counts as both self
     * and owner.
     */
    fun setUserIds(selfUserId: Int?, ownerUserId: Int?) {
        this.selfUserId = selfUserId ?: 0
        this.ownerUserId = ownerUserId ?: 0
    }

    /**
     * Each branch gets views with findViewById on every bind instead of caching them in the
     * holder. Tips and level-up rows do not call bindUserInfo; the other user-bearing rows skip
     * everything when message.user is null.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val message = getItem(position)
        when (holder) {
            is TipsViewHolder -> {
                // The holder is only created for type 12, so this check passes whenever the branch
                // runs.
                if (message.msgType == 12) {
                    // Style 1 gets the link-request background with white text, style 3 the alert
                    // colour, and any other style the warm colour.
                    when (message.style) {
                        1 -> {
                            holder.itemView.findViewById<TextView>(ViewIds.tv_content).setBackgroundResource(DrawableIds.live_chat_message_link_request_bg)
                            holder.itemView.findViewById<TextView>(ViewIds.tv_content).setTextColor(Color.WHITE)
                        }
                        3 -> {
                            holder.itemView.findViewById<TextView>(ViewIds.tv_content).setBackgroundResource(DrawableIds.live_chat_message_text_bg)
                            holder.itemView.findViewById<TextView>(ViewIds.tv_content).setTextColor(alertTextColor)
                        }
                        else -> {
                            holder.itemView.findViewById<TextView>(ViewIds.tv_content).setBackgroundResource(DrawableIds.live_chat_message_text_bg)
                            holder.itemView.findViewById<TextView>(ViewIds.tv_content).setTextColor(warmTextColor)
                        }
                    }
                    holder.itemView.findViewById<TextView>(ViewIds.tv_content).text = message.content
                    // Clearing movementMethod makes the content act as plain text, so a tap
                    // reaches the click listener set below.
                    holder.itemView.findViewById<TextView>(ViewIds.tv_content).movementMethod = null
                }
                holder.itemView.findViewById<TextView>(ViewIds.tv_content).setOnClickListener {
                    // The listener is set again on every bind, so a recycled row reports the user
                    // of the message now bound to it.
                    onMessageUserClick(message.user?.userId ?: 0)
                }
            }
            is TextViewHolder -> {
                message.user?.apply {
                    bindUserInfo(this, holder)

                    // Measure the level badges once so the text can be indented past them
                    if (message.textMargin == 0) {
                        // measure(0, 0) passes an unspecified spec, which gives the badge row's
                        // natural width. The width is cached on the message, so each message is
                        // measured only once unless the result was 0.
                        holder.itemView.findViewById<LinearLayout>(ViewIds.ll_guest_level).measure(0, 0)
                        message.textMargin = holder.itemView.findViewById<LinearLayout>(ViewIds.ll_guest_level).measuredWidth
                    }
                    val spannable = SpannableString(message.content)
                    spannable.setSpan(LeadingMarginSpan(1, message.textMargin), 0, spannable.length, 0)
                    holder.itemView.findViewById<TextView>(ViewIds.tv_content).text = spannable
                }
            }
            is DiceViewHolder -> {
                message.user?.apply {
                    bindUserInfo(this, holder)
                    // count is the number of possible outcomes: 2 for type 32 (lantern), 3 for
                    // type 33 (finger), and 6 for every other type sent here (type 30).
                    val count = when (message.msgType) {
                        32 -> 2
                        33 -> 3
                        else -> 6
                    }
                    // An out-of-range count is replaced by a random one and stored on the message,
                    // so later binds show the same face. For example, type 32 with count 5 becomes
                    // 0 or 1.
                    if (message.count !in 0 until count) {
                        message.count = Random.nextInt(count)
                    }
                    val resultId = when (message.msgType) {
                        32 -> lanternIds[message.count]
                        33 -> fingerIds[message.count]
                        else -> diceResultIds[message.count]
                    }
                    val countId = when (message.msgType) {
                        32 -> lanternIds
                        33 -> fingerIds
                        else -> diceFrameIds
                    }
                    // While an animation is still playing on this view, the bind leaves it alone;
                    // the pending callback will set the final image.
                    if (!holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice).isRunning()) {
                        if (message.diceAnimPlayed) {
                            holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice).setBackgroundResource(resultId)
                        } else {
                            // The flag is set before the animation starts. A rebind of this
                            // message then shows the result straight away instead of replaying it.
                            message.diceAnimPlayed = true
                            playDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice), countId, message.msgType) {
                                // The safe call allows for findViewById returning null by the time
                                // the callback runs.
                                holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice)?.setBackgroundResource(resultId)
                            }
                        }
                    }
                }
            }
            is ThreeDiceViewHolder -> {
                message.user?.apply {
                    bindUserInfo(this, holder)
                    // A three-dice message needs exactly three values, each a valid index into
                    // diceResultIds (0..5). Otherwise only the user info is bound. return@apply
                    // leaves just this lambda.
                    if (message.countArray.size != 3) return@apply
                    if (message.countArray.any { it !in diceResultIds.indices }) return@apply
                    val firstResultId = diceResultIds[message.countArray[0]]
                    val secondResultId = diceResultIds[message.countArray[1]]
                    val thirdResultId = diceResultIds[message.countArray[2]]
                    // The three animations start and are checked together, so if any one view is
                    // still running, none of the three is touched.
                    if (!holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice1).isRunning() &&
                            !holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice2).isRunning() &&
                            !holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice3).isRunning()) {
                        if (message.diceAnimPlayed) {
                            holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice1).setBackgroundResource(firstResultId)
                            holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice2).setBackgroundResource(secondResultId)
                            holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice3).setBackgroundResource(thirdResultId)
                        } else {
                            message.diceAnimPlayed = true
                            // All three dice use the six-sided frames, but each ends on its own
                            // result through its own callback.
                            playDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice1), diceFrameIds, message.msgType) {
                                holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice1)?.setBackgroundResource(firstResultId)
                            }
                            playDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice2), diceFrameIds, message.msgType) {
                                holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice2)?.setBackgroundResource(secondResultId)
                            }
                            playDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice3), diceFrameIds, message.msgType) {
                                holder.itemView.findViewById<GameAnimImageView>(ViewIds.iv_dice3)?.setBackgroundResource(thirdResultId)
                            }
                        }
                    }
                }
            }
            is LevelUpViewHolder -> {
                holder.itemView.findViewById<TextView>(ViewIds.tv_content).text = message.content
                holder.itemView.findViewById<TextView>(ViewIds.tv_content).setOnClickListener {
                    onMessageUserClick(message.user?.userId ?: 0)
                }
            }
            is GuideViewHolder -> {
                val iconId: Int
                val bgId: Int
                // Type 20 uses the fresh-user icon and background; types 901 to 905 share the
                // emoji icon and guide background.
                if (message.msgType == 20) {
                    iconId = DrawableIds.live_chat_guide_fresh
                    bgId = DrawableIds.live_chat_message_fresh_bg
                } else {
                    iconId = DrawableIds.live_chat_guide_emoji
                    bgId = DrawableIds.live_chat_message_guide_bg
                }
                // "emoji" and "arrow" are placeholder text that the image spans below cover
                val ssb = SpannableStringBuilder()
                // The placeholder is five characters long, which is why the icon span below covers
                // 0..5.
                ssb.append("emoji")
                ssb.append(message.content)
                ssb.append("arrow")
                val originalEmojiDrawable = ContextCompat.getDrawable(context, iconId)
                // textSize is in pixels, so the emoji is drawn 10 px wider and taller than the
                // text, while the arrow matches the text size.
                val size = holder.itemView.findViewById<TextView>(ViewIds.tv_content).textSize.toInt()
                originalEmojiDrawable?.setBounds(0, 0, size + 10, size + 10)
                val originalArrowDrawable = ContextCompat.getDrawable(context, DrawableIds.live_chat_guide_arrow)
                originalArrowDrawable?.setBounds(0, 0, size, size)
                originalEmojiDrawable?.apply {
                    // If a drawable cannot be loaded, its span is skipped and the placeholder word
                    // stays visible as plain text.
                    ssb.setSpan(CenteredImageSpan(this), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                originalArrowDrawable?.apply {
                    // The arrow span starts just past the content. For content "hi" the text is
                    // "emojihiarrow" (length 12), so the arrow covers 7..12.
                    ssb.setSpan(CenteredImageSpan(this), 5 + message.content.length, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.itemView.findViewById<TextView>(ViewIds.tv_content).text = ssb
                holder.itemView.findViewById<TextView>(ViewIds.tv_content).setBackgroundResource(bgId)
                holder.itemView.findViewById<TextView>(ViewIds.tv_content).setOnClickListener { onMessageClick(message) }
            }
            is RedEnvelopeViewHolder -> {
                message.user?.apply {
                    bindUserInfo(this, holder)

                    if (message.textMargin == 0) {
                        // This uses the same once-per-message badge measurement as text rows, and
                        // it runs before the packet check, so textMargin is cached even when there
                        // is no packet.
                        holder.itemView.findViewById<LinearLayout>(ViewIds.ll_guest_level).measure(0, 0)
                        message.textMargin = holder.itemView.findViewById<LinearLayout>(ViewIds.ll_guest_level).measuredWidth
                    }
                    val packet = message.packet ?: return@apply
                    // Packet type 2 and every type other than 3 only insert the sender's name.
                    // Type 3 also inserts the total and the formatted wait time.
                    val tips = when (packet.type) {
                        2 -> context.getString(StringRes.live_lucky_red_envelope_hint, this.name)
                        3 -> context.getString(StringRes.live_timed_red_envelope_hint, this.name,
                                packet.total, TimeFormatter.format(packet.waitTime))
                        else -> context.getString(StringRes.live_ordinary_red_envelope_hint, this.name)
                    }
                    // " packet" is placeholder text that the red envelope icon span covers
                    val ssb = SpannableStringBuilder()
                    ssb.append(tips)
                    ssb.append(" packet")
                    // The span skips the leading space and covers the six letters of "packet". For
                    // tips of length 10, " packet" fills 10..17 and the icon covers 11..17, so a
                    // space stays before the icon.
                    ssb.setSpan(CenteredImageSpan(redEnvelopeIcon), tips.length + 1, tips.length + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ssb.append(" > ")
                    // The margin span is applied after " > " is appended, so it covers the whole
                    // text including the trailing marker.
                    ssb.setSpan(LeadingMarginSpan(1, message.textMargin), 0, ssb.length, 0)
                    holder.itemView.findViewById<TextView>(ViewIds.tv_content).text = ssb
                    holder.itemView.findViewById<TextView>(ViewIds.tv_content).setOnClickListener { onRedEnvelopeClick.invoke() }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            12 -> {
                val view = inflater.inflate(LayoutIds.live_item_chat_message_tips, parent, false)
                TipsViewHolder(view)
            }
            19 -> {
                val view = inflater.inflate(LayoutIds.live_item_chat_message_level_upgrade, parent, false)
                LevelUpViewHolder(view)
            }
            // Type 20 and codes 901 to 905 share one guide layout; the bind step tells 20 apart
            // from the rest.
            20, 901, 902, 903, 904, 905 -> {
                val view = inflater.inflate(LayoutIds.live_item_chat_message_guide, parent, false)
                GuideViewHolder(view)
            }
            // Lantern (32) and finger (33) games reuse the single-die layout; only type 31 uses
            // the three-dice layout.
            30, 32, 33 -> {
                val view = inflater.inflate(LayoutIds.live_item_chat_message_dice, parent, false)
                DiceViewHolder(view)
            }
            31 -> {
                val view = inflater.inflate(LayoutIds.live_item_chat_message_dice_three, parent, false)
                ThreeDiceViewHolder(view)
            }
            35 -> {
                val view = inflater.inflate(LayoutIds.live_item_chat_message_send_red_envelope, parent, false)
                RedEnvelopeViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(LayoutIds.live_item_chat_message_text, parent, false)
                TextViewHolder(view)
            }
        }
    }

    /**
     * The callback is wired to the listener's prepare(), so it runs whenever FrameAnimationView
     * calls prepare(). recycle() does nothing here. msgType is passed through to startAnimation
     * unchanged.
     */
    fun playDiceAnimation(frameView: FrameAnimationView, frames: IntArray, msgType: Int, callback: () -> Unit) {
        frameView.setAnimationListener(object : Bindable {
            override fun prepare() {
                callback.invoke()
            }

            override fun recycle() {
            }
        })
        frameView.startAnimation(frames, msgType)
    }

    /**
     * A name matching selfUserId is replaced by the fixed label shown. Any other name longer than
     * 10 characters is cut to 10 and given "...", so "abcdefghijkl" becomes "abcdefghij...". A
     * null uid never matches, because selfUserId is a non-null Int.
     */
    fun formatName(uid: Int?, name: String): String {
        var ret = name
        if (selfUserId == uid) {
            ret = "我"
        } else if (ret.length > 10) {
            ret = ret.substring(0, 10) + "..."
        }
        return ret
    }

    fun bindUserInfo(user: LiveUser, holder: BaseViewHolder) {
        // Only these four holder types are handled, since only they are bound with user info here.
        // Any other holder type is left unchanged.
        if (holder is TextViewHolder || holder is DiceViewHolder || holder is ThreeDiceViewHolder || holder is RedEnvelopeViewHolder) {
            // For the owner, only the owner tag shows and every other badge and the gender bar are
            // hidden. The name is still set below.
            if (ownerUserId == (user.userId)) {
                holder.itemView.findViewById<TextView>(ViewIds.tv_owner).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(ViewIds.tv_manager).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(ViewIds.tv_cp_level).visibility = View.GONE
                holder.itemView.findViewById<TextView>(ViewIds.tv_guard).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(ViewIds.tv_krypton_level).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(ViewIds.tv_fresh_level).visibility = View.GONE
                holder.itemView.findViewById<View>(ViewIds.v_gender).visibility = View.GONE
            } else {
                holder.itemView.findViewById<TextView>(ViewIds.tv_owner).visibility = View.GONE
                if (user.isManager) {
                    holder.itemView.findViewById<TextView>(ViewIds.tv_manager).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<TextView>(ViewIds.tv_manager).visibility = View.GONE
                }
                if (user.cpLevel > 0) {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_cp_level).level = user.cpLevel
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_cp_level).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_cp_level).visibility = View.GONE
                }
                // The guard tag shows only when there is no cp level, so a cp level card takes its
                // place.
                if (user.isGuard && user.cpLevel == 0) {
                    holder.itemView.findViewById<TextView>(ViewIds.tv_guard).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<TextView>(ViewIds.tv_guard).visibility = View.GONE
                }
                // The elvis binds tighter than the comparison, so a missing level object counts as
                // 0 and the badge is hidden.
                if (user.level?.krypton?.level ?: 0 > 0) {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_krypton_level).level = user.level?.krypton?.level ?: 0
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_krypton_level).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_krypton_level).visibility = View.GONE
                }
                if (user.level?.voice?.level ?: 0 > 0) {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).level = user.level?.voice?.level ?: 0
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.GONE
                }
                if (user.isFresh) {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_fresh_level).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<LevelCardView>(ViewIds.tv_fresh_level).visibility = View.GONE
                }
                holder.itemView.findViewById<View>(ViewIds.v_gender).visibility = View.VISIBLE
                // Any gender code other than female, including unknown ones, gets the male colour.
                if (Gender.FEMALE.code == user.gender) {
                    holder.itemView.findViewById<View>(ViewIds.v_gender).setBackgroundColor(femaleColor)
                } else {
                    holder.itemView.findViewById<View>(ViewIds.v_gender).setBackgroundColor(maleColor)
                }
            }
            // A null name becomes empty, and the trailing ": " separates the name from the message
            // text.
            holder.itemView.findViewById<TextView>(ViewIds.tv_user_name).text = "${formatName(user.userId, user.name ?: "")}: "
            holder.itemView.findViewById<TextView>(ViewIds.tv_user_name).setOnClickListener { onUserNameClick.invoke(user.userId) }
            // The badge row reports the same uid as the name, so tapping a badge behaves like
            // tapping the name.
            holder.itemView.findViewById<LinearLayout>(ViewIds.ll_guest_level).setOnClickListener { onUserNameClick.invoke(user.userId) }
        }
    }

    /**
     * The holder classes add nothing to BaseViewHolder. Only their class matters, to
     * onBindViewHolder's when and the type check in bindUserInfo.
     */
    class TipsViewHolder(itemView: View) : BaseViewHolder(itemView)

    class TextViewHolder(itemView: View) : BaseViewHolder(itemView)

    class DiceViewHolder(itemView: View) : BaseViewHolder(itemView)

    class ThreeDiceViewHolder(itemView: View) : BaseViewHolder(itemView)

    class LevelUpViewHolder(itemView: View) : BaseViewHolder(itemView)

    class GuideViewHolder(itemView: View) : BaseViewHolder(itemView)

    class RedEnvelopeViewHolder(itemView: View) : BaseViewHolder(itemView)
}
