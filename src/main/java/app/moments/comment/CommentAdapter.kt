/*
 * Shows a moment's comments in a RecyclerView and turns each comment into a row with avatar, name,
 * time, floor tag, like state, text, voice clip and, for replies, a quoted parent. The rows come
 * from commentList, which the insert, remove, replace and append methods change before notifying
 * the adapter. replaceComments also records momentId, which the voice playback calls use. The view
 * holder reads the adapter's context, presenter and helpers, and hands every user action (like,
 * reply, report, more menu, voice play) to the presenter. Binding also writes to the Comment
 * objects: the user flags, commentType, attitude and likersTotal.
 */
package app.moments.comment

import android.content.Context
import app.base.buildAvatarUrl
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.core.SettingsStore
import app.model.types.Gender
import app.util.TimeFormatter
import app.moments.R.color as ColorResources
import app.res.DrawableIds
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import app.moments.ui.MomentsCommentPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import me.zennerel.common.widget.RichTextView
import me.zennerel.core.model.moments.Comment
import java.util.concurrent.TimeUnit

class CommentAdapter(val context: Context, val presenter: MomentsCommentPresenter)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Every row shares these Glide options. The default avatar covers loading, failure and a null
     * URL, and disk caching and the fade-in are both turned off.
     */
    private val requestOptions: RequestOptions = RequestOptions()
            .placeholder(DrawableIds.ic_default_avatar)
            .error(DrawableIds.ic_default_avatar)
            .fallback(DrawableIds.ic_default_avatar)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontAnimate()

    /**
     * A row's adapter position is its index in this list, so any change here must be followed by a
     * notify call.
     */
    var commentList: ArrayList<Comment> = ArrayList()
    /**
     * This stays empty until replaceComments runs, and it is passed as the moment id whenever a
     * row's or a parent's voice clip is played.
     */
    private var momentId: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context)
                .inflate(LayoutResources.moments_item_comment, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder always returns a CommentViewHolder, so this check passes for every
        // row of the single view type.
        if (holder is CommentViewHolder) holder.bind(commentList[position], position)
    }

    override fun getItemCount(): Int {
        return commentList.size
    }

    /**
     * Despite its name, this only raises negative values to 0. It is used to keep like counts from
     * going below zero, e.g. 0 - 1 = -1 becomes 0.
     */
    fun clampPosition(position: Int): Int {
        return if (position < 0) 0 else position
    }

    /**
     * Valid positions are 0 through size, and size appends at the end; anything outside that range
     * is silently ignored. A full refresh rebinds every row, so the positions captured in click
     * lambdas and the position-0 highlight stay correct after rows shift.
     */
    fun insertComment(comment: Comment, position: Int) {
        if (position < 0 || position > commentList.size) return
        commentList.add(position, comment)
        notifyDataSetChanged()
    }

    /**
     * Positions at or past the end are ignored. A full refresh rebinds the rows that moved up, so
     * they capture their new positions.
     */
    fun removeComment(position: Int) {
        if (position >= commentList.size) return
        commentList.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * A null list leaves both the rows and momentId unchanged. An empty list clears the rows and
     * still updates momentId.
     */
    fun replaceComments(list: List<Comment>?, momentId: String) {
        list?.let {
            commentList.clear()
            this.momentId = momentId
            commentList.addAll(it)
            notifyDataSetChanged()
        }
    }

    /**
     * start is read before addAll, so the inserted range begins at the old count: 10 rows plus 5
     * new ones notifies (10, 5). Existing rows keep their positions, so only the new rows are
     * bound. momentId is left unchanged.
     */
    fun appendComments(list: List<Comment>?) {
        list?.let {
            val start = itemCount
            commentList.addAll(it)
            notifyItemRangeInserted(start, it.size)
        }
    }

    /**
     * The icon and the count color change together, so the two like visuals always agree.
     */
    private fun showLiked(ivLike: ImageView, tvLikeNum: TextView) {
        ivLike.setImageResource(DrawableIds.moments_like_selected)
        tvLikeNum.setTextColor(ContextCompat.getColor(context, ColorResources.zennerel_color_c8))
    }

    private fun showUnliked(ivLike: ImageView, tvLikeNum: TextView) {
        ivLike.setImageResource(DrawableIds.moments_like_default)
        tvLikeNum.setTextColor(ContextCompat.getColor(context, ColorResources.zennerel_color_c4))
    }

    /**
     * A count of zero or less shows a fixed text label instead of a number.
     */
    private fun setLikeCount(tvLikeNum: TextView, count: Int) {
        if (count > 0) tvLikeNum.text = "$count"
        else tvLikeNum.text = "赞"
    }

    /**
     * Every bind looks up each view with findViewById again; no view references are cached in the
     * holder.
     */
    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(comment: Comment, position: Int) {
            // These lines copy the comment's anonymous and owner flags onto its user object. When
            // user is null, nothing happens.
            comment.user?.isAnonymous = comment.isAnonymous
            comment.user?.isOwner = comment.isOwner
            // A missing user is looked up as id 0 with an empty name, and the remark store decides
            // what name is shown.
            val name: String = SettingsStore.getRemarkOrDefault(comment.user?.userId ?: 0, comment.user?.name
                ?: "")
            val parent = comment.parent
            // The type is worked out again on every bind: 2 when there is a parent, 1 otherwise.
            // It is written back to the comment and later passed to bindCommentText.
            comment.commentType = if (parent != null) 2 else 1
            val commentType = comment.commentType
            if (commentType == 2) {
                // 二级评论
                parent?.let {
                    it.user?.isOwner = it.isOwner
                    it.user?.isAnonymous = it.isAnonymous
                }
            }
            // Only the first row can be highlighted, when the presenter matches it as the reply
            // target; every other row is white.
            if (position == 0) {
                // A null commentId is compared as "-1".
                if (presenter.isSameReplyComment(comment.commentId ?: "-1")) {
                    itemView.setBackgroundColor(context.resources.getColor(ColorResources.moments_top_comment))
                } else {
                    itemView.setBackgroundColor(context.resources.getColor(android.R.color.white))
                }
            } else {
                itemView.setBackgroundColor(context.resources.getColor(android.R.color.white))
            }
            presenter.setOwnerVisible(itemView.findViewById<ImageView>(IdResources.iv_moment_owner), comment.isHost)
            itemView.findViewById<TextView>(IdResources.tv_comment_name).text = name
            // An empty string is used when there is no avatar. The size 44 goes to buildAvatarUrl,
            // and the placeholder options cover a failed load.
            Glide.with(context)
                    .load(buildAvatarUrl(comment.user?.avatar ?: "", 44, context))
                    .apply(requestOptions)
                    .into(itemView.findViewById<CircleImageView>(IdResources.iv_comment_avatar))
            // A missing gender counts as 0, and any value other than the male code, including 0,
            // shows the female icon.
            if ((comment.user?.gender ?: 0) == Gender.MALE.code) {
                itemView.findViewById<ImageView>(IdResources.iv_comment_gender).setImageResource(DrawableIds.gender_male)
            } else {
                itemView.findViewById<ImageView>(IdResources.iv_comment_gender).setImageResource(DrawableIds.gender_female)
            }
            // The position used here is the one captured at bind time, which is why list changes
            // trigger a rebind.
            itemView.findViewById<CircleImageView>(IdResources.iv_comment_avatar).setOnClickListener {
                presenter.openReportPage(position, comment.isOwner, comment.isAnonymous, comment.user?.userId
                    ?: 0)
            }

            // createdTime is multiplied by 1000 before it is formatted.
            itemView.findViewById<TextView>(IdResources.tv_comment_create_time).text =
                    TimeFormatter.formatTime(comment.createdTime.times(1000))
            val tvFloor = itemView.findViewById<TextView>(IdResources.tv_floor)
            // A floor of 0 or less hides the tag; floor 12 shows "#12".
            if (comment.floor > 0) {
                tvFloor.text = "#%d".format(comment.floor)
                tvFloor.visibility = View.VISIBLE
            } else {
                tvFloor.visibility = View.GONE
            }
            val ivLike = itemView.findViewById<ImageView>(IdResources.iv_comment_like)
            val tvLikeNum = itemView.findViewById<TextView>(IdResources.tv_comment_like_num)
            // Only attitude 1 counts as liked; every other value shows the row as unliked.
            if (comment.attitude == 1) showLiked(ivLike, tvLikeNum)
            else showUnliked(ivLike, tvLikeNum)
            setLikeCount(tvLikeNum, comment.likersTotal)
            // throttleFirst lets only the first tap in each one-second window through. Both
            // branches update the comment and the view before calling the presenter. Unliking
            // drops the count by one and stops at zero (3 becomes 2, 0 stays 0). Liking cancels
            // the presenter's current animator, bounces this icon and raises the count by one.
            val likeDisposable = RxView.clicks(ivLike).throttleFirst(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (comment.attitude == 1) {
                            comment.attitude = 0
                            showUnliked(ivLike, tvLikeNum)
                            setLikeCount(tvLikeNum, clampPosition(comment.likersTotal - 1))
                            comment.likersTotal = clampPosition(comment.likersTotal - 1)
                            presenter.unlikeComment(comment.commentId)
                        } else {
                            presenter.ivAnimator?.cancel()
                            presenter.ivAnimator = presenter.createBounceAnimator(ivLike)
                            presenter.ivAnimator?.start()
                            comment.attitude = 1
                            showLiked(ivLike, tvLikeNum)
                            setLikeCount(tvLikeNum, comment.likersTotal + 1)
                            comment.likersTotal++
                            presenter.likeComment(comment.commentId, comment)
                        }
                    }
            // Each bind, including the rebind of a recycled holder, creates a new subscription and
            // gives it to the presenter.
            presenter.addDisposable(likeDisposable)

            // Tapping the row or its text makes this comment the reply target.
            itemView.setOnClickListener {
                presenter.setReplyTarget(comment)
            }

            itemView.findViewById<RichTextView>(IdResources.v_expandable_comment_content).apply {
                // The main text is bound with both leading flags false, this row's commentType,
                // the parent's user (null for a top-level comment) and 0 as the last argument.
                presenter.bindCommentText(false, false, this,
                        comment.content, comment.commentType, parent?.user, 0)
            }

            val cdl = itemView.findViewById<TextView>(IdResources.tv_comment_voice_text)
            val cvl = itemView.findViewById<LinearLayout>(IdResources.ll_comment_voice)
            val ctl = itemView.findViewById<TextView>(IdResources.tv_comment_voice_duration)
            presenter.bindVoiceComment(cdl, cvl, ctl, comment.user?.gender
                    ?: 0, comment.audio)
            // Voice play is throttled the same way as likes and gets momentId along with the
            // commentId, or "" when the id is null.
            val voiceDisposable = RxView.clicks(cvl).throttleFirst(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        presenter.playVoiceComment(itemView.findViewById<ImageView>(IdResources.iv_comment_dl),
                                itemView.findViewById<ImageView>(IdResources.iv_comment_play),
                                itemView.findViewById<TextView>(IdResources.tv_comment_voice_duration),
                                comment.audio, momentId, comment.commentId ?: "")
                    }
            presenter.addDisposable(voiceDisposable)

            itemView.findViewById<ImageView>(IdResources.iv_comment_more).setOnClickListener {
                // The more menu gets the like views so the presenter can change them for this row.
                presenter.onCommentAction(position, ivLike, tvLikeNum, comment)
            }

            itemView.findViewById<RichTextView>(IdResources.v_expandable_comment_content).setOnClickListener {
                presenter.setReplyTarget(comment)
            }

            // The quoted parent appears only when the presenter allows it and the row is a reply.
            if (presenter.isShowParent() && commentType == 2) {
                // 二级评论
                itemView.findViewById<LinearLayout>(IdResources.ll_parent_comment).visibility = View.VISIBLE
                val commentId = comment.parent?.commentId
                // A parent whose commentId is null or empty counts as deleted. The voice area is
                // hidden and only text is shown.
                if (!commentId.isNullOrEmpty()) {
                    // 正常
                    itemView.findViewById<LinearLayout>(IdResources.ll_parent_voice_comment).visibility = View.VISIBLE
                    parent?.let { c ->

                        itemView.findViewById<RichTextView>(IdResources.rtv_parent_comment_content).apply {
                            // Here the quoted text is bound with the first flag true, the parent's
                            // host flag, type 2 and the parent's floor.
                            presenter.bindCommentText(true, c.isHost, this, c.content,
                                    2, c.user, c.floor)
                        }

                        val dl = itemView.findViewById<TextView>(IdResources.tv_parent_comment_voice_text)
                        val vl = itemView.findViewById<LinearLayout>(IdResources.ll_parent_comment_voice)
                        val tl = itemView.findViewById<TextView>(IdResources.tv_parent_comment_voice_duration)
                        presenter.bindVoiceComment(dl, vl, tl, c.user?.gender ?: 0, c.audio)
                        val voiceDisposable = RxView.clicks(vl).throttleFirst(1, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    presenter.playVoiceComment(itemView.findViewById<ImageView>(IdResources.iv_parent_comment_dl),
                                            itemView.findViewById<ImageView>(IdResources.iv_parent_comment_play),
                                            itemView.findViewById<TextView>(IdResources.tv_parent_comment_voice_duration),
                                            c.audio, momentId, c.commentId ?: "")
                                }
                        presenter.addDisposable(voiceDisposable)

                        itemView.findViewById<RichTextView>(IdResources.rtv_parent_comment_content).setOnClickListener {
                            // Tapping the quoted parent sets this row's comment as the reply
                            // target, not the parent.
                            presenter.setReplyTarget(comment)
                        }

                    }
                } else {
                    // 删除
                    itemView.findViewById<LinearLayout>(IdResources.ll_parent_voice_comment).visibility = View.GONE
                    itemView.findViewById<RichTextView>(IdResources.rtv_parent_comment_content).apply {
                        // The parent's own content is used if present; otherwise the fixed
                        // deleted-comment text is shown.
                        setRichText(parent?.content ?: "该评论已删除")
                    }
                }
            } else {
                // The block is hidden explicitly because a recycled holder may still show a
                // previous row's parent.
                itemView.findViewById<LinearLayout>(IdResources.ll_parent_comment).visibility = View.GONE
            }
        }
    }
}
