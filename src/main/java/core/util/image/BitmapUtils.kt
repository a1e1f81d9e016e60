package core.util.image

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object BitmapUtils {

    /**
     * Writes the bitmap to path as JPEG at the given quality (0 to 100). Returns false when the
     * file can't be written.
     */
    fun saveBitmap(bitmap: Bitmap?, path: String, quality: Int): Boolean {
        if (bitmap == null) {
            return false
        }
        return try {
            FileOutputStream(File(path)).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
        } catch (e: IOException) {
            false
        }
    }
}
