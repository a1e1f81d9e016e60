/*
 * Feeds a RecyclerView for one moment's detail screen: an optional moment row on top, then either
 * a single no-comments row or a header, one row holding a nested comment list, and a load-more
 * row. Data enters through setMoment, setComments, addComment and the clear and reload methods,
 * which reset or rebuild the itemTypes list that getItemViewType reads by position, and then
 * notify the view. The moment row binds avatar, likes, images and audio, and routes taps to the
 * presenter, either directly or through the separate listener classes that reach it via
 * outerAdapter(). The nested CommentAdapter is created by the comment-list holder and kept in
 * commentsAdapter, which addComment later inserts into.
 */
package app.moments.detail

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import app.base.LoadMoreViewHolder
import app.core.SettingsStore
import app.model.types.Gender
import app.util.TimeFormatter
import app.util.UiUtils
import app.main.moments.R
import app.moments.comment.CommentAdapter
import app.moments.ui.MomentsCommentPresenter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import com.jakewharton.rxbinding2.view.RxView

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers

import me.zennerel.common.widget.CircleDiffuseImageView
import me.zennerel.common.widget.ExpandableTextView
import me.zennerel.core.model.moments.Comment
import me.zennerel.core.model.moments.Moment
import me.zennerel.moments.widget.MomentsGridImageView

import java.util.concurrent.TimeUnit

