/*
 * Adapter for a ranking list that shows the current user's card at position 0 and a compact row
 * for every entry after it. Entries arrive through updateRankList, which puts the current user's
 * entry (matched on SettingsStore.userId) in front and then appends the whole list, so that user
 * appears twice. onBindViewHolder fills each row with a Glide-loaded avatar, labels built by
 * buildStyledText and a badge chosen from the grade string. A tap on a row's like view hands the
 * model and its adapter position to the block callback, while a tap on an avatar opens a profile
 * only when context is a LarkRankActivity.
 */
package me.zennerel.larkmodule.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.core.SettingsStore
import app.model.types.Gender
import user.profile.UserProfileLauncher
import app.util.UiUtils
import app.prefs.DrawableIds
import app.call.R
import app.prefs.ViewIds
import com.bumptech.glide.Glide
import me.zennerel.core.model.lark.LarkRankModel
import me.zennerel.larkmodule.activity.LarkRankActivity
import me.zennerel.larkmodule.widget.RoundFourImageView

/**
 * block receives the tapped row's model and its adapter position, which counts the self row at
 * index 0.
 */
class LarkRankAdapter(val context: Context, val block: (LarkRankModel, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the self row followed by the full list, so its indices are adapter positions; it is
     * only ever added to.
     */
    private var rankList: ArrayList<LarkRankModel> = ArrayList()

    companion object {
        const val VIEW_TYPE_SELF            = 1
        const val VIEW_TYPE_ALL             = 2
    }

    // The first row holds the current user's own rank card
    override fun getItemViewType(position: Int): Int {
        // The type depends only on position, so if no entry matched the current user, the first
        // list entry is drawn with the self layout.
        return when (position) {
            0 -> VIEW_TYPE_SELF
            else -> VIEW_TYPE_ALL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_SELF -> {
                val view = inflater.inflate(R.layout.lark_item_rank_self, parent, false)
                SelfViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.lark_item_rank_all, parent, false)
                RankViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SelfViewHolder -> {
                val model = rankList[position]
                Glide.with(context).load(buildAvatarUrl(model.avatar, 54, context)).apply(getRequestOptions()).into(holder.iv_self_avatar)
                // The gender flag is true only when the model's gender equals Gender.MALE.code.
                holder.iv_self_avatar.gender = model.gender == Gender.MALE.code
                holder.iv_self_avatar.rankColor = true
                holder.iv_self_avatar.setOnClickListener { showUserProfile(model.userId) }
                holder.tv_self_name.text = model.name
                holder.tv_desc.text = model.desc
                holder.iv_self_score.setImageResource(getSelfRankBadgeRes(model.grade))
                holder.tv_self_rank.text = buildStyledText("名次", model.rank, 16f)
                holder.tv_self_grab_count.text = buildStyledText("抢到", model.challengeTotal, 16f)
                holder.tv_self_success_count.text = buildStyledText("成功", model.passingTotal, 16f)

                // A giftTotal of zero or less hides the gift label entirely instead of showing
                // "0".
                if (model.giftTotal > 0) {
                    holder.tv_self_gift_count.text = buildStyledText("笔芯", model.giftTotal, 16f)
                } else {
                    holder.tv_self_gift_count.visibility = View.GONE
                }
            }
            is RankViewHolder -> {
                val model = rankList[position]
                // Ranks 1 to 3 get a medal image only when passingTotal is above zero; a rank of 2
                // with passingTotal 0 shows the text "2" instead. getRankDrawable is only reached
                // for ranks 1 to 3.
                if (model.rank in 1..3 && model.passingTotal > 0) {
                    holder.iv_rank.visibility = View.VISIBLE
                    holder.tv_rank.visibility = View.GONE
                    holder.iv_rank.setImageResource(getRankDrawable(model.rank))
                } else {
                    holder.iv_rank.visibility = View.GONE
                    holder.tv_rank.visibility = View.VISIBLE
                    holder.tv_rank.text = model.rank.toString()
                }

                Glide.with(context).load(buildAvatarUrl(model.avatar, 40, context)).apply(getRequestOptions()).into(holder.iv_avatar)
                holder.iv_avatar.gender = model.gender == Gender.MALE.code
                holder.iv_avatar.setOnClickListener { showUserProfile(model.userId) }
                holder.tv_name.text = model.name
                holder.tv_grab_count.text = buildStyledText("抢到", model.challengeTotal, 14f)
                holder.tv_success_count.text = buildStyledText("成功", model.passingTotal, 14f)
                holder.iv_score.setImageResource(getRankBadgeRes(model.grade))

                // Three states, checked in order: an entry already liked shows the disabled
                // background and cannot be tapped; an entry that is neither a followee nor the
                // current user is tappable; any other entry keeps its space but is hidden and
                // disabled.
                if (model.likeSuccess) {
                    holder.tv_like.visibility = View.VISIBLE
                    holder.tv_like.background = ContextCompat.getDrawable(context, DrawableIds.lark_rank_like_disable)
                    holder.tv_like.isEnabled = false
                } else if (!model.isFollowee && model.userId != SettingsStore.userId) {
                    holder.tv_like.visibility = View.VISIBLE
                    holder.tv_like.background = ContextCompat.getDrawable(context, DrawableIds.lark_rank_like_enable)
                    holder.tv_like.isEnabled = true
                } else {
                    holder.tv_like.visibility = View.INVISIBLE
                    holder.tv_like.isEnabled = false
                }

                // The listener is attached in every state, and only the isEnabled value set above
                // decides whether a tap reaches it. The position is the one from this bind: for a
                // list [A, B, C] where B is the current user, rankList is [B, A, B, C] and a tap
                // on C's row passes index 3.
                holder.tv_like.setOnClickListener {
                    block.invoke(rankList[position], position)
                }
            }
        }
    }

    // Renders "<tag> <value>" with the value in white at the given sp size; the value starts after the two-character tag and a space
    private fun buildStyledText(tag: String, value: Int, bold: Float): SpannableStringBuilder {
        // A colour span subclass that also sets the paint's text size, so one span makes the value
        // both white and larger. The size comes from the bold argument in sp, converted to pixels.
        val sizeSpan = object : ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white)) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.textSize = UiUtils.spToPx(context, bold).toFloat()
            }
        }
        val text = "$tag $value"
        val spannable = SpannableStringBuilder(text)
        // The span covers the value's digits: for "名次 12", it runs from index 3 to index 5.
        spannable.setSpan(sizeSpan, 3, value.toString().length + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun getRankDrawable(rank: Int): Int {
        return when (rank) {
            1 -> DrawableIds.lark_rank_first
            2 -> DrawableIds.lark_rank_second
            else -> DrawableIds.lark_rank_third
        }
    }

    private fun getRankBadgeRes(grade: String): Int {
        // Grades are matched exactly, so any other string, including lowercase or empty, falls
        // back to the C badge.
        return when (grade) {
            "S" -> DrawableIds.lark_rank_s
            "SSS" -> DrawableIds.lark_rank_sss
            "A" -> DrawableIds.lark_rank_a
            "B" -> DrawableIds.lark_rank_b
            else -> DrawableIds.lark_rank_c
        }
    }

    private fun getSelfRankBadgeRes(grade: String): Int {
        // Mirrors getRankBadgeRes but returns the larger self-card drawables.
        return when (grade) {
            "S" -> DrawableIds.lark_rank_self_s
            "SSS" -> DrawableIds.lark_rank_self_sss
            "A" -> DrawableIds.lark_rank_self_a
            "B" -> DrawableIds.lark_rank_self_b
            else -> DrawableIds.lark_rank_self_c
        }
    }

    private fun showUserProfile(userId: Int) {
        // A null context is skipped by the let, but a non-null context of any other type makes
        // this cast throw.
        val activity = context as LarkRankActivity?
        activity?.let {
            val launcher = UserProfileLauncher.fromActivity(it)
            launcher.withTuid(userId)
            launcher.navigateFromActivity()
        }
    }

    /**
     * A null list changes nothing. Only the first entry matching the current user is copied to the
     * front. Entries are appended to whatever is already held, and nothing is cleared first.
     */
    fun updateRankList(list: List<LarkRankModel>?) {
        list?.apply {
            // The current user's entry is put in front as the self row, in addition to its place in the list
            for (model in this) {
                if (model.userId == SettingsStore.userId) {
                    rankList.add(0, model)
                    break
                }
            }
            rankList.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        // The count includes the copied self row, so it is one more than the list size whenever a
        // match was found.
        return rankList.size
    }

    /**
     * Caches the self card's views once per inflated layout, so binding does no lookups.
     */
    class SelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_self_avatar: RoundFourImageView = itemView.findViewById(ViewIds.iv_self_avatar)
        var tv_self_name: TextView = itemView.findViewById(ViewIds.tv_self_name)
        var iv_self_score: ImageView = itemView.findViewById(ViewIds.iv_self_score)
        var tv_desc: TextView = itemView.findViewById(ViewIds.tv_desc)
        var tv_self_rank: TextView = itemView.findViewById(ViewIds.tv_self_rank)
        var tv_self_grab_count: TextView = itemView.findViewById(ViewIds.tv_self_grab_count)
        var tv_self_success_count: TextView = itemView.findViewById(ViewIds.tv_self_success_count)
        var tv_self_gift_count: TextView = itemView.findViewById(ViewIds.tv_self_gift_count)
    }

    /**
     * Caches the views of a standard row, including both the medal image and the text rank, since
     * binding toggles between them.
     */
    class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_rank: ImageView = itemView.findViewById(ViewIds.iv_rank)
        var tv_rank: TextView = itemView.findViewById(ViewIds.tv_rank)
        var iv_avatar: RoundFourImageView = itemView.findViewById(ViewIds.iv_avatar)
        var tv_name: TextView = itemView.findViewById(ViewIds.tv_name)
        var iv_score: ImageView = itemView.findViewById(ViewIds.iv_score)
        var tv_like: TextView = itemView.findViewById(ViewIds.tv_like)
        var tv_grab_count: TextView = itemView.findViewById(ViewIds.tv_grab_count)
        var tv_success_count: TextView = itemView.findViewById(ViewIds.tv_success_count)
    }
}
