package app.live.presenter

import app.util.QiniuUploader
import e.a.h_2
import e.a.x.g_2
import java.io.File

/** 按文件路径上传文件 */
object FilePathMapper : g_2<File, h_2<String>> {

    /**
     * The upload always takes the file's absolute path, even when the File was built from a
     * relative path.
     */
    override fun a(destinationFile: File): h_2<String> {
        return destinationFile.run {
            QiniuUploader.instance.uploadFile(absolutePath, 4)
        }
    }

}
