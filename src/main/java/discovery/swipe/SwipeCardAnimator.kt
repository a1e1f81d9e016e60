/*
 * Animates two swipe cards held by a card layout. It remembers each card view with its rest
 * position, flies a card off the side when it is dismissed, springs cards back to rest, and fades
 * the whole layout back in. The owner calls setCard first, because each animation acts only on
 * cards that are set and not cleared. Finished dismissals and restores report the card's data
 * position to the layout, read from the discovery_data_position tag, which must hold an Int.
 */
package discovery.swipe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.animation.OvershootInterpolator
import app.util.UiUtils
import app.call.ViewIds
import me.zennerel.discovery.widget.SwipeCardLayout
import me.zennerel.discovery.widget.SwipeCardView

/**
 * 滑动卡片动画控制器
 * 负责管理卡片的入场、退场动画
 */
class SwipeCardAnimator(private val cardLayout: SwipeCardLayout) {

    // 卡片引用
    private var firstCard: SwipeCardView? = null
    private var secondCard: SwipeCardView? = null

    // 卡片初始位置
    private var firstCardX = 0f
    private var firstCardY = 0f
    private var secondCardX = 0f
    private var secondCardY = 0f

    // 动画时长
    private var animDuration = 730L

    /**
     * 恢复卡片
     */
    fun restoreCards() {
        animateCardsBack()
    }

    /**
     * 通知布局当前卡片的位置，并播放布局缩放淡入动画
     */
    fun animateCardsBack() {
        // When swiping down is disabled, the cards just spring back and the layout is told it is
        // empty; swipeUp is not called and no fade-in runs.
        if (!cardLayout.swipeDownEnable) {
            // 禁用下滑时，直接重置位置
            resetCardPositions()
            cardLayout.notifyCardsEmpty()
            return
        }

        firstCard?.let { cardLayout.swipeUp(it.getTag(ViewIds.discovery_data_position) as Int) }
        secondCard?.let { cardLayout.swipeUp(it.getTag(ViewIds.discovery_data_position) as Int) }

        // The layout restarts from 90% scale and 5% opacity and grows to full over animDuration.
        // Cancelling first stops an earlier run, and setListener(null) clears any listener left on
        // the reused animator.
        cardLayout.scaleX = 0.9f
        cardLayout.scaleY = 0.9f
        cardLayout.alpha = 0.05f
        cardLayout.animate().cancel()
        cardLayout.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(animDuration)
            .setListener(null)
    }

    /**
     * 重置卡片位置
     */
    fun resetCardPositions() {
        firstCard?.let {
            // setListener(null) matters because a view reuses one ViewPropertyAnimator. Without
            // it, the listener set in dismissCard would fire again at the end of this restore and
            // report the card as swiped a second time.
            it.animate().x(firstCardX).y(firstCardY).rotation(0f).alpha(1.0f)
                .setDuration(animDuration).setInterpolator(OvershootInterpolator(1.4f)).setListener(null)
            it.showLike()
        }

        secondCard?.let {
            it.animate().x(secondCardX).y(secondCardY).rotation(0f).alpha(1.0f)
                .setDuration(animDuration).setInterpolator(OvershootInterpolator(1.4f)).setListener(null)
            it.showLike()
        }
    }

    /**
     * 卡片消失动画
     * @param isFirstCard 是否是第一张卡片
     * @param isActive 透传给布局的滑出回调
     * @param context 上下文
     */
    fun dismissCard(isFirstCard: Boolean, isActive: Boolean, context: Context) {
        if (!cardLayout.swipeUpEnable) {
            // 禁用上滑时，直接重置
            resetCardPositions()
            cardLayout.notifyCardsEmpty()
            return
        }

        if (isFirstCard) {
            firstCard?.let {
                val position = it.getTag(ViewIds.discovery_data_position) as Int
                it.rotation = -15f
                // Example: at density 3 the 40 dp shift is 120 px, so a card at x 100 jumps to
                // -20. It then slides to -20 minus the layout width, which is -1100 on a 1080 px
                // layout, while fading out.
                it.x = it.x - UiUtils.dpToPx(context, 40f)
                // Stops a running reset or dismissal so it cannot override the x just set.
                it.animate().cancel()
                it.animate().x(-cardLayout.width + it.x).alpha(0f).setDuration(animDuration)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            cardLayout.swipeRight(position, isActive)
                        }
                    })
            }
        } else {
            secondCard?.let {
                val position = it.getTag(ViewIds.discovery_data_position) as Int
                it.rotation = 15f
                // Mirrors the first card: it tilts right, shifts 40 dp right and travels one
                // layout width further right before swipeLeft is called.
                it.x = it.x + UiUtils.dpToPx(context, 40f)
                it.animate().cancel()
                it.animate().x(cardLayout.width + it.x).alpha(0f).setDuration(animDuration)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            cardLayout.swipeLeft(position, isActive)
                        }
                    })
            }
        }
    }

    /**
     * 设置卡片X位置
     */
    fun setCardX(x: Float, isFirstCard: Boolean) {
        if (isFirstCard) {
            firstCardX = x
        } else {
            secondCardX = x
        }
    }

    /**
     * 设置卡片视图
     */
    fun setCard(v: View?, isFirstCard: Boolean, x: Float, y: Float) {
        // A null view is ignored and the previous card and position stay in place; a non-null view
        // must be a SwipeCardView or the cast throws.
        if (v == null) return
        if (isFirstCard) {
            firstCard = v as SwipeCardView
            firstCardX = x
            firstCardY = y
        } else {
            secondCard = v as SwipeCardView
            secondCardX = x
            secondCardY = y
        }
    }

    /**
     * 清除卡片引用
     */
    fun clearCard(isFirstCard: Boolean) {
        if (isFirstCard) {
            firstCard = null
        } else {
            secondCard = null
        }
    }

    /**
     * 设置动画时长
     */
    fun setAnimDuration(duration: Long) {
        this.animDuration = duration
    }
}
