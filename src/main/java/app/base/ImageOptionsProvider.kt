package app.base

import android.content.Context
import com.bumptech.glide.request.RequestOptions
import me.obvenia.peiwo.R

/**
 * Glide options for the images a screen or adapter loads: avatars are circle-cropped with the
 * default avatar while loading and on error; other images are centre-cropped.
 */
interface ImageOptionsProvider {
    fun getRequestOptions(): RequestOptions = avatar()

    fun getRequestOptions(position: Int): RequestOptions = getRequestOptions()

    /** The CDN (Qiniu) thumbnail of an image at a square size given in dp; see [app.base.buildAvatarUrl]. */
    fun getAvatarUrl(url: String?, size: Int, context: Context): String = app.base.buildAvatarUrl(url, size, context)

    fun buildAvatarUrl(url: String?, size: Int, context: Context?): String = app.base.buildAvatarUrl(url, size, context)

    companion object {
        fun avatar(): RequestOptions =
            RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)

        fun defaultOptions(context: Context?): RequestOptions =
            RequestOptions.centerCropTransform()

        fun avatarOptions(context: Context?, size: Int = 0): RequestOptions =
            if (size > 0) avatar().override(size) else avatar()
    }
}

/**
 * The URL to load an avatar or icon shown size dp wide: a square Qiniu thumbnail of url. A null or
 * empty url gives "", and a url that already has a query is returned as it is.
 */
fun buildAvatarUrl(url: String?, size: Int, context: Context?): String {
    if (url.isNullOrEmpty()) {
        return ""
    }
    if (url.contains("?")) {
        return url
    }
    val px = if (context == null) size else (size * context.resources.displayMetrics.density).toInt()
    return "$url?imageView2/1/w/$px/h/$px"
}
