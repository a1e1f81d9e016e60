package app.compress

import android.content.Context
import android.provider.MediaStore
import app.util.FileManager
import io.reactivex.Observable
import java.io.File

/**
 * Files of the camera capture and the device's image list for the album picker.
 */
object CameraFileUtils {

    /**
     * The file a camera capture named name is written to: name.jpg in the app's image folder.
     */
    @JvmStatic
    fun getCameraFile(name: String): File = File(FileManager.getImageDir(), "$name.jpg")

    /**
     * Paths of the images in the device's media store, newest first; GIFs only when includeGif.
     * A null context or a missing store gives an empty list. Runs on subscription.
     */
    @JvmStatic
    fun loadImageFiles(context: Context?, includeGif: Boolean): Observable<List<String>> {
        return Observable.fromCallable {
            val paths = arrayListOf<String>()
            val cursor = context?.contentResolver?.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE),
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc")
            cursor?.use {
                val dataIndex = it.getColumnIndex(MediaStore.Images.Media.DATA)
                val mimeIndex = it.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
                while (it.moveToNext()) {
                    val path = it.getString(dataIndex) ?: continue
                    if (!includeGif && "image/gif" == it.getString(mimeIndex)) continue
                    paths.add(path)
                }
            }
            paths as List<String>
        }
    }
}
