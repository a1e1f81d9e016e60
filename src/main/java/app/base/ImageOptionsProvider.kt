package app.base

import android.content.Context
import app.util.UiUtils
import com.bumptech.glide.request.RequestOptions
import me.obvenia.peiwo.R

/**
 * Glide options for the images a screen or adapter loads: avatars are circle-cropped with the
 * default avatar while loading and on error; other images are centre-cropped.
 */
interface ImageOptionsProvider {
    fun getRequestOptions(): RequestOptions = avatar()

    fun getRequestOptions(position: Int): RequestOptions = getRequestOptions()

    /**
     * The CDN thumbnail of an image (avatar, icon) for a square of size dp: the image's URL with
     * the Qiniu thumbnail query; "" for none.
     */
    fun getAvatarUrl(url: String?, size: Int, context: Context): String {
        if (url.isNullOrEmpty()) return ""
        val px = UiUtils.dpToPx(context, size.toFloat())
        return "$url?imageView2/1/w/$px/h/$px"
    }

    companion object {
        fun avatar(): RequestOptions =
            RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)

        fun defaultOptions(context: Context?): RequestOptions =
            RequestOptions.centerCropTransform()

        fun avatarOptions(context: Context?, size: Int = 0): RequestOptions =
            if (size > 0) avatar().override(size) else avatar()
    }
}
