/*
 * Supplies profile cards to a SwipeCardLayout, creating or reusing one card view per CardModel and
 * binding its user and audio data. getView reuses a convertView through the CardViewHolder kept in
 * its tag, and bindCard then sets visibility, text and images and wires the click listeners. Taps
 * are not handled here: they call the constructor's lambdas with the card index and the
 * left-or-right Boolean read from the card view's tag.
 */
package app.discovery.card

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.call.DrawableRes
import app.call.ViewIds
import keep.peiwo.peiwo.R
import app.core.AppState
import app.model.types.Gender
import me.zennerel.core.model.main.CardModel
import me.zennerel.discovery.widget.SwipeCardLayout
import me.zennerel.discovery.widget.SwipeCardView

class CardAdapter : SwipeCardLayout.CardAdapter {
    private val layoutInflater: LayoutInflater

    private val data: List<CardModel>

    private val context: Context

    /**
     * Receives the card index and the Boolean stored under ViewIds.discovery_left_or_right on the
     * card view.
     */
    private val toUserInfo: ((Int, boolean: Boolean) -> Unit)

    private val toLiveRoom: (String) -> Unit

    private val swipeCardUp: (Boolean) -> Unit

    private val playAudio: ((Int, CardModel.AudioInfo, view: SwipeCardView) -> Unit)

    /**
     * Records the index most recently passed to getView and is overwritten on every bind.
     */
    var position = 0

    constructor(
        context: Context,
        data: List<CardModel>,
        toUserInfo: ((Int, boolean: Boolean) -> Unit),
        toLiveRoom: (String) -> Unit,
        swipeCardUp: (Boolean) -> Unit,
        playAudio: ((Int, CardModel.AudioInfo, view: SwipeCardView) -> Unit)
    ) : super() {
        this.context = context
        this.layoutInflater = LayoutInflater.from(context)
        this.data = data
        this.toUserInfo = toUserInfo
        this.toLiveRoom = toLiveRoom
        this.swipeCardUp = swipeCardUp
        this.playAudio = playAudio
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(index: Int): CardModel {
        return data[index]
    }

    /**
     * The list index doubles as the id, so ids follow positions rather than card contents.
     */
    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: CardViewHolder
        position = index
        val view: View
        if (convertView != null) {
            view = convertView
            // Reused views must come from this adapter, since the tag is cast to CardViewHolder
            // without a check.
            holder = convertView.tag as CardViewHolder
        } else {
            view = layoutInflater.inflate(R.layout.discovery_item_card, parent, false)
            holder = CardViewHolder(view)
            view.tag = holder
        }
        bindCard(holder, index)
        return view
    }

    private fun bindCard(holder: CardViewHolder, index: Int) {
        // When card.user is null, every user field is left as it was and only the audio section
        // below is bound.
        val card = data[index]
        val user = card.user
        if (user != null) {
            holder.cardView.ll_card.setPadding(
                holder.cardView.ll_card.paddingLeft,
                holder.cardView.ll_card.paddingTop,
                holder.cardView.ll_card.paddingRight,
                holder.cardView.ll_card.paddingBottom
            )
            // A photo tap opens the live room when user.liveId is set and the profile otherwise;
            // the album label shows only when photos exist.
            if (!user.photos.isNullOrEmpty()) {
                holder.cardView.iv_avatar.setData(
                    user.photos,
                    holder.cardView,
                    {
                        if (user.liveId.isNullOrEmpty()) {
                            // The tag must already hold a Boolean when a tap arrives; a missing
                            // tag makes this non-null cast throw.
                            val isRightTag =
                                holder.cardView.getTag(ViewIds.discovery_left_or_right) as Boolean
                            toUserInfo(index, isRightTag)
                        } else {
                            toLiveRoom(user.liveId)
                        }
                    }
                )
                holder.cardView.tv_album.visibility = View.VISIBLE
            } else {
                holder.cardView.tv_album.visibility = View.GONE
            }
            if (user.liveId.isNullOrEmpty()) {
                holder.cardView.tv_living.visibility = View.GONE
            } else {
                holder.cardView.tv_living.visibility = View.VISIBLE
            }

            if (user.isFresh) {
                holder.cardView.tv_mengxin.visibility = View.VISIBLE
            } else {
                holder.cardView.tv_mengxin.visibility = View.GONE
            }

            // Any gender code other than Gender.MALE.code, including an unknown one, gets the
            // female icon and audio bar.
            if (user.gender == Gender.MALE.code) {
                holder.cardView.iv_gender.setImageResource(DrawableRes.gender_male)
                holder.cardView.fl_audio.background =
                    ContextCompat.getDrawable(context, DrawableRes.shape_audio_bar_male)
            } else {
                holder.cardView.iv_gender.setImageResource(DrawableRes.gender_female)
                holder.cardView.fl_audio.background =
                    ContextCompat.getDrawable(context, DrawableRes.shape_audio_bar_female)
            }

            // Names over 10 characters are cut, so ABCDEFGHIJKL shows as ABCDEFGHIJ..., and a null
            // name shows as an empty string.
            holder.cardView.tv_user_name.text = """${user.name.ellipsize(10)}"""

            holder.cardView.tv_birthday.text = """${user.age}  ${user.constellation}"""

            holder.cardView.setOnClickListener {
                val isRightTag = holder.cardView.getTag(ViewIds.discovery_left_or_right) as Boolean
                toUserInfo(index, isRightTag)
            }
            holder.cardView.iv_like.setOnClickListener {
                // The liked image is swapped in only while AppState.isBackground is true;
                // swipeCardUp runs either way.
                if (AppState.isBackground) {
                    holder.cardView.iv_like.setImageResource(DrawableRes.discovery_liked)
                }
                val isRightTag =
                    holder.cardView.getTag(ViewIds.discovery_left_or_right) as Boolean
                swipeCardUp(isRightTag)
            }
        }

        // INVISIBLE keeps the audio bar's space in the layout, so the card layout does not shift
        // between cards with and without audio.
        if (card.audio == null) {
            holder.cardView.fl_audio.visibility = View.INVISIBLE
        } else {
            holder.cardView.fl_audio.visibility = View.VISIBLE
            val audio = card.audio
            audio?.let {
                // The duration shows as the number followed by a double quote, so a length of 15
                // gives 15".
                holder.cardView.tv_duration.text = "${audio.length}\""
                holder.cardView.fl_audio.setOnClickListener { view ->
                    playAudio(index, audio, holder.cardView)
                }
            }
        }

    }

    /**
     * Returns an empty string for null; otherwise it returns the first size characters plus three
     * dots when the text is longer than size, or the text unchanged.
     */
    private fun String?.ellipsize(size: Int = 10) : String {
        return if (this == null) {
            ""
        } else {
            if (this.length > size) {
                "${this.substring(0, size)}..."
            } else {
                this
            }
        }
    }

    /**
     * Holds the SwipeCardView looked up once per inflated view; getView keeps the holder in the
     * view's tag so that reuse skips findViewById.
     */
    private inner class CardViewHolder(val itemView: View) {

        var cardView: SwipeCardView = itemView.findViewById(ViewIds.swipe_card_view)

    }

}
