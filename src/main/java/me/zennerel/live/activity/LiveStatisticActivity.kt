/*
 * Shows the end-of-live statistics screen: the lazily created presenter loads its arguments in
 * onCreate and pushes values back through the setter methods and loadBackground. Clicks on the
 * close and share buttons go to finish or to the presenter's share methods. loadBackground chains
 * a sharp image load into a blurred copy and sets the presenter's imageReady flag.
 * createShareBitmap renders the capture frame plus a QR code into one bitmap, and the share row is
 * hidden when the feature switch is off.
 */
package me.zennerel.live.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.bumptech.glide.request.target.Target
import jp.wasabeef.glide.transformations.BlurTransformation
import app.base.BaseWebActivity
import app.base.ItemMarker
import app.base.ImageOptionsProvider
import app.core.FeatureSwitch
import app.util.layoutFullScreenSupport
import app.drawable.DrawableIds
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.ViewIds
import app.live.presenter.LiveStatisticPresenter
import kotlin.LazyThreadSafetyMode

/**
 * Live statistic.
 */
@Route(path = "/live/LiveStatisticActivity")
class LiveStatisticActivity : BaseWebActivity(), ItemMarker {

    /**
     * Created on first access with no synchronization, so it should only be touched from the main
     * thread; the activity passes itself so the presenter can call the setters back.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { LiveStatisticPresenter(this) }

    /**
     * Ids with no matching branch, including a null view, fall through and do nothing.
     */
    override fun click(view: View?) {
        when (view?.id) {
            ViewIds.btn_close -> finish()
            ViewIds.iv_share_weibo -> presenter.shareToWeibo()
            ViewIds.iv_share_wechat -> presenter.shareToWeChat()
            ViewIds.iv_share_pengyouquan -> presenter.shareToWeChatMoments()
            ViewIds.iv_share_qzone -> presenter.shareToQZone()
        }
    }

    /**
     * Like the other setters, this writes the given text straight into its view, so a null clears
     * it; the views exist only after setContentView in onCreate.
     */
    fun setDurationCount(duration: String?) {
        findViewById<TextView>(ViewIds.tv_duration_count).text = duration
    }

    fun setGuestCount(guestCount: String?) {
        findViewById<TextView>(ViewIds.tv_guest_count).text = guestCount
    }

    fun setKouliangCount(kouliangCount: String?) {
        findViewById<TextView>(ViewIds.tv_kouliang_count).text = kouliangCount
    }

    fun setLightCount(lightCount: String?) {
        findViewById<TextView>(ViewIds.tv_light_count).text = lightCount
    }

    /**
     * Every path through this chain ends in imageReady = true: a failure of either load, or
     * success of the blurred load. A successful sharp load alone does not report ready.
     */
    fun loadBackground(url: String?) {
        Glide.with(this)
                .asDrawable()
                .load(url)
                .apply(ImageOptionsProvider.defaultOptions(this@LiveStatisticActivity))
                .listener(object : RequestListener<Drawable> {
                    // Returning true tells Glide the failure is handled, so it does not apply its
                    // own error handling to the target.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        presenter.imageReady = true
                        return true
                    }

                    // Returning true stops Glide from placing the drawable into the target itself,
                    // which is why it is set by hand before the blur load starts.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        findViewById<ImageView>(ViewIds.iv_live_background).setImageDrawable(resource)
                        // Blurred copy of the same image for the background layer
                        Glide.with(this@LiveStatisticActivity)
                                .load(resource)
                                .apply(ImageOptionsProvider.defaultOptions(this@LiveStatisticActivity))
                                .thumbnail(0.1f)
                                .apply(bitmapTransform(BlurTransformation(50)))
                                .transition(DrawableTransitionOptions().crossFade())
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                        presenter.imageReady = true
                                        return true
                                    }

                                    // The blurred drawable is also set manually, because returning
                                    // true suppresses Glide's own placement.
                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                        presenter.imageReady = true
                                        findViewById<ImageView>(ViewIds.iv_blur_background).setImageDrawable(resource)
                                        return true
                                    }
                                })
                                .into(findViewById<ImageView>(ViewIds.iv_blur_background))
                        // The sharp result is consumed here; readiness is left to the blurred
                        // load's listeners.
                        return true
                    }
                })
                .into(findViewById<ImageView>(ViewIds.iv_live_background))
    }

    fun setOwnerName(ownerName: String?) {
        findViewById<TextView>(ViewIds.tv_statistic_owner_name).text = ownerName
    }

    /**
     * Order matters: the content view must exist before the share row is looked up and before the
     * presenter loads arguments and starts calling the setters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(android.R.color.transparent)
        setContentView(LayoutIds.live_activity_statistic)
        if (!FeatureSwitch.isEnabled()) {
            findViewById<LinearLayout>(ViewIds.ll_share).visibility = View.GONE
        }
        presenter.loadArguments()
    }

    /**
     * Presenter cleanup runs after the base class teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Draws fl_capture at its current laid-out size into an RGB_565 bitmap with no alpha channel,
     * then paints the QR code over the area held by the space_qrcode placeholder; the frame must
     * already be laid out, since a zero width or height makes createBitmap throw.
     */
    fun createShareBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(findViewById<FrameLayout>(ViewIds.fl_capture).width,
                findViewById<FrameLayout>(ViewIds.fl_capture).height,
                Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        findViewById<FrameLayout>(ViewIds.fl_capture).draw(canvas)

        // Scale the QR code to the placeholder's height and center it horizontally
        val qrCodeBitmap = BitmapFactory.decodeResource(resources, DrawableIds.live_share_qrcode, null)
        // Keeps the QR code's aspect ratio in integer arithmetic by multiplying before dividing; a
        // 300x300 code in a 150 px tall placeholder gives 300 * 150 / 300 = 150.
        val width = qrCodeBitmap.width * findViewById<Space>(ViewIds.space_qrcode).height / qrCodeBitmap.height
        // Centers the code horizontally: in a 720 px wide frame, left = (720 - 150) / 2 = 285.
        val left = (findViewById<FrameLayout>(ViewIds.fl_capture).width - width) / 2
        // A null source rectangle draws the whole QR bitmap, scaled into dst.
        val src = null
        val dst = Rect(left,
                findViewById<Space>(ViewIds.space_qrcode).top,
                left + width,
                findViewById<Space>(ViewIds.space_qrcode).bottom
        )
        canvas.drawBitmap(qrCodeBitmap, src, dst, null)
        // The decoded QR bitmap is needed only for this draw and is released here; the returned
        // bitmap is a separate object.
        qrCodeBitmap.recycle()
        return bitmap
    }
}
