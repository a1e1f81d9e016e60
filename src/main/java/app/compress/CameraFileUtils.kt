package app.compress

import android.content.Context
import android.provider.MediaStore
import app.util.FileManager
import io.reactivex.Observable
import java.io.File

/**
 * Files for the album picker and the camera: the paths of the device's images, and the file a
 * camera capture is written to.
 */
object CameraFileUtils {

    /**
     * Paths of the images in the media store, newest first. GIFs are left out unless includeGif.
     * Runs the query on subscription; an unavailable media store gives an empty list.
     */
    fun loadImageFiles(context: Context?, includeGif: Boolean): Observable<List<String>> {
        return Observable.fromCallable {
            val paths = ArrayList<String>()
            val cursor = context?.contentResolver?.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE),
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")
            cursor?.use {
                while (it.moveToNext()) {
                    val path = it.getString(0) ?: continue
                    if (!includeGif && "image/gif" == it.getString(1)) continue
                    paths.add(path)
                }
            }
            paths as List<String>
        }
    }

    /** The file a camera capture named name is written to, in the app's temp directory. */
    fun getCameraFile(name: String?): File {
        return File(FileManager.getTempDir(), name ?: "")
    }
}
