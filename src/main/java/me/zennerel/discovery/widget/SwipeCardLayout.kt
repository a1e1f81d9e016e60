/*
 * Shows adapter views as two side-by-side card stacks, and hands the front card of each stack to a
 * SwipeCardAnimator. onLayout pulls views from the CardAdapter through addCard until stackSize
 * children exist. layoutCards then positions, scales and fades every card, and slides a lone
 * remaining stack to the center. The swipe methods notify onSwipedCardListener and call
 * removeSwipedCard. Its removeView requests another layout, which refills the gap. Which stack a
 * card belongs to is kept in view tags set by addCard and in rightCount/leftCount, which addCard
 * and removeSwipedCard keep in step with the children.
 */
package me.zennerel.discovery.widget

import keep.peiwo.peiwo.R
import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import discovery.swipe.SwipeCardAnimator
import app.call.ViewIds
import app.util.UiUtils

/**
 * Lays out the adapter's cards alternately into a right and a left stack.
 */
class SwipeCardLayout : ViewGroup {

    /**
     * card animator duration
     */
    var animationDuration: Long = 0

    /**
     * next adapter position to be added as a card
     */
    var adapterPosition: Int = 0

    /**
     * card stack count, if exceed setting count, other card will not display
     */
    var stackSize: Int = 0
    var stackMargin: Int = 0
    var stackScale: Float = 0.toFloat()
    var stackAlpha: Float = 0.toFloat()
    var groupMargin: Int = 0
    var disableHwAcceleration: Boolean = false

    var initialLayout = true
    var nextRight = true

    var rightCard: View? = null
    var leftCard: View? = null

    var rightCount: Int = 0
    var leftCount: Int = 0
    var swipeUpEnable = true
    var swipeDownEnable = true

    var stackHelper: SwipeCardAnimator? = null
    lateinit var dataObserver: DataSetObserver
    var cardOffset: Int = 0

    var adapter: CardAdapter? = null
        set(value) {
            field = value
            field?.registerDataSetObserver(dataObserver)
        }

    var onSwipedCardListener: SwipedCardListener? = null
        set(value) {
            field = value
        }

    interface SwipedCardListener {
        fun onCardsEmpty()
        fun onCardSwipedRight(index: Int)
        fun onCardSwipedLeft(index: Int)
        fun onStackCleared()
        fun onCardSwipedUp(index: Int)
    }

    /**
     * Subclasses must override getCount and getView, because the base versions throw; onLayout and
     * addCard call both.
     */
    abstract class CardAdapter : BaseAdapter() {
        fun setLoading(isRightCard: Boolean) {}
        override fun getCount(): Int {
            throw NullPointerException()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            throw NullPointerException()
        }
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr) {
        readAttributes(attrs)
        initView()
    }

