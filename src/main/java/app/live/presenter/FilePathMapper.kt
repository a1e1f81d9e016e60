/*
 * Maps a file to the Observable returned by QiniuUploader.uploadFile for its absolute path, as an
 * RxJava Function.
 */
package app.live.presenter

import app.util.QiniuUploader
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File

/** 按文件路径上传文件 */
object FilePathMapper : Function<File, Observable<String>> {

    override fun apply(destinationFile: File): Observable<String> {
        return destinationFile.run {
            QiniuUploader.uploadFile(absolutePath, 4)
        }
    }

}
