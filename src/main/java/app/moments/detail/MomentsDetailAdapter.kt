/*
 * Turns a list of Moment objects into feed cards, one layout per row, and fills each card in the
 * inner view holder. Each bind copies the moment's user, text, images, audio, like state and
 * likers into the card's views. It also routes taps to the presenter, which opens pages, plays
 * voice, joins a live or sends likes. Like and voice taps arrive through click streams limited to
 * one per second, and their disposables go to the presenter. Like taps change attitude and
 * likersTotal on the Moment itself, so the list and the presenter share those objects as state.
 */
package app.moments.detail

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseRecyclerAdapter
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import app.core.SettingsStore
import app.model.types.Gender
import app.moments.R
import app.moments.ui.MomentsPresenter
import app.ui.BaseViewHolder
import app.util.TimeFormatter
import app.util.UiUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.moments_item_detail.view.*
import me.zennerel.common.widget.CircleDiffuseImageView
import me.zennerel.core.model.moments.Moment
import me.zennerel.moments.widget.MomentsGridImageView

/**
 * isLiveMode is fixed for the adapter's life and changes two things in each bind: the presenter's
 * feed type is set, and the live badge and avatar animation are left alone.
 */
class MomentsDetailAdapter(
        ctx: Context, val presenter: MomentsPresenter, val isLiveMode: Boolean = false, callback: (() -> Unit)? = null) : BaseRecyclerAdapter<Moment, BaseViewHolder>(ctx), ImageOptionsProvider {

    /**
     * Every bind appends the bound moment's id, so a row bound again after recycling adds its id a
     * second time; entries follow bind order, not list order.
     */
    var itemList = arrayListOf<String>()

    /**
     * One dp in pixels, used as a multiplier for liker avatar sizes and offsets; if it comes out
     * as 3, a 22 dp avatar is 66 px wide.
     */
    private var dpUnit = UiUtils.dpToPx(ctx, 1f)

    /**
     * Shared by every avatar load in this adapter: the same default drawable covers loading, a
     * failed load and a null model, nothing is written to the disk cache, and the image is set
     * without a transition.
     */
    private val avatarOptions = RequestOptions()
            .placeholder(R.drawable.ic_default_avatar)
            .error(R.drawable.ic_default_avatar)
            .fallback(R.drawable.ic_default_avatar)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontAnimate()

    init {
        // Sets the base adapter's loadMoreThreshold to 3 before any row is bound.
        loadMoreThreshold = 3
    }

    /**
     * Only MomentViewHolder rows are filled; any other holder type is left as created.
     */
    override fun bindItem(holder: BaseViewHolder, position: Int) {
        if (holder is MomentViewHolder) {
            holder.bind(position)
        }
    }

    /**
     * Every row inflates the same layout, matching the single view type returned below.
     */
    override fun createItem(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = inflater.inflate(R.layout.moments_item_detail, parent, false)
        return MomentViewHolder(view)
    }

    override fun getItemType(position: Int): Int {
        return 0
    }

    /**
     * Views are recycled, so bind must set or clear every view and listener on each call, or a
     * card would keep values from the moment it showed before.
     */
    inner class MomentViewHolder(itemView: View) : BaseViewHolder(itemView) {
        fun bind(position: Int) {
            // If getItem returns null, nothing is set and the view keeps whatever it last showed.
            val moment = getItem(position)
            moment?.let {
                itemList.add(it.momentId)

                // Copies the moment's anonymity and ownership flags onto its user object, which
                // changes that shared user for anything else that reads it.
                it.user?.isAnonymous = it.isAnonymous
                it.user?.isOwner = it.isOwner

                // Looks up a stored remark for the user and falls back to the user's name; with no
                // user it asks about id 0 with an empty name.
                val name = SettingsStore.getRemarkOrDefault(it.user?.userId ?: 0, it.user?.name ?: "")

                if (isLiveMode) {
                    // Set on every bind in live mode, not once at construction.
                    presenter.feedType = 3
                }


                // Requests the avatar URL at size 44; a missing avatar passes an empty string,
                // which goes to the default drawable or the error drawable.
                Glide.with(context)
                        .load(buildAvatarUrl(it.user?.avatar ?: "", 44, context))
                        .apply(avatarOptions)
                        .into(itemView.iv_avatar)

                // A null user or gender counts as 0; only an exact match with the male code gets
                // the male icon, and every other value shows the female icon.
                if ((it.user?.gender ?: 0) == Gender.MALE.code) {
                    itemView.iv_gender.setImageResource(R.drawable.gender_male)
                } else {
                    itemView.iv_gender.setImageResource(R.drawable.gender_female)
                }

                if (!isLiveMode) {
                    if (it.user?.liveId.isNullOrEmpty()) {
                        itemView.iv_thingLive.visibility = View.GONE
                        // The diffuse animation exists only on CircleDiffuseImageView, so the type
                        // check guards both stop and start.
                        if (itemView.iv_avatar is CircleDiffuseImageView) {
                            itemView.iv_avatar.stopAnimation()
                        }
                    } else {
                        itemView.iv_thingLive.visibility = View.VISIBLE
                        if (itemView.iv_avatar is CircleDiffuseImageView) {
                            itemView.iv_avatar.startAnimation()
                        }
                    }
                }

                // The click lambda captures the moment and the position from this bind; a user
                // with a live id joins that live, and any other user opens the report page.
                itemView.iv_avatar.setOnClickListener { _ ->
                    if (it.user?.liveId.isNullOrEmpty()) {
                        presenter.openReportPage(position, it.isOwner, it.isAnonymous, it.user?.userId ?: 0)
                    } else {
                        presenter.joinLive(it.user?.liveId ?: "")
                    }
                }

                itemView.tv_name.text = name

                // createdTime is multiplied by 1000 to turn seconds into milliseconds, so 90
                // becomes 90000.
                itemView.tv_create_time.text = TimeFormatter.formatTime(it.createdTime * 1000)

                // A null content hides the text block. When content is present, a missing topic
                // passes no topic content and topic id 0.
                if (it.content == null) {
                    itemView.v_expandable_content.visibility = View.GONE
                } else {
                    itemView.v_expandable_content.visibility = View.VISIBLE
                    itemView.v_expandable_content.setRichText(it.topic?.content, it.topic?.topicId ?: 0, it.content)
                    // Called after setRichText so the presenter works on the rich text view once
                    // it holds this moment's content.
                    presenter.bindRichText(itemView.v_expandable_content.getRichTextView(), it.content)
                }

                if (TextUtils.isEmpty(it.location)) {
                    itemView.tv_location.visibility = View.GONE
                } else {
                    itemView.tv_location.visibility = View.VISIBLE
                    itemView.tv_location.text = it.location
                }

                val images = it.images
                // A null or empty image list hides the grid, and the listener is also cleared so a
                // recycled grid cannot open the previous moment's images.
                if ((images?.size ?: 0) > 0) {
                    itemView.giv_moment_images.visibility = View.VISIBLE
                    itemView.giv_moment_images.displayImages(it.images)
                    itemView.giv_moment_images.setOnItemClickListener(MomentImageClickListener(it, this, it, position))
                } else {
                    itemView.giv_moment_images.setOnItemClickListener(null)
                    itemView.giv_moment_images.visibility = View.GONE
                }
                // A positive count shows the number; zero shows a fixed text label.
                if (it.commentsTotal > 0) {
                    itemView.tv_comment.text = it.commentsTotal.toString()
                } else {
                    itemView.tv_comment.text = "评论"
                }

                // The comment count and the whole card area both open the same detail page.
                itemView.tv_comment.setOnClickListener({ _ ->
                    presenter.openMomentDetail(it, position)
                })

                itemView.ll_whole_area.setOnClickListener { _ ->
                    presenter.openMomentDetail(it, position)
                }

                // The code treats attitude 1 as liked and any other value as not liked.
                if (it.attitude == 1) {
                    itemView.iv_like.applyLikedStyle(itemView.tv_like_num)
                } else {
                    itemView.iv_like.applyUnlikedStyle(itemView.tv_like_num)
                }
                itemView.tv_like_num.setLikeCountText(it.likersTotal)

                // throttleFirst passes the first click in each one-second window and drops the
                // rest. Each bind makes a new subscription; the view keeps one click listener, so
                // only the newest stream receives clicks, while older disposables stay with the
                // presenter.
                val likeDisposable = RxView.clicks(itemView.rl_like)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Any> {
                            override fun accept(obj: Any) {
                                // Unliking updates the icon, count and model at once, then asks
                                // the presenter to fetch the moment by id. A count of 1 becomes 0
                                // and shows the label, and the clamp keeps a count of 0 from going
                                // to -1.
                                if (it.attitude == 1) {
                                    it.attitude = 0
                                    itemView.iv_like.applyUnlikedStyle(itemView.tv_like_num)
                                    itemView.tv_like_num.setLikeCountText((it.likersTotal - 1).clampNotNegative())
                                    it.likersTotal = (it.likersTotal - 1).clampNotNegative()
                                    presenter.fetchMoment(it.momentId)
                                } else {
                                    // Any running bounce animator is cancelled before a new one is
                                    // created, so the presenter only ever holds one running like
                                    // animation.
                                    presenter.ivAnimator?.cancel()
                                    presenter.ivAnimator = presenter.createBounceAnimator(itemView.iv_like)
                                    presenter.ivAnimator?.start()
                                    it.attitude = 1
                                    itemView.iv_like.applyLikedStyle(itemView.tv_like_num)
                                    itemView.tv_like_num.setLikeCountText(it.likersTotal + 1)
                                    it.likersTotal += 1
                                    presenter.likeMoment(it.momentId, it)
                                }
                            }
                        })

                presenter.addDisposable(likeDisposable)

                val likers = it.likers
                // Liker avatars appear only on the owner's own moments. The container is emptied
                // first because a recycled card may still hold avatars from another moment.
                if (it.isOwner && likers != null && likers.isNotEmpty()) {
                    itemView.rl_likers_container.removeAllViews()
                    for (i in it.likers!!.indices) {
                        // At most three likers are drawn, at indices 0 to 2.
                        if (i > 2) {
                            break
                        }
                        val liker = it.likers!![i]
                        val imageView = CircleImageView(context)
                        when (i) {
                            0 -> {
                                // Each avatar is 22 dp wide, and the left margins step by 11 dp
                                // (5, 16, 27). Each one covers half of the one before it, and the
                                // first ends at 27 dp and the third at 49 dp.
                                val layoutParams = FrameLayout.LayoutParams(dpUnit * 22, dpUnit * 22)
                                layoutParams.leftMargin = dpUnit * 5
                                itemView.rl_likers_container.addView(imageView, layoutParams)
                            }
                            1 -> {
                                val layoutParams = FrameLayout.LayoutParams(dpUnit * 22, dpUnit * 22)
                                layoutParams.leftMargin = dpUnit * 16
                                itemView.rl_likers_container.addView(imageView, layoutParams)
                            }
                            else -> {
                                val layoutParams = FrameLayout.LayoutParams(dpUnit * 22, dpUnit * 22)
                                layoutParams.leftMargin = dpUnit * 27
                                itemView.rl_likers_container.addView(imageView, layoutParams)
                            }
                        }
                        // Avatar size 22 here matches the 22 dp views; a null liker passes a null
                        // avatar, which gets the default drawable.
                        Glide.with(context)
                                .load(buildAvatarUrl(liker?.avatar, 22, context))
                                .apply(avatarOptions)
                                .into(imageView)
                    }
                    itemView.rl_likers_container.setOnClickListener({ _ ->
                        presenter.openLikeList(it)
                    })
                } else {
                    // Non-owners and moments without likers get an empty container that ignores
                    // taps.
                    itemView.rl_likers_container.removeAllViews()
                    itemView.rl_likers_container.setOnClickListener(null)
                }
                if (it.audio == null) {
                    itemView.ll_moment_voice.visibility = View.GONE
                } else {
                    itemView.ll_moment_voice.visibility = View.VISIBLE
                    // Unlike the gender icon above, a null gender is compared directly here; it
                    // never equals the male code, so it gets the female bar.
                    if (it.user?.gender == Gender.MALE.code) {
                        itemView.ll_moment_voice.setBackgroundResource(R.drawable.shape_audio_bar_male)
                    } else {
                        itemView.ll_moment_voice.setBackgroundResource(R.drawable.shape_audio_bar_female)
                    }
                    itemView.tv_moment_voice_text.text = it.audio!!.content
                    // The length gets a trailing double quote, so 15 shows as 15".
                    itemView.tv_moment_voice_duration.text = it.audio!!.length.toString() + "\""
                }
                // The more button always opens the menu with false as its first argument, plus
                // this moment and position.
                itemView.iv_item_more.setOnClickListener(
                        MomentMoreClickListener(it, this, it, position))

                // Voice taps use the same one-second throttle as likes, and their disposable is
                // also handed to the presenter.
                val voiceDisposable = RxView.clicks(itemView.ll_moment_voice)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(MomentVoicePlayListener(it, this, it, position))
                presenter.addDisposable(voiceDisposable)
            }
        }

        /**
         * The grid reports the tapped image's index; the whole images list goes with it, so the
         * pager can open at that index.
         */
        inner class MomentImageClickListener(private val moment: Moment, private val holder: MomentViewHolder, moment1: Moment, i: Int) : MomentsGridImageView.OnItemClickListener {

            override fun onItemClick(position: Int) {
                presenter.openImagePager(moment.images, position)
            }
        }

        inner class MomentMoreClickListener(private val moment: Moment, private val holder: MomentViewHolder, moment1: Moment, private val position: Int) : View.OnClickListener {
            override fun onClick(v: View) {
                presenter.handleMomentMenu(false, moment, position)
            }
        }

        /**
         * The presenter gets this holder's download icon, play icon and duration text, so it can
         * update them while this moment's audio loads or plays.
         */
        inner class MomentVoicePlayListener(private val moment: Moment, private val holder: MomentViewHolder, moment1: Moment, i: Int) : Consumer<Any> {
            override fun accept(obj: Any) {
                presenter.playVoiceMessage(holder.itemView.iv_moment_download,
                        holder.itemView.iv_moment_play,
                        holder.itemView.tv_moment_voice_duration, moment.audio, moment.momentId)
            }
        }
    }

    /**
     * The liked style sets the like icon and the count's text color together, so the two always
     * match.
     */
    private fun ImageView.applyLikedStyle(textView: TextView) {
        setImageResource(R.drawable.moments_like_selected)
        textView.setTextColor(ContextCompat.getColor(this@MomentsDetailAdapter.context, R.color.zennerel_color_c8))
    }

    private fun ImageView.applyUnlikedStyle(textView: TextView) {
        setImageResource(R.drawable.moments_like_default)
        textView.setTextColor(ContextCompat.getColor(this@MomentsDetailAdapter.context, R.color.zennerel_color_c4))
    }

    /**
     * A positive count shows its digits; zero or less shows a fixed text label.
     */
    private fun TextView.setLikeCountText(likeCount: Int) {
        if (likeCount > 0) {
            text = likeCount.toString()
        } else {
            text = "赞"
        }
    }

    /**
     * Clamps at zero so an unlike on a count already at 0 stays at 0.
     */
    private fun Int.clampNotNegative(): Int {
        return if (this < 0) {
            0
        } else {
            this
        }
    }

    fun release() {
    }

}
