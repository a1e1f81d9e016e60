/*
 * Binds a list of Moment models into RecyclerView rows that show the author, time, rich text,
 * location, image grid, like state, liker avatars and voice clip, and forwards user actions to the
 * MomentsFeedPresenter. createItem inflates the row layout, and bindItem hands the position to
 * MomentViewHolder.bind, which reads the item through getItem and rewires its listeners on every
 * bind so that a recycled view acts on the current moment. Like taps change the Moment in place
 * before the presenter is told, so the row stays consistent when it is redrawn through
 * refreshItem. The bounce animator is held at adapter level, so only one bounce runs at a time
 * across all rows.
 */
package app.user.profile.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.BaseRecyclerAdapter
import app.base.ImageOptionsProvider
import app.ui.BaseViewHolder
import app.ui.CopyPopup
import app.core.SettingsStore
import app.model.types.Gender
import app.util.TimeFormatter
import app.util.getDrawableWithBounds
import app.user.R
import app.buddy.list.MomentsFeedPresenter
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.user_moments_item_detail.view.*
import me.zennerel.common.widget.RichTextView
import me.zennerel.core.model.moments.Moment
import me.zennerel.core.model.moments.User
import me.zennerel.user.widget.UserMomentsGridImageView

class MomentsAdapter(context: Context, private val presenter: MomentsFeedPresenter) :
    BaseRecyclerAdapter<Moment, BaseViewHolder>(context), ImageOptionsProvider {

    /**
     * Both icons are loaded once with their bounds set, because setCompoundDrawables draws using
     * the drawable's bounds. Every row shares them.
     */
    private val maleIcon = getDrawableWithBounds(R.drawable.gender_male, context)
    private val femaleIcon = getDrawableWithBounds(R.drawable.gender_female, context)
    /**
     * One animator is shared by all rows. playBounce cancels it before it starts a new one.
     */
    private var scaleAnimator: AnimatorSet? = null
    /**
     * Holds the latest copy popup, which is replaced on each long press of a row's text.
     */
    private var popup: CopyPopup? = null

    /**
     * Pixels per dp, truncated to an integer. At density 2.75 this is 2, so a 22 dp liker avatar
     * is drawn 44 px wide instead of 60.5 px.
     */
    private var dp: Int = (1 * context.resources.displayMetrics.density).toInt()

    override fun createItem(parent: ViewGroup, viewType: Int): MomentViewHolder {
        val view = inflater.inflate(R.layout.user_moments_item_detail, parent, false)
        return MomentViewHolder(view)
    }

    /**
     * Only MomentViewHolder instances are bound. Any other holder the base adapter passes in is
     * left untouched.
     */
    override fun bindItem(holder: BaseViewHolder, position: Int) {
        if (holder is MomentViewHolder) {
            holder.bind(position)
        }

    }

    /**
     * Every row reports view type 0, and createItem ignores viewType, so each created holder is a
     * MomentViewHolder.
     */
    override fun getItemType(position: Int) = 0

    /** Redraws the row at position. */
    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    /** Redraws the load-more footer, the last row. */
    fun refreshFooter() {
        notifyItemChanged(itemCount - 1)
    }

    inner class MomentViewHolder(itemView: View) : BaseViewHolder(itemView) {

        /**
         * Resets each section's visibility, text and listeners, because the row view may have
         * shown another moment before. Every listener captures the moment and position from this
         * bind.
         */
        fun bind(position: Int) {

            // A null item returns early and leaves the row as it was last bound.
            val moment = getItem(position) ?: return
            // Copies the moment's anonymity and ownership flags onto its user object, which
            // changes the shared model.
            moment.user?.apply {
                isAnonymous = moment.isAnonymous
                isOwner = moment.isOwner
            }
            moment.user?.let { user ->
                Glide.with(context)
                       .load(getAvatarUrl( user.avatar.orEmpty(), 44, context))
                       .apply(getRequestOptions())
                        .into(itemView.iv_avatar)
                // Any gender code other than the male one, null included, gets the female icon.
                if (user.gender == Gender.MALE.code) {
                    itemView.tv_create_time.setCompoundDrawables(maleIcon, null, null, null)
                } else {
                    itemView.tv_create_time.setCompoundDrawables(femaleIcon, null, null, null)
                }
                itemView.iv_avatar.setOnClickListener {
                    // A user with a non-empty live id opens live info instead of the profile.
                    if (user.liveId.isNullOrEmpty()) {
                        presenter.openUserProfile(position, moment.isOwner, moment.isAnonymous, user.userId)
                    } else {
                        presenter.openLiveInfo(user.liveId.orEmpty(), "")
                    }
                }
                // Takes the name text from SettingsStore, keyed by user id, with the user's own
                // name passed as the fallback.
                itemView.tv_name.text = SettingsStore.getRemarkOrDefault(user.userId, user.name)
            }
            // 动态创建时间
            itemView.tv_create_time.text = TimeFormatter.formatTime(moment.createdTime * 1000)
            // 动态文本内容
            if (moment.content.isNullOrEmpty()) {
                itemView.v_expandable_content.visibility = View.GONE
            } else {
               itemView.v_expandable_content.visibility = View.VISIBLE
                // The topic id falls back to 0 when the moment has no topic.
                itemView.v_expandable_content.setRichText(moment.topic?.content, moment.topic?.topicId ?: 0, moment.content)
               itemView.v_expandable_content.richTextView?.let { richTextView ->
                    richTextView.setOnRichTextClickListener(object : RichTextView.OnRichTextClickListener {
                        override fun onTopicClick(position: Int, params: String) {
                            presenter.onTopicClick(position, params)
                        }

                        override fun onUserClick(position: Int, params: Any) {
                            val user = params as User
                            presenter.openUserProfile(0, user.isOwner, user.isAnonymous, position)
                        }

                        override fun onLiveClick(liveId: String) {
                            presenter.openLiveInfo(liveId, "")
                        }

                        override fun onActivityClick(url: String) {
                            presenter.openWebView(url)
                        }

                        override fun onUrlClick(url: String) {
                            presenter.openUrlInBrowser(url)
                        }
                    })
                }
               // A long press shows a CopyPopup with the full content above the text. Returning
               // true stops the press from also counting as a click.
               itemView.v_expandable_content.richTextView?.setOnLongClickListener(object : View.OnLongClickListener {

                    override fun onLongClick(v: View): Boolean {
                        val description = moment.content ?: return true
                        if (popup != null) {
                            popup = null
                        }
                        popup = CopyPopup(context, description)
                        popup?.showAboveCentered(v)
                        return true
                    }
                })
            }
            // 地址
            if (moment.location.isNullOrEmpty()) {
                itemView.tv_location.visibility = View.GONE
            } else {
                itemView.tv_location.visibility = View.VISIBLE
                itemView.tv_location.text = moment.location
            }

            // 图片九宫格
            if ((moment.images?.size ?: 0) > 0) {
                itemView.giv_moment_images.visibility = View.VISIBLE
                itemView.giv_moment_images.displayImages(moment.images)
                itemView.giv_moment_images.setOnItemClickListener(object : UserMomentsGridImageView.OnItemClickListener {

                    override fun onItemClick(imagePosition: Int) {
                        presenter.openImagePager(moment.images, imagePosition)
                    }
                })
            } else {
                // Clearing the listener keeps a recycled grid from opening the images of an
                // earlier moment.
                itemView.giv_moment_images.setOnItemClickListener(null)
                itemView.giv_moment_images.visibility = View.GONE
            }
            // 评论
            if (moment.commentsTotal > 0) {
                itemView.tv_comment.text = moment.commentsTotal.toString()
            } else {
                itemView.tv_comment.text = "评论"
            }

            itemView.tv_comment.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.openMomentDetail(moment, position)
                }

            })

            //添加整块点击事件
            itemView.ll_whole_area.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    presenter.openMomentDetail(moment, position)
                }
            })

            // 点赞
            if (moment.attitude == presenter.getAttitudeLike()) {
                showLiked()
            } else {
                showUnliked()
            }
            setLikeCount(moment.likersTotal)
            // throttleFirst passes the first tap and drops any further taps for one second, so a
            // quick double tap cannot toggle twice. The subscription is handed to the presenter to
            // dispose.
            presenter.addDisposable(RxView.clicks(itemView.rl_like)
                    .throttleFirst(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The state flips locally before the presenter is called. Unliking at 1
                        // like gives 0 and shows the placeholder label, and a count already at 0
                        // stays at 0 through clampNonNegative.
                        if (moment.attitude == presenter.getAttitudeLike()) {
                            moment.attitude = presenter.getAttitudeDislike()
                            moment.likersTotal = clampNonNegative(moment.likersTotal - 1)
                            showUnliked()
                            setLikeCount(moment.likersTotal)
                            presenter.unlikeMoment(moment.momentId)
                        } else {
                            moment.attitude = presenter.getAttitudeLike()
                            // Liking raises the count by one and plays the bounce before the
                            // presenter gets the moment.
                            moment.likersTotal++
                            playBounce(itemView.iv_like)
                            showLiked()
                            setLikeCount(moment.likersTotal)
                            presenter.likeMoment(moment.momentId, moment)
                        }

                    }, {}))
            val likers = moment.likers
            // 只有自己的动态才显示点赞用户列表
            if (moment.isOwner && null != likers && likers.size > 0) {
                itemView.rl_likers_container.removeAllViews()
                var component: CircleImageView
                val size = likers.size
                for (index in 0 until size) {
                    // At most three avatars are drawn, for indices 0 to 2.
                    if(index > 2){
                        break
                    }
                    val user = likers[index]
                    component = CircleImageView(context)
                    // The left margins of 5, 16 and 27 dp step by 11 dp while each avatar is 22 dp
                    // wide. Each avatar therefore covers half of the one before it, and later
                    // avatars are drawn on top.
                    when (index) {
                        0 -> {
                            val lp0 = RelativeLayout.LayoutParams(22 * dp, 22 * dp)
                            lp0.leftMargin = 5 * dp
                            itemView.rl_likers_container.addView(component, lp0)
                        }
                        1 -> {
                            val lp1 = RelativeLayout.LayoutParams(22 * dp, 22 * dp)
                            lp1.leftMargin = 16 * dp
                            itemView.rl_likers_container.addView(component, lp1)
                        }
                        else -> {
                            val lp = RelativeLayout.LayoutParams(22 * dp, 22 * dp)
                            lp.leftMargin = 27 * dp
                            itemView.rl_likers_container.addView(component, lp)
                        }
                    }
                    // Liker avatars are requested at size 22, compared with 44 for the author's
                    // avatar.
                    Glide.with(context).load(getAvatarUrl( user?.avatar, 22, context))
                           .apply(getRequestOptions()).into(component)
                }
                itemView.rl_likers_container.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        presenter.onLikeListClick(moment)
                    }

                })
            } else {
               // The container is cleared and its listener removed, so a recycled row shows no
               // stale likers.
               itemView.rl_likers_container.removeAllViews()
               itemView.rl_likers_container.setOnClickListener(null)
            }

            // 语音
            val audio = moment.audio
            if (null == audio) {
                itemView.ll_moment_voice.visibility = View.GONE
            } else {
                itemView.ll_moment_voice.visibility = View.VISIBLE
                // A null user or a non-male gender falls back to the female bar.
                if (moment.user != null && moment.user?.gender == Gender.MALE.code) {
                    itemView.ll_moment_voice.setBackgroundResource(R.drawable.shape_audio_bar_male)
                } else {
                    itemView.ll_moment_voice.setBackgroundResource(R.drawable.shape_audio_bar_female)
                }
                itemView.tv_moment_voice_text.text = audio.content
                // The length is shown with a trailing double quote, so 12 becomes 12".
                itemView.tv_moment_voice_duration.text = audio.length.toString() + "\""
                // A tap passes this row's download icon, play icon and duration view to the
                // presenter along with the clip, so playback state is drawn in this row.
                presenter.addDisposable(RxView.clicks(itemView.ll_moment_voice)
                        .throttleFirst(1L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            presenter.playAudioMoment(itemView.iv_moment_download,
                                itemView.iv_moment_play, itemView.tv_moment_voice_duration, audio, moment.momentId)
                        })
            }
            // 其它功能
            itemView.iv_item_more.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.onMoreClick(moment, position)
                }
            })
        }

        private fun showLiked() {
            itemView.iv_like.setImageResource(R.drawable.moments_like_selected)
            itemView.tv_like_num.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c8))
        }

        private fun showUnliked() {
            itemView.iv_like.setImageResource(R.drawable.moments_like_default)
            itemView.tv_like_num.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c4))
        }

        /**
         * A count of 0 or less shows the placeholder label instead of a number.
         */
        private fun setLikeCount(likeCount: Int) {
            if (likeCount > 0) {
                itemView.tv_like_num.text = likeCount.toString()
            } else {
                itemView.tv_like_num.text = "赞"
            }
        }

    }

    /**
     * Keeps an unlike from pushing the count below zero, so -1 becomes 0.
     */
    private fun clampNonNegative(value: Int): Int {
        return if (value < 0) 0 else value
    }

    // 取消上一次动画，再播放点赞图标的缩放回弹动画
    fun playBounce(target: ImageView) {
        // Cancelling first means a new like stops any bounce still running, even one on another
        // row's icon.
        scaleAnimator?.cancel()
        scaleAnimator = createBounceAnimator(target)
        scaleAnimator?.start()
    }

    fun createBounceAnimator(view: ImageView): AnimatorSet {
        // Both axes scale from 1.5 to 1.0, so the icon starts enlarged and shrinks back over 300
        // ms.
        val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.5f, 1.0f)
        val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.5f, 1.0f)
        //自定义BounceInterpolator
        val animator = AnimatorSet().apply {
            duration = 300
            // The AnimatorSet passes this interpolator on to both child animators.
            interpolator = object : BounceInterpolator() {

                // The curve is made of four shifted 3t² parabolas. For example, at t = 0.54719 the
                // second branch returns 0.7, and at t = 0.8526 the third branch returns 0.9.
                override fun getInterpolation(t: Float): Float {
                    return when {
                        t < 0.3535f -> easeInCurve(t)
                        t < 0.7408f -> easeInCurve(t - 0.54719f) + 0.7f
                        t < 0.9644f -> easeInCurve(t - 0.8526f) + 0.9f
                        else -> easeInCurve(t - 1.0435f) + 0.95f
                    }
                }

                private fun easeInCurve(t: Float): Float {
                    val k = 3f
                    return t * t * k
                }
            }
            playTogether(scaleX, scaleY)
            // setTarget on the set applies the view to both child animators.
            setTarget(view)
        }
        return animator
    }

}