    /**
     * Must run before initView, which passes animationDuration to the animator; the one-argument
     * constructor skips it, so the duration stays 0 there.
     */
    fun readAttributes(attrs: AttributeSet?) {
        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.SwipeCardLayout)
        try {
            animationDuration = attributes.getInt(
                R.styleable.SwipeCardLayout_animation_duration,
                defaultDuration
            ).toLong()
            stackSize = attributes.getInt(
                R.styleable.SwipeCardLayout_stack_size,
                defaultStackSize
            )
            stackScale = attributes.getFloat(R.styleable.SwipeCardLayout_stack_scale, 0.1f)
            stackAlpha = attributes.getFloat(R.styleable.SwipeCardLayout_stack_alpha, 0.0f)
            stackMargin = attributes.getDimensionPixelSize(R.styleable.SwipeCardLayout_stack_margin, 0)
            groupMargin = attributes.getDimensionPixelSize(R.styleable.SwipeCardLayout_group_margin, 0)

            attributes.getFloat(
                R.styleable.SwipeCardLayout_swiped_opacity,
                defaultSwipedOpacity
            )
            disableHwAcceleration = attributes.getBoolean(
                R.styleable.SwipeCardLayout_disable_hw_acceleration,
                defaultDisableHwAcceleration
            )
        } finally {
            attributes.recycle()
        }
    }

    fun initView() {
        clipToPadding = false
        clipChildren = false
        stackHelper = SwipeCardAnimator(this)
        stackHelper!!.setAnimDuration(animationDuration)
        // Any adapter change triggers a fresh onLayout, which tops the stacks back up to
        // stackSize.
        dataObserver = object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                this@SwipeCardLayout.invalidate()
                this@SwipeCardLayout.requestLayout()
            }
        }
        cardOffset = UiUtils.dpToPx(context, 8f)
    }

    /**
     * These are shared, mutable defaults, read only by readAttributes, so changing one affects
     * every layout inflated afterwards.
     */
    companion object {

        var defaultDuration = 300
        var defaultStackSize = 6
        var defaultSwipedOpacity = 1.0f
        var defaultDisableHwAcceleration = true
    }

    fun notifyCardsEmpty() {
        if (onSwipedCardListener != null) {
            onSwipedCardListener!!.onCardsEmpty()
        }
    }

    /**
     * layout cards
     */
    fun layoutCards() {
        val count = childCount
        var right = 0
        var rightPos = -1
        var left = 0
        var leftPos = -1

        // Children added by addCard sit at index 0, so the newest cards come first and the oldest
        // card of each stack comes last in this loop.
        for (i in 0 until  count) {
            val card = getChildAt(i)
            if (card == null) return
            // Both tags are set by addCard; a child added any other way would fail this cast.
            val isRight = card.getTag(ViewIds.discovery_left_or_right) as Boolean

            val isNewCard =
                card.getTag(ViewIds.discovery_is_new_card) as Boolean

            var targetX = 0
            val targetY = paddingTop + stackMargin
            val targetScaleY = 1f - stackScale
            var targetAlpha = 0f

            // Example: width 1080, cardOffset 24 and groupMargin 0 give 516-pixel cards, so
            // right-tagged cards start at x 24 and the others at 24 + 516 - 0 = 540.
            if (isRight) {
                rightPos++
                right++
                targetX = cardOffset
                // Every card in a stack gets the same alpha; stackAlpha 0.1 with three right cards
                // gives 1 - 0.1 * 2 = 0.8.
                targetAlpha = 1.0f - stackAlpha * (rightCount - 1)
            } else {
                leftPos++
                left++
                targetX = cardOffset + card.measuredWidth - groupMargin
                targetAlpha = 1.0f - stackAlpha * (leftCount - 1)
            }

            card.layout(
                targetX,
                paddingTop,
                targetX + card.measuredWidth,
                paddingTop + card.measuredHeight
            )
            // Each card must contain a view with this id; otherwise the call throws.
            card.findViewById<AvatarViewPager>(ViewIds.viewpager)
                .requestLayout()

            // The last right-tagged child is the oldest one, drawn above the newer cards, so it
            // becomes the stack's front card and is handed to the animator.
            if (isRight && rightPos == rightCount - 1) {
                stackHelper?.clearCard(true)
                rightCard = card
                stackHelper?.setCard(card, true, targetX.toFloat(), targetY.toFloat())
                rightPos = -1
            }

            if (!isRight && leftPos == leftCount - 1) {
                stackHelper?.clearCard(false)
                leftCard = card
                stackHelper?.setCard(card, false, targetX.toFloat(), targetY.toFloat())
                leftPos = -1
            }

            // After the first layout, cards animate to their targets; a new card is first snapped
            // to its y and scale, so only its alpha visibly animates.
            if (!initialLayout) {
                if (isNewCard) {
                    card.setTag(ViewIds.discovery_is_new_card, false)
                    // Setting y on a card laid out at paddingTop leaves a translationY of
                    // stackMargin.
                    card.y = targetY.toFloat()
                    card.scaleY = targetScaleY
                    card.scaleX = targetScaleY
                }
                val animator = card.animate().y(targetY.toFloat()).scaleX(targetScaleY)
                    .scaleY(targetScaleY)
                    .alpha(targetAlpha)
                animator.duration = animationDuration
            } else {
                card.setTag(ViewIds.discovery_is_new_card, false)
                card.y = targetY.toFloat()
                card.alpha = targetAlpha
                card.scaleY = targetScaleY
                card.scaleX = targetScaleY
            }
        }

        // With one stack empty, the other stack is shifted half a card width toward the middle:
        // 1080-wide layout, 516-wide cards, so the centre x is (1080 - 516) / 2 = 282, and both 24
        // + 258 and 540 - 258 reach it.
        if (right == 0) {
            for ((cardIndex, i) in (0 until  left).withIndex()) {
                val card = getChildAt(i)
                val startX = -card.width / 2
                val animator = card.animate().translationX(startX.toFloat())
                animator.duration = animationDuration
                if (cardIndex == left - 1) {
                    val centerX = (width - card.width) / 2.0f
                    stackHelper?.setCardX(centerX, false)
                }
            }
        } else if (left == 0) {
            for ((cardIndex, i) in (0 until right).withIndex()) {
                val card = getChildAt(i)
                val startX = card.width / 2
                val animator = card.animate().translationX(startX.toFloat())
                animator.duration = animationDuration
                if (cardIndex == right - 1) {
                    val centerX = (width - card.width) / 2.0f
                    stackHelper?.setCardX(centerX, true)
                }
            }
        } else {
            // With both stacks present, the shifts are undone.
            for (i in 0 until count) {
                val animator = getChildAt(i).animate().translationX(0f)
                animator.duration = animationDuration
            }
        }
    }

    fun swipeDown() {
        if (!swipeDownEnable) return
        stackHelper?.restoreCards()
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val adapter = this.adapter
        // An empty or missing adapter resets all stack state and the animator, so a later adapter
        // starts from position 0 with the right stack.
        if (adapter == null || adapter.isEmpty) {
            adapterPosition = 0
            removeAllViewsInLayout()
            rightCount = 0
            leftCount = 0
            rightCard = null
            leftCard = null
            stackHelper?.clearCard(true)
            stackHelper?.clearCard(false)
            return
        }
        var viewCount = childCount
        val maxPosition = this.adapter?.count ?: 0

        var currentPosition = viewCount
        // Children are only added here, never re-measured, so card sizes follow the layout size at
        // the time each card was added.
        while (currentPosition < stackSize && adapterPosition < maxPosition) {
            addCard()
            currentPosition++
        }

        // removeSwipedCard is ignored while the layout is disabled
        isEnabled = false
        layoutCards()
        isEnabled = true

        initialLayout = false
    }

    /**
     * Takes both spec sizes as given and measures no children; addCard measures each card once.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * Touches always go to the children; this layout never claims a gesture itself.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    /**
     * which selects the stack: 1 for the right front card, -1 for the left one, any other value
     * for both. nextRight then points addCard at the stack just emptied.
     */
    fun removeSwipedCard(which: Int) {
        if (!isEnabled) return
        if (which == 1) {
            if (rightCard != null) {
                stackHelper?.clearCard(true)
                removeView(rightCard)
                rightCard = null
                rightCount--
                nextRight = true
            }
        } else if (which == -1) {
            if (leftCard != null) {
                stackHelper?.clearCard(false)
                removeView(leftCard)
                leftCard = null
                leftCount--
                nextRight = false
            }
        } else {
            if (rightCard != null) {
                stackHelper?.clearCard(true)
                removeView(rightCard)
                rightCard = null
                rightCount--
                nextRight = false
            }
            if (leftCard != null) {
                stackHelper?.clearCard(false)
                removeView(leftCard)
                leftCard = null
                leftCount--
                nextRight = false
            }
        }
        // When both stacks are empty, the listener is told before any refill.
        if (childCount == 0 && onSwipedCardListener != null) {
            onSwipedCardListener!!.onStackCleared()
        }
    }

    /**
     * adds the card at adapterPosition to the next stack, alternating right and left
     */
    fun addCard() {
        // Refills from adapterPosition; once it reaches the adapter's count, nothing more is
        // added.
        if (adapterPosition < (adapter?.count ?: 0)) {
            adapter?.setLoading(nextRight)
            val child = adapter?.getView(adapterPosition, null, this)
            if (child != null) {
                child.setTag(ViewIds.discovery_is_new_card, true)
                child.setTag(ViewIds.discovery_left_or_right, nextRight)
                child.setTag(ViewIds.discovery_data_position, adapterPosition)
                if (nextRight) {
                    rightCount++
                } else {
                    leftCount++
                }
                // Stacks alternate: starting with nextRight true, adapter positions 0, 2, 4 go
                // right and 1, 3, 5 go left.
                nextRight = !nextRight

                if (!disableHwAcceleration) {
                    child.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }

                // Two cards share the width minus the outer offsets, and groupMargin widens each
                // card. Example: 1080 - (48 - 16) = 1048, halved to 524.
                val childWidth = (width - (cardOffset * 2 - groupMargin)) / 2
                // Example: height 1600, no padding, stackMargin 10, stackSize 6 gives 1600 - 60 /
                // 2 = 1570.
                val childHeight =
                    height - (paddingTop + paddingBottom) - stackMargin * stackSize / 2
                var lp = child.layoutParams as? LayoutParams
                if (lp == null) {
                    lp = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                    )
                }
                // ORing the size with the mode builds the measure spec directly, EXACTLY for
                // MATCH_PARENT and AT_MOST otherwise.
                val wSpec =
                    childWidth or
                        if (lp.width == LayoutParams.MATCH_PARENT)
                            MeasureSpec.EXACTLY else MeasureSpec.AT_MOST
                val hSpec =
                    childHeight or
                        if (lp.height == LayoutParams.MATCH_PARENT)
                            MeasureSpec.EXACTLY else MeasureSpec.AT_MOST
                child.measure(wSpec, hSpec)
                // Inserting at index 0 draws the new card beneath the older ones.
                addViewInLayout(child, 0, lp, true)
                adapterPosition++
            }
        }

    }

    /**
     * Removes the front card of both stacks.
     */
    fun swipeUp(index: Int) {
        onSwipedCardListener?.onCardSwipedUp(index)
        removeSwipedCard(0)
    }

    /**
     * Without useLeft, the card is still removed but the listener is not told.
     */
    fun swipeRight(index: Int, useLeft: Boolean) {
        if (useLeft && onSwipedCardListener != null) {
            onSwipedCardListener!!.onCardSwipedRight(index)
        }
        removeSwipedCard(1)
    }

    fun swipeLeft(index: Int, useLeft: Boolean) {
        if (useLeft && onSwipedCardListener != null) {
            onSwipedCardListener!!.onCardSwipedLeft(index)
        }
        removeSwipedCard(-1)
    }

    fun swipeTop(animation: Boolean, disableFlyFar: Boolean) {
        if (!swipeUpEnable) return
        stackHelper?.dismissCard(animation, disableFlyFar, context)
    }
}
