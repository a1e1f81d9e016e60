/*
 * Feeds a RecyclerView for the live home page: a few header rows (an optional ads carousel, a
 * ranking row that is always present, optional labels), then one card per live entry, then a
 * load-more footer. setIndexData fills liveIndex and derives headerCount and itemTypes, which
 * getItemViewType and getItemCount then use to map adapter positions to rows. onBindViewHolder
 * picks what to bind from the holder's class, and header and footer rows read their data straight
 * from liveIndex. The ads row runs an auto-scroll timer kept in the adapter-wide disposable, which
 * clearData and cancelDisposable stop; user clicks are passed on to the presenter.
 */
package live.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.ImageOptionsProvider
import app.base.LoadMoreViewHolder
import app.live.R
import app.live.card.LabelListHolder
import app.live.card.LiveRoomViewHolder
import app.live.presenter.LiveRecommendPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.live_item_live_lark.view.*
import kotlinx.android.synthetic.main.live_layout_index_ads.view.*
import kotlinx.android.synthetic.main.live_layout_index_rank.view.*
import me.zennerel.core.model.live.LiveAds
import me.zennerel.core.model.live.LiveIndexList
import me.zennerel.core.model.live.LiveInfoBrief
import me.zennerel.core.model.live.LiveRankOwner
import java.util.concurrent.TimeUnit

/**
 * 主页直播信息列表适配器
 */
