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

    /**
     * The address an avatar of size dp is loaded from; the avatar's own address here.
     */
    fun getAvatarUrl(avatar: String?, size: Int, context: Context): String = avatar ?: ""

    companion object {
        fun avatar(): RequestOptions =
            RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar)

        fun defaultOptions(context: Context?): RequestOptions =
            RequestOptions.centerCropTransform()

        fun avatarOptions(context: Context?, size: Int = 0): RequestOptions =
            if (size > 0) avatar().override(size) else avatar()
    }
}
