/*
 * Supplies Lottie with image bitmaps decoded from files under a base directory, joined as basePath
 * plus "/" plus the asset's file name.
 */
package lottie.asset

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieImageAsset

import java.io.FileInputStream
import java.io.IOException

class FileBitmapLoader(val basePath: String) : ImageAssetDelegate {
    override fun fetchBitmap(asset: LottieImageAsset): Bitmap? {
        val options = BitmapFactory.Options()
        options.inScaled = true
        // Declares the image files' source density as 160 dpi, the platform baseline.
        options.inDensity = 160
        var inputStream: FileInputStream
        try {
            inputStream = FileInputStream(basePath + "/" + asset.fileName)
        } catch (e: IOException) {
            Log.w("LOTTIE", "Unable to open asset.", e)
            return null
        }

        // use closes the stream once decoding ends, whether or not decodeStream succeeds.
        return inputStream.use { BitmapFactory.decodeStream(it, null, options) }
    }

}