class IndexAdapter(val context: Context, val presenter:LiveRecommendPresenter): RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Holds every list the rows read from; it stays null until setIndexData runs and again after
     * clearData.
     */
    private var liveIndex: LiveIndexList? = null

    /**
     * Number of rows before the first live entry, always 1 to 3 after setIndexData because the
     * rank row is always counted.
     */
    private var headerCount = 0

    /**
     * The single ads auto-scroll subscription; each AdsHolder bind disposes the old one before
     * storing a new one.
     */
    private var disposable: Disposable? = null

    var loading = false
    /**
     * View type of each header position, read by getItemViewType only for positions below
     * headerCount, so its size must equal headerCount.
     */
    private var itemTypes = arrayListOf<Int>()
    /**
     * Starting X offset for animateIn, so views slide in from the right screen edge.
     */
    private val screenWidth = context.resources.displayMetrics.widthPixels

    /**
     * Empties the lists inside the current LiveIndexList in place before dropping it and stops the
     * ads timer.
     */
    fun clearData() {
        liveIndex?.ads?.clear()
        liveIndex?.rank?.clear()
        liveIndex?.labels?.clear()
        liveIndex?.lives?.clear()
        liveIndex = null
        itemTypes.clear()
        headerCount = 0
        disposable?.dispose()
    }

    fun cancelDisposable() {
        disposable?.dispose()
    }
    fun notifyAdsChanged() {
        // Type 0 can only appear in itemTypes for the ads row, so its index is that row's
        // position; -1 means there is no ads row and nothing is redrawn.
        val index = itemTypes.indexOf(0)
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 is ads, 1 is rank, 2 is labels, 4 is a lark card, 5 is the load-more footer, and
        // any other type (3 from getItemViewType) is a live room card.
        return when(viewType) {
            0 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.live_layout_index_ads, parent, false)
                AdsHolder(view);
            }
            1 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.live_layout_index_rank, parent, false)
                RankHolder(view);
            }
            2 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.live_layout_index_labels, parent, false)
                val f : (Int, String) -> Unit =  { position, name ->
                    presenter.openLabel(position, name)
                }
                LabelListHolder(view, f);
            }
            4 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.live_item_live_lark, parent, false)
                LarkHolder(view);
            }
            5 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
                LoadMoreViewHolder(view);
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.live_item_live_brief, parent, false)
                LiveRoomViewHolder(view);
            }
        }
    }

    /**
     * True only for positions inside the lives block; with headerCount 3 and 10 lives, positions 3
     * to 12 are live items and 13 is the footer.
     */
    fun isLiveItem(position: Int) : Boolean {
        val size = liveIndex?.lives?.size ?: 0
        if (size == 0)
            return false
        return position >= headerCount && position < size + headerCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows are told apart by holder class, so every new row type needs both a branch in
        // onCreateViewHolder and one here.
        when(holder) {
            is AdsHolder -> {
                holder.bindAds(liveIndex?.ads)
            }
            is RankHolder -> {
                holder.bindRankList(liveIndex?.rank)
            }
            is LabelListHolder -> {
                holder.setLabels(liveIndex?.labels)
            }
            is LarkHolder -> {
                // Live rows index into lives by position minus headerCount; with two header rows,
                // position 2 binds lives[0].
                val item = liveIndex?.lives?.get(position - headerCount)
                holder.bindLark(context, item)
            }
            is LoadMoreViewHolder -> {
                val size = liveIndex?.lives?.size ?: 0
                // The footer is given the adapter's loading flag and the current number of live
                // entries.
                holder.bind(loading, size, 5)
            }
            is LiveRoomViewHolder -> {
                val item = liveIndex?.lives?.get(position-headerCount)
                val f : (String) -> Unit =  { liveId ->
                    presenter.enterRoom(liveId, "recommend", 1, position)
                }
                holder.bind(context, item, position-headerCount, f)
            }
        }
    }

    fun onLoadingChanged(loading: Boolean) {

    }

    /**
     * Clears the previous lists, then rebuilds headerCount and itemTypes in the same order: ads if
     * non-empty, rank always, labels if non-empty. For example, no ads and four labels give
     * headerCount 2 and itemTypes [1, 2].
     */
    fun setIndexData(indexList: LiveIndexList, loading: Boolean?) {
        liveIndex?.ads?.clear()
        liveIndex?.rank?.clear()
        liveIndex?.labels?.clear()
        liveIndex?.lives?.clear()
        liveIndex = indexList
        itemTypes.clear()
        headerCount = 0
        if ((liveIndex?.ads?.size ?: 0) > 0)
            headerCount++
        headerCount++
        if ((liveIndex?.labels?.size ?: 0) > 0)
            headerCount++
        if ((liveIndex?.ads?.size ?: 0) > 0)
            itemTypes.add(0)
        itemTypes.add(1)
        if ((liveIndex?.labels?.size ?: 0) > 0)
            itemTypes.add(2)
        notifyDataSetChanged()
    }

    /**
     * A null list is ignored, and nothing is added if setIndexData has not supplied a lives list;
     * on every other call all rows are rebound.
     */
    fun appendLives(list: List<LiveInfoBrief>?, loading: Boolean?) {
        if (list == null) return
        liveIndex?.lives?.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Positions below headerCount come from itemTypes, the position right after the last live is
     * the footer, and a live entry gives 4 or 3 depending on isLark. With headerCount 2 and 10
     * lives, position 12 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < headerCount) {
            itemTypes[position]
        } else if (position == headerCount + (liveIndex?.lives?.size ?: 0)) {
            5
        } else if (liveIndex?.lives?.get(position - headerCount)?.isLark == true) {
            4
        } else {
            3
        }
    }

    override fun getItemCount(): Int {
        // With no live entries only the headers show and no footer is added. A null liveIndex or
        // null lives list takes the else branch, where the null size gives 0, so the count is
        // headerCount.
        if (liveIndex?.lives?.size == 0) {
            return headerCount
        } else {
            // One extra row for the load-more footer; 3 headers and 10 lives give 14.
            return headerCount + (liveIndex?.lives?.size?.plus(1) ?: 0)
        }
    }

    /**
     * Slides the view in from screenWidth to its layout position while fading alpha from 0 to 1,
     * after an optional delay.
     */
    fun animateIn(view: View, duration: Long = 500, delay: Long = 0L) {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, screenWidth.toFloat(), 0f), ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f))
        animatorSet.duration = duration
        animatorSet.startDelay = delay
        animatorSet.start()
    }

    /**
     * Shows up to three top-ranked avatars, filling slots from the third backwards: one entry uses
     * the third slot, two use the second and third, three or more use all three plus the crown.
     * Entries after the third are ignored, and tapping anywhere else on the row opens the
     * billboard.
     */
    inner class RankHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * 更新魅力榜前三数量图标
         */
        fun bindRankList(rankList: List<LiveRankOwner>?) {
            val count = rankList?.size ?: 0
            if (count == 0) {
                itemView.hone_crown.visibility = View.GONE
                itemView.civ_live_rank_top_first.visibility = View.GONE
                itemView.civ_live_rank_top_second.visibility = View.GONE
                itemView.civ_live_rank_top_third.visibility = View.GONE
            } else if (count == 1) {
                itemView.hone_crown.visibility = View.GONE
                itemView.civ_live_rank_top_first.visibility = View.GONE
                itemView.civ_live_rank_top_second.visibility = View.GONE
                itemView.civ_live_rank_top_third.visibility = View.VISIBLE
                rankList?.let {
                    Glide.with(context).load(getAvatarUrl(it[0].avatar, 22, context)).apply(getRequestOptions()).into(itemView.civ_live_rank_top_third)
                    animateIn(itemView.civ_live_rank_top_third)
                    itemView.civ_live_rank_top_third.setOnClickListener {
                        presenter.onRankClick(rankList[0])
                    }
                }
            } else if (count == 2) {
                itemView.hone_crown.visibility = View.GONE
                itemView.civ_live_rank_top_first.visibility = View.GONE
                itemView.civ_live_rank_top_second.visibility = View.VISIBLE
                itemView.civ_live_rank_top_third.visibility = View.VISIBLE
                rankList?.let {
                    Glide.with(context).load(getAvatarUrl(it[0].avatar, 22, context)).apply(getRequestOptions()).into(itemView.civ_live_rank_top_second)
                    itemView.civ_live_rank_top_second.setOnClickListener {
                        presenter.onRankClick(rankList[0])
                    }
                    Glide.with(context).load(getAvatarUrl(it[1].avatar, 22, context)).apply(getRequestOptions()).into(itemView.civ_live_rank_top_third)
                    itemView.civ_live_rank_top_third.setOnClickListener {
                        presenter.onRankClick(rankList[1])
                    }
                    animateIn(itemView.civ_live_rank_top_second)
                    animateIn(itemView.civ_live_rank_top_third)
                }
            } else if (count >= 3) {
                itemView.hone_crown.visibility = View.VISIBLE
                itemView.civ_live_rank_top_first.visibility = View.VISIBLE
                itemView.civ_live_rank_top_second.visibility = View.VISIBLE
                itemView.civ_live_rank_top_third.visibility = View.VISIBLE
                rankList?.let {
                    Glide.with(context).load(getAvatarUrl(it[0].avatar, 22, context)).apply(getRequestOptions()).into(itemView.civ_live_rank_top_first)
                    itemView.civ_live_rank_top_first.setOnClickListener {
                        presenter.onRankClick(rankList[0])
                    }
                    Glide.with(context).load(getAvatarUrl(it[1].avatar, 22, context)).apply(getRequestOptions()).into(itemView.civ_live_rank_top_second)
                    itemView.civ_live_rank_top_second.setOnClickListener {
                        presenter.onRankClick(rankList[1])
                    }
                    Glide.with(context).load(getAvatarUrl(it[2].avatar, 22, context)).apply(getRequestOptions()).into(itemView.civ_live_rank_top_third)
                    itemView.civ_live_rank_top_third.setOnClickListener {
                        presenter.onRankClick(rankList[2])
                    }
                    // For the first place the container fl_live_rank_top_first is animated, not
                    // the avatar view itself.
                    animateIn(itemView.fl_live_rank_top_first)
                    animateIn(itemView.civ_live_rank_top_second)
                    animateIn(itemView.civ_live_rank_top_third)
                }
            }
            itemView.setOnClickListener {
                presenter.openBillboard()
            }
        }

    }

    inner class LarkHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The same drawable serves as placeholder, error and fallback image, so a missing cover
         * still shows the lark artwork.
         */
        private val requestOptions = RequestOptions()
                .placeholder(R.drawable.live_index_lark)
                .error(R.drawable.live_index_lark)
                .fallback(R.drawable.live_index_lark)
                .dontAnimate()
        fun bindLark(context: Context, item: me.zennerel.core.model.live.LiveInfoBrief?) {
            // A null or non-lark item returns early, which leaves any content from an earlier bind
            // in place on a recycled view.
            if (item == null || !item.isLark)
                return
            Glide.with(context).load(item.coverImage).apply(requestOptions)
                    .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation((4 * context.resources.displayMetrics.density).toInt(), 0))).into(itemView.iv_live_cover)
            itemView.tv_broadcast_detail_title.text = item.topic
            itemView.setOnClickListener {
                presenter.joinLarkTeam()
            }
        }
    }

    /**
     * Sets up a horizontal looping ad pager once per holder, with a dot indicator row kept in step
     * with the current page.
     */
    inner class AdsHolder(private val view: View): RecyclerView.ViewHolder(view) {
        private val adapter: TopAdsAdapter
        /**
         * Number of ads on the last bind; both the dot count and the modulo in selectIndicator
         * depend on it.
         */
        private var pageCount = 0

        init {
            val linearLayoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            itemView.v_main_advertising.setLayoutManager(linearLayoutManager)
            adapter = TopAdsAdapter(view.context) {
                presenter.onAdsClick(it)
            }
            itemView.v_main_advertising.setAdapter(adapter)
            // newPosition is in the large looping range, so selectIndicator reduces it to a dot
            // index.
            itemView.v_main_advertising.addOnPageChangedListener { oldPosition, newPosition ->
                selectIndicator(newPosition)
            }
        }

        /**
         * Rebuilds every dot from pageCount with the first one selected; -2 is
         * LinearLayout.LayoutParams.WRAP_CONTENT for both sizes.
         */
        fun updateIndicators() {
            if (pageCount == 0) {
                itemView.ll_dots.visibility = View.GONE
            } else {
                itemView.ll_dots.visibility = View.VISIBLE
                itemView.ll_dots.removeAllViews()
                for (position in 0 until pageCount) {
                    val indicator = ImageView(context)
                    if (position == 0) {
                        indicator.setBackgroundResource(R.drawable.viewpager_indicator_selected)
                    } else {
                        indicator.setBackgroundResource(R.drawable.viewpager_indicator_unselected)
                    }
                    val params = LinearLayout.LayoutParams(-2, -2)
                    params.leftMargin = context.resources.getDimension(R.dimen.live_viewpager_indicator_margin).toInt()
                    indicator.layoutParams = params
                    itemView.ll_dots.addView(indicator)
                }
            }
        }

        private fun selectIndicator(position: Int) {
            // With pageCount 0 the loop does not run, so the modulo never divides by zero; the
            // loop stops early if there are fewer dots than pages.
            for (i in 0 until pageCount) {
                val view = itemView.ll_dots.getChildAt(i) ?: break
                // For example, with 3 ads, position 1073741824 gives remainder 1, so the second
                // dot is selected.
                if (position % pageCount == i) {
                    view.setBackgroundResource(R.drawable.viewpager_indicator_selected)
                } else {
                    view.setBackgroundResource(R.drawable.viewpager_indicator_unselected)
                }
            }
        }

        fun bindAds(ads: List<LiveAds>?) {
            // Null or empty ads return at once, so the previous pages, timer and dots stay as they
            // were.
            if (ads.isNullOrEmpty())
                return
            adapter.setAds(ads)
            pageCount = ads?.size ?: 0
            // The timer lives on the adapter, so the old one is stopped first; otherwise each
            // rebind would add another ticking subscription.
            disposable?.dispose()
            // start near the middle on the first ad so the loop pager can scroll both ways
            var startPosition = Int.MAX_VALUE / 2
            val remainder = ads?.size ?: 0
            if (remainder > 0) {
                // Rounding down to a multiple of the ad count makes the start position map to the
                // first ad; with 4 ads, 1073741823 becomes 1073741820.
                startPosition = Int.MAX_VALUE / 2 - Int.MAX_VALUE / 2 % remainder
            }
            itemView.v_main_advertising.scrollToPosition(startPosition)
            // Ticks first after 5 seconds and then every 5 seconds on the main thread, each tick
            // moving the pager one position forward.
            disposable = Observable.interval(5, 5, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({
                val nextPosition = itemView.v_main_advertising.currentPosition + 1
                itemView.v_main_advertising.smoothScrollToPosition(nextPosition)
            }, { throwable ->

            })
            // Runs after pageCount is set because updateIndicators reads it to build the dots.
            updateIndicators()
        }
    }
}
