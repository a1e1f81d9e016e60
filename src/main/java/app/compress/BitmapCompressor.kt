package app.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Bitmap scaling and encoding behind ImageCompressor, and the small JPEG thumbnails of shares.
 */
object BitmapCompressor {

    /**
     * Decodes the image at uri scaled down to fit maxWidth x maxHeight (aspect kept, never scaled
     * up), encodes it with format and quality and writes it to destPath/fileName (the directory
     * is created when missing). An unreadable image throws, which ImageCompressor's observables
     * hand to onError.
     */
    @JvmStatic
    fun compress(context: Context, uri: Uri, maxWidth: Float, maxHeight: Float,
                 format: Bitmap.CompressFormat, config: Bitmap.Config, quality: Int,
                 destPath: String, fileName: String): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw RuntimeException("can not decode image $uri")
        }
        val ratio = minOf(maxWidth / bounds.outWidth, maxHeight / bounds.outHeight, 1f)
        val width = Math.max(1, (bounds.outWidth * ratio).toInt())
        val height = Math.max(1, (bounds.outHeight * ratio).toInt())

        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds, width, height)
            inPreferredConfig = config
        }
        val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
                ?: throw RuntimeException("can not decode image $uri")
        val scaled = if (decoded.width != width || decoded.height != height)
            Bitmap.createScaledBitmap(decoded, width, height, true) else decoded

        val dir = File(destPath)
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, fileName)
        FileOutputStream(file).use { scaled.compress(format, quality, it) }
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()
        return file
    }

    /**
     * JPEG bytes of a share thumbnail: quality 100, lowered in steps of 10 while the result is
     * 32000 bytes or more (WeChat's limit), down to 10. Null when encoding fails.
     */
    @JvmStatic
    fun compress(bitmap: Bitmap): ByteArray? {
        var quality = 100
        while (true) {
            val out = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null
            val bytes = out.toByteArray()
            if (bytes.size < 32000 || quality <= 10) return bytes
            quality -= 10
        }
    }

    /**
     * The largest power of two that keeps the decoded size at or above reqWidth x reqHeight.
     */
    @JvmStatic
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (reqHeight > 0 && reqWidth > 0 &&
                    halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
