/*
 * Lays out and binds a grid of gift cells, four per screen width, with every size derived from the
 * screen width, and loads gift images with Glide. Each bind picks the image layout by gift mode,
 * the price or ad background by mode and unit, and the countdown overlay by the timing flag. A tap
 * while the network is connected writes the cell position onto the gift, emits it through the
 * emitter captured in subscribe, and then calls block. Until something subscribes to this adapter
 * as an ObservableOnSubscribe, emitter is null and taps reach only block.
 */
package live.adapter

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.base.ImageOptionsProvider
import app.base.SimpleListAdapter
import app.ui.BaseViewHolder
import app.ui.CustomToast
import app.device.monitor.NetworkManager
import app.client.live.R
import app.live.presenter.LiveGiftPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import me.zennerel.core.model.gift.Gift
import me.zennerel.core.model.gift.GiftMode
import me.zennerel.live.model.GiftUnit

/**
 * 礼物列表Fragment的适配器
 *
 */

class GiftAdapter(
        context: Context,
        data: List<Gift>,
        presenter: LiveGiftPresenter,
        val block: (Gift, Int) -> Unit
) : SimpleListAdapter<Gift, GiftAdapter.GiftViewHolder>(data, context), ObservableOnSubscribe<Gift>, ImageOptionsProvider {
    /**
     * 触发器
     */
    var emitter: ObservableEmitter<in Gift>? = null
    /**
     * 屏幕的宽度
     */
    private val screenWidth = context.resources.displayMetrics.widthPixels
    /**
     * 请求的设置
     */
    private val requestOptions = RequestOptions()
            .placeholder(R.drawable.ic_default_avatar)
            .error(R.drawable.ic_default_avatar)
            .fallback(R.drawable.ic_default_avatar)
    /**
     * 每个礼物item的宽度 就是指这个view的宽度
     */
    private val itemWidth = screenWidth / 4
    /**
     * 10dp对应的px值
     */
    private val itemSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.resources.displayMetrics).toInt()
    /**
     * 时间统计padding
     */
    private val timeCountPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, context.resources.displayMetrics).toInt()

    /**
     * Keeps the emitter so that taps bound in onBindViewHolder can emit through it; a later
     * subscription replaces the earlier one.
     */
    override fun subscribe(e: ObservableEmitter<Gift>) {
        this.emitter = e
    }

    override fun getRequestOptions(position: Int): RequestOptions {
        return super.getRequestOptions(position)
    }

    /**
     * All cells share one view type, so any recycled holder has the live_item_gift layout.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    fun getGift(index: Int) = items[index]

    fun getGifts() = items

    /**
     * Only the flag changes here; the countdown overlay is hidden the next time this position is
     * bound.
     */
    fun clearTiming(index: Int) {
        items[index].timing = false
    }

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        val gift = items[position]
        holder.nameView.text = gift.name
        // The mode is compared with the GiftMode ordinal, so the stored value has to follow the
        // enum's declaration order.
        if (gift.mode==GiftMode.SELF.ordinal) {
            //礼物模式为SELF时显示边框
            holder.selfBorderView.layoutParams.apply {
                // The border is the cell width minus 10dp on each side, at a 158:111 aspect; for
                // example, a 1080px screen at density 3 gives itemWidth 270 and itemSpacing 30, so
                // the width is 210 and the height is 210*111/158 = 147 after integer division.
                width = itemWidth - itemSpacing * 2
                height = width * 111 / 158
            }.also {
                // 指定View的size
                holder.selfBorderView.layoutParams = it
            }
            holder.avatarView.layoutParams.apply {
                // The avatar sits inside the border at 70% of each side, truncated: a 210×147
                // border gives a 147×102 avatar.
                val border = (holder.selfBorderView.layoutParams.width * 0.7).toInt()

                val padding = (holder.selfBorderView.layoutParams.height * 0.7).toInt()
                width=border
                height = padding
            }.also {
                // 指定礼物头像view的size
                holder.avatarView.layoutParams = it
            }
            //显示礼物的 边框
            holder.selfBorderView.visibility = View.VISIBLE
            //请求礼物头像 并插入到avtarview中
            val options = requestOptions
            Glide.with(context)
                    .load(gift.imageUrl).apply(options)
                    .into(holder.avatarView)
            //请求边框，并插入到selfborderview中
            val options2 = getRequestOptions()
            Glide.with(context)
                    .load(gift.borderUrl)
                    .apply(options2)
                    .into(holder.selfBorderView)
        } else {
            //其他礼物模式
            //隐藏 边框view
            holder.selfBorderView.visibility = View.GONE
            // Non-SELF gifts get the same full size the border gets above, which also restores a
            // holder that was shrunk while bound to a SELF gift.
            holder.avatarView.layoutParams.apply {
                width = itemWidth - itemSpacing * 2
                height = width * 111 / 158
            }.also {
                holder.avatarView.layoutParams = it
            }
            //加载礼物头像 并插入到avatarview中
            val options = requestOptions
            Glide.with(context)
                    .load(gift.imageUrl).apply(options)
                    .into(holder.avatarView)
        }

        // ADS gifts blank the price text, so a recycled holder does not show an earlier price.
        if (gift.mode == GiftMode.ADS.ordinal) {
            //宣传类礼物
            //设置不显示 礼物价格
            holder.priceView.text = ""
            //显示广告背景
            holder.adBackground.visibility = View.VISIBLE
        } else {
            //非宣传类礼物
            //设置显示礼物价格 ： 价格 + 单位
            val unit = gift.unit
            // Entry 0 of unit holds a kind code and entry 1 a suffix; with fewer than two entries,
            // neither the price text nor the ad background is set in this branch.
            if (unit != null && unit.size > 1) {
                // When the code equals the AMOUNT ordinal as a string, amount is shown; otherwise
                // price is shown. Either way the suffix follows directly, so an amount of 10
                // displays as "10" plus unit[1].
                if (unit[0] == GiftUnit.AMOUNT.ordinal.toString()) {
                    holder.priceView.text = gift.amount.toString() + unit[1]
                } else {
                    holder.priceView.text = gift.price.toString() + unit[1]
                }
                //隐藏广告背景
                holder.adBackground.visibility = View.GONE
            }
        }
        //是否显示礼物倒计时
        if (gift.timing) {
            holder.timeCountView.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the container's space, so the cell keeps its size
            // while the countdown covers it.
            holder.giftContainer.visibility = View.INVISIBLE
            // The tick strings appear as stored on the gift and are refreshed only when this
            // position is bound again.
            holder.secondsView.text = gift.tickSeconds
            holder.millisView.text = gift.tickMillisSeconds
        } else {
            holder.timeCountView.visibility = View.GONE
            holder.giftContainer.visibility = View.VISIBLE
        }

        // The listener is replaced on every bind and captures the gift and the position from this
        // bind.
        holder.itemView.setOnClickListener {
            if (NetworkManager.isNetworkConnected(context)) {
                // The position is written onto the gift before emitting, so subscribers can find
                // the cell.
                gift.position = position
                // The emitter receives the gift before block is called; with no subscriber, only
                // block runs.
                emitter?.onNext(gift)
                block.invoke(gift, position)
            } else {
                CustomToast.showText(context, "当前无网络，请稍后再试！", Toast.LENGTH_SHORT)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        val itemView = inflater.inflate(R.layout.live_item_gift, parent, false)

        val avatarView = itemView.findViewById<View>(R.id.iv_gift_avatar)
        // The initial avatar size matches the non-SELF size set in onBindViewHolder.
        avatarView.layoutParams.apply {
            width = itemWidth - itemSpacing * 2
            height = width * 111 / 158
        }.also {
            avatarView.layoutParams = it
        }

        val timeCountView = itemView.findViewById<View>(R.id.v_time_count)
        timeCountView.layoutParams.apply {
            // The countdown view is square: the cell width minus 12dp on each side, so at 1080px
            // and density 3 it is 270 - 72 = 198.
            width = itemWidth - timeCountPadding * 2
            height = width
        }.also {
            timeCountView.layoutParams = it
        }

        val adBackground = itemView.findViewById<View>(R.id.v_ad_bg)
        adBackground.layoutParams.apply {
            // The ad background copies the countdown's width, so it has to be sized after
            // timeCountView.
            width = timeCountView.layoutParams.width
            height = width
        }.also {
            adBackground.layoutParams = it
        }

        // Only the width is forced, so four cells span the screen; remainder pixels of the
        // division by four are dropped.
        itemView.layoutParams.apply { width = itemWidth }.also {
            itemView.layoutParams = it
        }

        return GiftViewHolder(itemView)
    }


    class GiftViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * 礼物名字 textview
         */
        val nameView: TextView = itemView.findViewById(R.id.tv_gift_name)
        /**
         * 礼物价格 textview
         */
        val priceView: TextView = itemView.findViewById(R.id.tv_gift_price)
        /**
         * 礼物头像 image view
         */
        val avatarView: ImageView = itemView.findViewById(R.id.iv_gift_avatar)
        /**
         * 时间统计 view
         */
        val timeCountView: View = itemView.findViewById(R.id.v_time_count)
        /**
         * 倒计时毫秒数
         */
        val millisView: TextView = itemView.findViewById(R.id.tv_timer_millis_seconds)
        /**
         * 倒计时秒数
         */
        val secondsView: TextView = itemView.findViewById(R.id.tv_timer_seconds)
        /**
         * 礼物容器view
         */
        val giftContainer: View = itemView.findViewById(R.id.v_gift_container)
        /**
         * 自己的边框
         */
        val selfBorderView: ImageView = itemView.findViewById(R.id.iv_gift_self_border)
        /**
         * 广告背景
         */
        val adBackground: View = itemView.findViewById(R.id.v_ad_bg)
    }


}
