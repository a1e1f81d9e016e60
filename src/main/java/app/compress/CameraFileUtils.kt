package app.compress

import app.util.FileManager
import java.io.File

object CameraFileUtils {

    /**
     * The file the camera writes a photo to, named by key in the temp dir, so the screen that
     * started the camera finds the photo again under the same key.
     */
    fun getCameraFile(key: String?): File {
        return File(FileManager.getTempDir(), "$key.jpg")
    }
}
