package lottie.asset

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import c.b.a.b_2
import c.b.a.g_2

import java.io.FileInputStream
import java.io.IOException

class FileBitmapLoader(val basePath: String) : b_2 {
    override fun a(asset: g_2): Bitmap? {
        val options = BitmapFactory.Options()
        options.inScaled = true
        // The file is marked as 160 dpi, so with inScaled it can be resized to the target density.
        options.inDensity = 160
        var inputStream: FileInputStream
        // A file that cannot be opened logs a warning and returns null.
        try {
            inputStream = FileInputStream(basePath + "/" + asset.b())
        } catch (e: IOException) {
            Log.w("LOTTIE", "Unable to open asset.", e)
            return null
        }

        return BitmapFactory.decodeStream(inputStream, null, options)
    }

}
