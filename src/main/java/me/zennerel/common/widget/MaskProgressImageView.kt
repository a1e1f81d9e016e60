/*
 * Draws a mask bitmap over the ImageView's own content, stretching it across a strip that grows
 * from the left padding edge in proportion to currentProgress. startProgressAnimation moves
 * currentProgress from 0 to a target through a ValueAnimator and requests a redraw each frame.
 * onMeasure fixes the top, left and bottom of destRect, and onDraw sets its right edge from the
 * progress. Nothing is masked until setMaskBitmap has loaded a bitmap.
 */
package me.zennerel.common.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ImageView

/**
 * 类似于进度条的遮罩进度View
 */
class MaskProgressImageView : ImageView {
    var maskBitmap: Bitmap? = null
    val maskPaint: android.graphics.Paint = Paint()
    //绘制遮罩的矩形区域
    var destRect = Rect()
    //用于获取遮罩的矩形区域
    var clipRect = Rect()

    //派发的进度
    var currentProgress:Float = 0f
    //遮罩图片的资源id
    var drawable = 0
    var running = false
    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    var valueAnimator: ValueAnimator? = null

    //开启遮罩动画，从0开始遮罩直到progress到达传入的参数值
    fun startProgressAnimation(toProgress: Float, duration: Long) {

        // Each call builds a fresh animator that starts from 0; toProgress is a fraction of the
        // content width, so 1 spans it fully.
        valueAnimator = ValueAnimator.ofFloat(0f, toProgress)
        valueAnimator?.duration = duration
        valueAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(p0: ValueAnimator?) {
                currentProgress = p0?.animatedValue as Float
                //开始绘制
                postInvalidateOnAnimation()
            }
        })

        valueAnimator?.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationEnd(p0: Animator?) {
                super.onAnimationEnd(p0)
                running = false
            }

            override fun onAnimationStart(p0: Animator?) {
                super.onAnimationStart(p0)
                running = true
            }
        })
        valueAnimator?.start()
    }

    fun initView() {
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            //获取原始区域宽高的矩形区域
            canvas.getClipBounds(clipRect)
            // Example: width 240 with paddingLeft and paddingRight of 20 gives 200 px of content.
            // At progress 0.5 that makes destRect.right 120.
            val progressWidth = (width - paddingLeft - paddingRight) * currentProgress
            destRect.right = paddingLeft + progressWidth.toInt()
            if (maskBitmap != null) {
                // The canvas clip bounds serve as the source region of the bitmap, which is scaled
                // into destRect, so the mask is squeezed to the current width rather than cropped.
                canvas.drawBitmap(maskBitmap!!, clipRect, destRect, maskPaint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Top, left and bottom depend only on size and padding, so they are set per measure, while
        // right changes every frame.
        destRect.top = paddingTop
        destRect.left = paddingLeft
        //遮罩的高度由Padding决定
        destRect.bottom = measuredHeight - paddingBottom

    }

    //resId:图片的id
    fun setMaskBitmap(resId: Int) {
        try {
                drawable = resId
                val vipOtherDrawable: Drawable? = ContextCompat.getDrawable(context, drawable)
                // Only a BitmapDrawable yields a bitmap; other drawable types clear maskBitmap,
                // and a missing resource leaves the previous one in place.
                maskBitmap = (vipOtherDrawable as? BitmapDrawable)?.bitmap
        }catch (e: Resources.NotFoundException) {
            // 资源不存在时忽略
        }
    }
}