class MomentDetailAdapter(val context: Context, 
                          val presenter: MomentsCommentPresenter): RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Pinned comment; each rebuild inserts it at the front of comments and then drops its later
     * duplicate.
     */
    private var topComment: Comment? = null
    /**
     * Kept by reference from setComments, not copied, so the top-comment insertion and clearing
     * change the caller's own list.
     */
    private var comments: ArrayList<Comment>? = null
    private var moment: Moment? = null
    /**
     * Row count reported to RecyclerView; reset to 0 at the start of each rebuild and by
     * clearComments.
     */
    private var itemCount = 0
    /**
     * Read only when the load-more row binds; setLoading does not notify, so the row shows a new
     * value on its next bind.
     */
    private var loading: Boolean = false
    /**
     * Set by each CommentListViewHolder when it is created; addComment inserts through the adapter
     * of the holder created last.
     */
    var commentsAdapter: CommentAdapter? = null
    /**
     * View type per adapter position, e.g. [TYPE_MOMENT_NOTE, TYPE_COMMENT_HEADER,
     * TYPE_COMMENT_LIST, TYPE_LOAD_MORE] for a moment with comments.
     */
    private val itemTypes = ArrayList<Int>()
    private val requestOptions: RequestOptions
    /**
     * Pixels per dp, multiplied into the liker avatar sizes and margins.
     */
    private val density = UiUtils.dpToPx(context, 1f)
    /**
     * Scaled gender icons, loaded once and reused as the compound drawable of the time text on
     * every bind.
     */
    private val maleDrawable: Drawable = UiUtils.getScaledDrawable(R.drawable.gender_male, context)
    private val femaleDrawable: Drawable = UiUtils.getScaledDrawable(R.drawable.gender_female, context)

    init {
        // Shared avatar options: the default avatar covers loading, failure and a null source;
        // disk caching and the fade-in are turned off.
        requestOptions = RequestOptions()
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .fallback(R.drawable.ic_default_avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
    }

    fun setComments(comments: ArrayList<Comment>, topComment: Comment?) {
        this.topComment = topComment
        this.comments = comments
        rebuildItemTypes()
        // The rows change in number (the empty-comments row becomes header, list and load-more).
        notifyDataSetChanged()
    }

    fun addComment(comment: Comment) {
        // No comments are shown yet, so rebuild the rows around a fresh one-item list with no top
        // comment, turning the empty row into header, list and load-more rows.
        if (itemTypes.contains(TYPE_EMPTY_COMMENT)) {
            itemTypes.clear()
            val list = ArrayList<Comment>()
            list.add(comment)
            setComments(list, null)
        } else {
            // Otherwise the comment goes straight into the nested adapter: at index 1 when the
            // presenter matches the first listed comment's id, keeping that comment first, else at
            // index 0.
            val size: Int = commentsAdapter?.commentList?.size ?: 0
            if (size > 0 && presenter.isSameReplyComment(commentsAdapter?.commentList?.get(0)?.commentId
                            ?: "-1")) {
                commentsAdapter?.insertComment(comment, 1)
            } else {
                commentsAdapter?.insertComment(comment, 0)
            }

            presenter.updateStatus(1)
        }
    }

    /**
     * Removes every row, the moment row included, while the moment field is kept, so setMoment can
     * bring the rows back.
     */
    fun clearComments() {
        topComment = null
        comments?.clear()
        itemCount = 0
        itemTypes.clear()
        notifyDataSetChanged()
    }

    fun reloadComments(){
        // Only acts while comments are shown; afterwards the rows are the moment row, if a moment
        // is set, plus the empty-comments row.
        if (itemTypes.contains(TYPE_COMMENT_HEADER)){
            topComment=null
            comments?.clear()
            itemTypes.clear()
            rebuildItemTypes()
            notifyDataSetChanged()
        }
    }

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Rebuilds all rows from the current moment and comments but only notifies position 0, which
     * is the moment row when one is set.
     */
    fun setMoment(moment: Moment) {
        this.moment = moment
        itemTypes.clear()
        this.rebuildItemTypes()
        notifyItemChanged(0)
    }


    fun clearMoment(){
        // MomentViewHolder.bind does nothing for a null moment, so the rebound row keeps its
        // earlier content and itemTypes is unchanged.
        this.moment=null
        notifyItemChanged(0)
    }

    /**
     * 评论的编号不能相同，否则去掉后者
     */
    fun removeDuplicateTopComment() {
        val size = comments?.size ?: 0
        if (size > 1) {
            // Starts at index 1 because index 0 holds the top comment itself; only the first match
            // is removed, and the break stops the loop before it indexes past the shortened list.
            // E.g. [B, A, B, C] with top B becomes [B, A, C].
            for (i in 1 until size) {
                val topCommentId: String = topComment?.commentId ?: ""
                val commentId: String = comments?.get(i)?.commentId ?: "-1"
                if (topCommentId == commentId) {
                    comments?.removeAt(i)
                    break
                }
            }
        }
    }

    // Appends to itemTypes; callers clear the list beforehand where needed.
    fun rebuildItemTypes() {
        // Reset, then counted up alongside each type appended below.
        itemCount = 0
        if (moment != null) {
            itemCount++
            itemTypes.add(TYPE_MOMENT_NOTE)
        }

        // Because every rebuild repeats this insertion, the copy left by the previous rebuild is
        // the one removed: [B, A, C] becomes [B, B, A, C], then [B, A, C]. Nothing is inserted
        // when comments is null.
        topComment?.let {
            comments?.let {
                it.add(0, topComment!!)
            }
            removeDuplicateTopComment()
        }

        // A top comment or a non-empty list gives three comment rows, so with a moment itemCount
        // is 4; otherwise only the empty row, giving 2 with a moment or 1 without.
        if (topComment != null || comments?.size ?: 0 != 0) {
            itemCount++
            itemTypes.add(TYPE_COMMENT_HEADER)
            itemCount++
            itemTypes.add(TYPE_COMMENT_LIST)
            itemCount++
            itemTypes.add(TYPE_LOAD_MORE)
        } else {
            itemCount++
            itemTypes.add(TYPE_EMPTY_COMMENT)
        }
    }


    override fun getItemViewType(position: Int): Int {
        if (itemTypes.size > 0) {
            return itemTypes[position]
        }
        return super.getItemViewType(position)
    }

    /**
     * Empty and header rows inflate the same layout and differ only in whether binding shows or
     * hides its no-comment tip; unknown types fall back to a comment-list holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var viewHolder: RecyclerView.ViewHolder

        when (viewType) {
            TYPE_MOMENT_NOTE -> {
                val momentsView = LayoutInflater.from(context).inflate(R.layout.moments_item_detail, parent, false)
                viewHolder = MomentViewHolder(momentsView)
            }

            TYPE_EMPTY_COMMENT -> {
                val emptyView = LayoutInflater.from(context).inflate(R.layout.moments_item_detail_comment_header, parent, false)
                viewHolder = EmptyCommentViewHolder(emptyView)
            }

            TYPE_COMMENT_HEADER -> {
                val commentHeaderView = LayoutInflater.from(context).inflate(R.layout.moments_item_detail_comment_header, parent, false)
                viewHolder = CommentHeaderViewHolder(commentHeaderView)
            }

            TYPE_COMMENT_LIST -> {
                val commentListView = LayoutInflater.from(context).inflate(R.layout.moments_item_detail_comment, parent, false)
                viewHolder = CommentListViewHolder(commentListView)
            }

            TYPE_LOAD_MORE -> {
                val loadMoreView = LayoutInflater.from(context).inflate(R.layout.moments_layout_load_more, parent, false)
                viewHolder = LoadMoreViewHolder(loadMoreView)
            }

            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.moments_item_detail_comment, parent, false)
                viewHolder = CommentListViewHolder(view)
            }
        }

        return viewHolder
    }

    override fun getItemCount(): Int {

        return this.itemCount
    }

    /**
     * Dispatches by holder class; the moment holder gets the position so report and menu actions
     * can name this row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, positon: Int) {

        val viewHolder = holder
        if (viewHolder is MomentViewHolder) {
            viewHolder.bind(moment, positon)
        } else if (viewHolder is CommentHeaderViewHolder) {
            viewHolder.hideNoCommentTips()
        } else if (viewHolder is EmptyCommentViewHolder) {
            viewHolder.showNoCommentTips()
        } else if (viewHolder is LoadMoreViewHolder) {
            // The load-more row gets the loading flag and the current comment count, along with
            // the constant 3.
            viewHolder.bind(isLoading(), comments?.size ?: 0, 3)
        } else if (viewHolder is CommentListViewHolder) {
            // The whole list, top comment first, goes to the nested adapter inside this one row
            // rather than as separate rows.
            viewHolder.bindComments(comments)
        }
    }

    /**
     * Row type ids stored in itemTypes; the moment row uses 0.
     */
    companion object {
        private const val TYPE_EMPTY_COMMENT = 1
        private const val TYPE_COMMENT_HEADER = 2
        private const val TYPE_COMMENT_LIST = 3
        private const val TYPE_LOAD_MORE = 4
        private const val TYPE_MOMENT_NOTE = 0
    }

    /**
     * Binds the moment row, looking views up by id on every bind and handing its click
     * subscriptions to the presenter.
     */
    inner class MomentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(moment: Moment?, position: Int) {

            moment?.let {
                // Tells the presenter whether the screen was opened from the message-box source
                // before the rest binds.
                presenter.setInMessageBox("feed_message_box" == presenter.trackSource)
                // Copies the moment's anonymity and ownership flags onto its user object so code
                // reading the user sees them.
                moment.user?.isAnonymous = moment.isAnonymous
                moment.user?.isOwner = moment.isOwner

                // Display name comes from SettingsStore by user id, with the user's name passed as
                // the default.
                val name = SettingsStore.getRemarkOrDefault(moment.user?.userId ?: 0, moment.user?.name ?: "")


                Glide.with(context)
                        .load(buildAvatarUrl(moment.user?.avatar ?: "", 44, context))
                        .apply(requestOptions)
                        .into(itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar))

                // Any gender value other than the male code gets the female icon.
                if (moment.user?.gender ?: 0 == Gender.MALE.code) {
                    itemView.findViewById<TextView>(R.id.tv_create_time)
                            .setCompoundDrawables(maleDrawable, null, null, null)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_create_time).
                            setCompoundDrawables(femaleDrawable, null, null, null)
                }

                // An empty or missing live id hides the live badge and stops the avatar animation;
                // otherwise the badge shows and the animation runs.
                if (moment.user?.liveId.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(R.id.iv_thingLive).visibility = View.GONE
                    if (itemView.findViewById<View>(R.id.iv_avatar) is CircleDiffuseImageView) {
                        itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar).stopAnimation()
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.iv_thingLive).visibility = View.VISIBLE
                    if (itemView.findViewById<View>(R.id.iv_avatar) is CircleDiffuseImageView) {
                        itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar).startAnimation()
                    }
                }

                // Avatar tap opens the report page for this position when the user is not live,
                // else joins their live room.
                itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (moment.user?.liveId.isNullOrEmpty()) {
                            presenter.openReportPage(position, moment.isOwner, moment.isAnonymous, moment.user?.userId ?: 0)
                            return
                        }
                        presenter.joinLive(moment.user?.liveId ?: "")

                    }
                })
                itemView.findViewById<TextView>(R.id.tv_name).text = name
                itemView.findViewById<TextView>(R.id.tv_create_time).text = TimeFormatter.formatTime(moment.createdTime * 1000)

                // A null content hides the text; otherwise the topic content and id (0 when
                // absent) and the content are set, and the presenter then binds the rich-text
                // view.
                if (moment.content == null) {
                    itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).visibility = View.GONE
                } else {
                    itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).visibility = View.VISIBLE
                    itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).setRichText(
                            moment.topic?.content, moment.topic?.topicId ?: 0, moment.content)
                    presenter.bindRichText(itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).richTextView,
                            moment.content)
                }

                if (TextUtils.isEmpty(moment.location)) {
                    itemView.findViewById<TextView>(R.id.tv_location).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.tv_location).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tv_location).text = moment.location
                }

                (if (moment.images?.size ?: 0 > 0) View.VISIBLE else View.GONE).also { itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images).visibility = it }
                // With no images the item listener is cleared, so a recycled row does not open the
                // previous moment's images.
                if (moment.images?.size ?: 0 > 0) {
                    itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images).displayImages(moment.images)
                    itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images).setOnItemClickListener(MomentImageClickListener(moment, this))
                } else {
                    itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images).setOnItemClickListener(null)
                }
                // A count of 0 or less shows the label text instead of a number.
                if (moment.commentsTotal > 0) {
                    itemView.findViewById<TextView>(R.id.tv_comment).text = moment.commentsTotal.toString()
                } else {
                    itemView.findViewById<TextView>(R.id.tv_comment).text = "评论"
                }
                // Attitude 1 marks a liked moment; any other value gets the unliked style.
                if (moment.attitude == 1) {
                    applyLikedStyle(itemView.findViewById(R.id.iv_like), itemView.findViewById(R.id.tv_like_num))
                } else {
                    applyUnlikedStyle(itemView.findViewById(R.id.iv_like), itemView.findViewById(R.id.tv_like_num))
                }

                setLikeCount(itemView.findViewById(R.id.tv_like_num), moment.likersTotal)

                // Like toggle, throttled so repeat taps within one second are dropped. Icon, count
                // and the moment's fields change first, then the presenter is called: fetchMoment
                // after an unlike, likeMoment after a like. E.g. unliking at likersTotal 0 clamps
                // to 0 and shows the label.
                var likeDisposable =
                        RxView.clicks(itemView.findViewById(R.id.rl_like))
                                .throttleFirst(1L, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    if (moment.attitude == 1) {
                                        moment.attitude = 0
                                        applyUnlikedStyle(itemView.findViewById(R.id.iv_like),
                                                itemView.findViewById(R.id.tv_like_num))
                                        setLikeCount(itemView.findViewById(R.id.tv_like_num), toNonNegative(
                                                moment.likersTotal - 1))
                                        moment.likersTotal = toNonNegative(moment.likersTotal - 1)
                                        presenter.fetchMoment(moment.momentId)
                                    } else {
                                        // Cancels any bounce still running before starting a new
                                        // one on the like icon; the presenter holds the animator.
                                        val animatorSet = presenter.ivAnimator
                                        animatorSet?.cancel()
                                        presenter.ivAnimator = presenter.createBounceAnimator(itemView.findViewById(R.id.iv_like))
                                        presenter.ivAnimator?.start()
                                        moment.attitude = 1
                                        applyLikedStyle(itemView.findViewById(R.id.iv_like),
                                                itemView.findViewById(R.id.tv_like_num))
                                        setLikeCount(itemView.findViewById(R.id.tv_like_num), moment.likersTotal + 1)
                                        moment.likersTotal = moment.likersTotal + 1
                                        presenter.likeMoment(moment.momentId, moment)
                                    }
                                }

                // The presenter, not this holder, owns the subscription and its disposal.
                presenter.addDisposable(likeDisposable)

                var likers = moment.likers
                // Liker avatars show only for the owner; the container is emptied first so
                // rebinding does not stack avatars.
                if (moment.isOwner && likers != null && likers.size > 0) {
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).removeAllViews()
                    for (i in 0 until moment.likers.size) {
                        // At most three avatars, indices 0 to 2.
                        if (i > 2) {
                            break
                        }
                        val user = moment.likers[i]
                        val imageView = CircleImageView(context)
                        // Each 22 dp avatar sits 11 dp further right than the last (5, 16, 27 dp),
                        // so neighbours overlap by half.
                        when (i) {
                            0 -> {
                                var params = FrameLayout.LayoutParams(22 * density, 22 * density)
                                params.leftMargin = 5 * density
                                itemView.findViewById<FrameLayout>(R.id.rl_likers_container).addView(imageView, params)
                            }
                            1 -> {
                                val params = FrameLayout.LayoutParams(22 * density, 22 * density)
                                params.leftMargin = 16 * density
                                itemView.findViewById<FrameLayout>(R.id.rl_likers_container).addView(imageView, params)
                            }
                            else -> {
                                val params = FrameLayout.LayoutParams(22 * density, 22 * density)
                                params.leftMargin = 27 * density
                                itemView.findViewById<FrameLayout>(R.id.rl_likers_container).addView(imageView, params)
                            }
                        }
                        Glide.with(context)
                                .load(buildAvatarUrl(user?.avatar, 22, context))
                                .apply(requestOptions)
                                .into(imageView)
                    }
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            presenter.openLikeList(moment)
                        }
                    })
                } else {
                    // Non-owner or no likers: remove avatars and the click handler left from an
                    // earlier bind.
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).removeAllViews()
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).setOnClickListener(null)
                }
                // Audio bar: male users get the male background, anyone else the female one; the
                // duration is the length plus a trailing quote mark, e.g. 12 shows as 12".
                if (moment.audio == null) {
                    itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).visibility = View.GONE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).visibility = View.VISIBLE
                    if (moment.user?.gender == Gender.MALE.code) {
                        itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).setBackgroundResource(R.drawable.shape_audio_bar_male)
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).setBackgroundResource(R.drawable.shape_audio_bar_female)
                    }
                    itemView.findViewById<TextView>(R.id.tv_moment_voice_text).text = moment.audio.content
                    itemView.findViewById<TextView>(R.id.tv_moment_voice_duration).text = "${moment.audio.length}\""
                }

                // The more button and voice bar route through the listener classes; the voice
                // click is throttled to one per second and its subscription also goes to the
                // presenter.
                itemView.findViewById<ImageView>(R.id.iv_item_more).setOnClickListener(MomentMoreClickListener(moment, this, position))
                presenter.addDisposable(RxView.clicks(itemView.findViewById<LinearLayout>(R.id.ll_moment_voice))
                        .throttleFirst(1L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(MomentVoiceClickListener(moment, this)))

                // Tapping the comment count or anywhere on the row resets the reply target through
                // the presenter.
                itemView.findViewById<TextView>(R.id.tv_comment).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        presenter.resetToReply()
                    }
                })
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        presenter.resetToReply()
                    }
                })
            }

        }

        /**
         * The two styles differ only in icon and count color; both are reapplied on bind and on
         * each toggle.
         */
        fun applyUnlikedStyle(ivLike: ImageView, tvLikeNumber: TextView) {
            ivLike.setImageResource(R.drawable.moments_like_default)
            tvLikeNumber.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c4))
        }

        fun applyLikedStyle(ivLike: ImageView, tvLikeNumber: TextView) {
            ivLike.setImageResource(R.drawable.moments_like_selected)
            tvLikeNumber.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c8))
        }

        /**
         * Counts of 0 or less show the like label instead of a number.
         */
        fun setLikeCount(tvLike: TextView, count: Int) {
            if (count > 0) {
                tvLike.text = count.toString()
            } else {
                tvLike.text = "赞"
            }
        }

        /**
         * Clamps a decremented count at 0, e.g. -1 becomes 0.
         */
        fun toNonNegative(num: Int) = if (num < 0) 0 else num

        /**
         * Lets the separate listener classes reach this adapter's presenter.
         */
        fun outerAdapter() = this@MomentDetailAdapter

    }

    /**
     * Row shown when there are no comments; it shares the header layout and only makes the
     * no-comment tip visible.
     */
    inner class EmptyCommentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun showNoCommentTips() {
            itemView.findViewById<TextView>(R.id.tv_no_comment_tips).visibility = View.VISIBLE
        }
    }

    /**
     * Header above the comment list; same layout, with the tip hidden.
     */
    inner class CommentHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun hideNoCommentTips() {
            itemView.findViewById<TextView>(R.id.tv_no_comment_tips).visibility = View.GONE
        }
    }

    inner class CommentListViewHolder(val view: View): RecyclerView.ViewHolder(view) {

        /**
         * Each new holder creates its own CommentAdapter and publishes it through the outer
         * commentsAdapter field, which addComment relies on.
         */
        init {
            itemView.findViewById<RecyclerView>(R.id.rcv_moment_comment).layoutManager = LinearLayoutManager(view.context)
            commentsAdapter = CommentAdapter(view.context, presenter)
            itemView.findViewById<RecyclerView>(R.id.rcv_moment_comment).adapter = commentsAdapter
        }

        /**
         * Replaces the nested list's contents with the given list, passing the presenter's moment
         * id.
         */
        fun bindComments(commentList: List<Comment>?) {
            commentsAdapter?.replaceComments(commentList, presenter.momentId)
        }
    }
}
