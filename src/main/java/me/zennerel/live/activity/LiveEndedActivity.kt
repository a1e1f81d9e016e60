/*
 * Shows the page after a live stream ends, with the owner's avatar and name, a like or home-page
 * button, and a two-column grid of recommendations. The lazily created presenter reads the launch
 * arguments in onCreate and then drives the screen through the public view methods here. Like
 * requests go through an EventBus dialog whose callback returns to sendCallGreeting, which hands
 * the chosen voice, content, coin and countdown back to the presenter. The presenter is released
 * in onDestroy.
 */
package me.zennerel.live.activity

import android.os.Bundle
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.ui.GridSpacingDecoration
import me.obvenia.peiwo.R.color as ColorRes
import me.obvenia.peiwo.R.layout as LayoutIds
import live.adapter.EndRecommendAdapter
import app.live.presenter.LiveEndedPresenter
import app.event.EventBus
import app.model.types.RelationType
import app.util.layoutFullScreenSupport
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.live_activity_ended.*
import me.zennerel.core.event.im.ImGreetCallLikeDialogEvent
import me.zennerel.live.widget.NoScrollGridLayoutManager

/**
 * 结束页
 */
@Route(path = "/live/LiveEndedActivity")
class LiveEndedActivity : BaseWebActivity(){

    /**
     * Created without locking, so it must only be touched from the main thread, as every caller
     * here is.
     */
    val presenter: LiveEndedPresenter by lazy(LazyThreadSafetyMode.NONE) { LiveEndedPresenter(this) }

    /**
     * Binds the owner header. Tapping the avatar hands ownerId to the presenter's
     * finishWithReason, while the close icon just finishes.
     */
    fun showOwner(url:String?, ownerId: Int, name:String?){
        Glide.with(this)
                .load(url)
                .apply(ImageOptionsProvider.avatarOptions(this))
                .into(civ_avatar_live_end)
        tv_live_end_owner_name.text = name
        civ_avatar_live_end.setOnClickListener { presenter.finishWithReason(ownerId) }
        iv_live_end_close.setOnClickListener { this@LiveEndedActivity.finish() }
    }

    fun setupLikeButton(userId: Int, relation: Int){
        // The five friend and favorite relation codes get a home-page button instead of a like
        // button, since a like is not offered for them.
        if(relation == RelationType.TYPE_FRIEND.code || relation == RelationType.TYPE_FRIEND_BLOCK.code
                || relation == RelationType.TYPE_FAVORITE.code|| relation == RelationType.TYPE_FRIEND_BLOCKED.code
                || relation == RelationType.TYPE_FRIEND_BLOCK_INTER.code) {
            setupHomeButton(userId)
        }else{
            // Any other relation shows the like label, and a tap asks the presenter to load the
            // like status rather than liking at once.
            tv_like_or_not.text = "喜欢"
            tv_like_or_not.setOnClickListener {
                presenter.loadLikeStatus()
            }
        }
    }

    fun showCallGreetingDialog(name: String?, url: String?){
        // The method reference is the dialog's callback, so the selection returns to this activity
        // and on to the presenter.
        EventBus.getDefault().post(ImGreetCallLikeDialogEvent(this,name,url,::sendCallGreeting))
    }

    fun sendCallGreeting(voice: String, content: String?, coin: Int, countdown: String?){
        presenter.sendLikeWithContent(voice,content,coin,countdown)
    }

    fun setupHomeButton(ownerId: Int){
        // Reuses the same view as the like button, replacing both its label and its click handler.
        tv_like_or_not.text = "查看主页"
        tv_like_or_not.setOnClickListener { presenter.finishWithReason(ownerId) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(ColorRes.live_status_bar_alpha)
        // The layout must be set before readIntentArgs, since the view methods the presenter can
        // reach touch synthetic views that only resolve after setContentView.
        setContentView(LayoutIds.live_activity_ended)
        presenter.readIntentArgs()
    }

    public override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun setupView(adapter: EndRecommendAdapter?){
        rlv_live_end_recommend.adapter = adapter
        val layoutManager = NoScrollGridLayoutManager(this, 2)
        rlv_live_end_recommend.layoutManager = layoutManager
        // The grid is not scrollable itself and shows all items in place.
        layoutManager.setScrollEnabled(false)
        val itemDecoration = GridSpacingDecoration()
        // The dp sizes are converted to pixels, for example density 3 gives 12 px at the sides and
        // 9 px at the top and bottom.
        val leftRight = (4f * resources.displayMetrics.density).toInt()
        val topDown = (3f * resources.displayMetrics.density).toInt()
        itemDecoration.setOffsets(leftRight, topDown, leftRight, topDown)
        rlv_live_end_recommend.addItemDecoration(itemDecoration)
    }
}
