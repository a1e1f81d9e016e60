/*
 * Helpers for resolving names and paths from Android URIs, splitting file names at the extension,
 * reading a whole file into memory, and extracting a zip archive. unzip only wraps
 * UnzipOnSubscribe in an Observable, so the archive is opened and walked entry by entry on each
 * subscription. writeEntry copies the bytes of the current entry from the ZipInputStream that
 * subscribe advances, and each entry path is checked against the target directory before anything
 * is created. The other helpers are independent and keep no state.
 */
package app.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import app.log.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class FileUtils {
    companion object {
        /**
         * Content URIs are resolved through the provider's DISPLAY_NAME column of the first row.
         * Any other scheme, or a missing name, falls back to the last segment of the URI path, so
         * "/sdcard/Download/report.pdf" gives "report.pdf". A null context returns the raw path
         * unchanged.
         */
        fun getFileName(context: Context?, uri: Uri): String {
            if (context == null) return uri.path
            var result: String? = null
            if (uri.scheme == "content") {
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        result = cursor.getString(idx)
                    }
                } catch (e: Exception) {
                    // Query or column-read failures are only logged, leaving result null so the
                    // path fallback below is used.
                    Logger.d(e.message)
                } finally {
                    cursor?.close()
                }
            }
            if (result != null) return result

            result = uri.path
            // A path without a separator keeps its full value, since cut is -1.
            val cut = result!!.lastIndexOf(File.separator)
            if (cut != -1) result = result.substring(cut + 1)
            return result!!
        }

        /**
         * Reads the MediaStore DATA column from the first row of the query; a null context, a null
         * cursor or a null column value all yield the URI path instead.
         */
        fun getRealPathFromUri(context: Context?, uri: Uri): String {
            if (context == null) return uri.path
            val cursor: Cursor? =
                context.contentResolver.query(uri, null, null, null, null)
            if (cursor == null) return uri.path
            try {
                cursor.moveToFirst()
                val realPath: String? = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                return realPath ?: uri.path
            } finally {
                // The cursor is closed after the return value has been computed, on both the
                // normal and the exception path.
                cursor.close()
            }
        }

        /**
         * Splits at the last dot and keeps the dot with the extension: "photo.tar.gz" gives
         * ["photo.tar", ".gz"], ".bashrc" gives ["", ".bashrc"], and "README" with no dot gives
         * ["README", ""].
         */
        fun splitFileName(fileName: String): Array<String> {
            var arr: Array<String> = arrayOf("", "")
            val index = fileName.lastIndexOf(".")
            if (index != -1) {
                arr = arrayOf(fileName.substring(0, index), fileName.substring(index))
            } else {
                arr.set(0, fileName)
            }
            return arr
        }

        fun unzip(zipFilePath: String, targetDir: String): Observable<String> {
            // Nothing is read until subscription. Each subscriber gets its own pass over the
            // archive and receives a single value, the name of the first accepted directory entry
            // or an empty string if there was none, followed by completion.
            return Observable.create(UnzipOnSubscribe(zipFilePath, targetDir))
        }

        class UnzipOnSubscribe(val zipFilePath: String,val targetDir: String) :
            ObservableOnSubscribe<String> {
            // entries must not point outside targetDir
            private fun isInsideTargetDir(file: File): Boolean =
                file.canonicalPath.startsWith(File(targetDir).canonicalPath + File.separator)

            /**
             * Copies the bytes of the entry the stream is currently positioned on into
             * targetDir/filePath, overwriting an existing file. The caller must have advanced zin
             * with getNextEntry first, and read returns -1 at the end of that entry, not of the
             * archive.
             */
            private fun writeEntry(
                subscriber: ObservableEmitter<String>,
                zin: ZipInputStream,
                filePath: String
            ) {
                var fos: FileOutputStream? = null
                try {
                    val file = File(targetDir + File.separator + filePath)
                    // An entry whose canonical path does not start with the canonical target
                    // directory plus a separator is skipped without writing or reporting anything.
                    // With targetDir "/data/out", an entry "../evil.txt" resolves to
                    // "/data/evil.txt" and is ignored.
                    if (!isInsideTargetDir(file)) {
                        return
                    }
                    // Missing parent directories are created before the file itself, so entries
                    // without separate directory entries still extract.
                    if (!file.exists()) {
                        file.parentFile?.mkdirs()
                        file.createNewFile()
                    }
                    fos = FileOutputStream(file)
                    val buffer = ByteArray(1024)
                    var len =
                        zin.read(buffer)
                    while (len != -1) {
                        fos.write(buffer, 0, len)
                        fos.flush()
                        len =
                            zin.read(buffer)
                    }
                } catch (e: IOException) {
                    // Copy failures are reported to the subscriber but not rethrown, so the
                    // caller's loop goes on to the next entry.
                    subscriber.onError(e)
                    e.printStackTrace()
                } finally {
                    try {
                        fos?.close()
                    } catch (closeError: IOException) {
                        subscriber.onError(closeError)
                    }

                }
            }

            /**
             * Opens the archive and reads the first entry up front; if that fails, the error is
             * sent to the subscriber. Otherwise entries are processed in archive order until
             * getNextEntry returns null or an entry throws. Both endings close the stream and emit
             * tempFilePath.
             */
            override fun subscribe(subscriber: ObservableEmitter<String>) {
                var tempFilePath = ""
                var ze: Throwable?
                var zin: ZipInputStream? = null
                var nextEntry: ZipEntry? = null
                try {
                    zin = ZipInputStream(FileInputStream(zipFilePath))
                    nextEntry = zin.nextEntry
                    ze = null
                } catch (e: Throwable) {
                    ze = e
                }

                if (ze != null) {
                    try {
                        // The inner catch runs only if onError itself throws; it still closes the
                        // stream and emits before rethrowing.
                        subscriber.onError(ze)
                    } catch (t: Throwable) {
                        try {
                            zin?.close()
                            subscriber.onNext(tempFilePath)
                            subscriber.onComplete()
                        } catch (e: IOException) {
                            subscriber.onError(e)
                        }

                        throw t
                    }

                    try {
                        zin?.close()
                        subscriber.onNext(tempFilePath)
                        subscriber.onComplete()
                    } catch (e: IOException) {
                        subscriber.onError(e)
                    }

                } else {
                    // The loop ends only through a break, either at the end of the archive or
                    // after the first Throwable.
                    while (true) {
                        if (nextEntry != null) {
                            try {
                                var entryName = nextEntry.getName()
                                if (nextEntry.isDirectory()) {
                                    // Directory entry names end with a slash, so "assets/img/"
                                    // becomes "assets/img"; the name recorded below is the last
                                    // segment, here "img".
                                    entryName = entryName.substring(0, entryName.length - 1)
                                    val file =
                                        File(targetDir + File.separator + entryName)
                                    if (isInsideTargetDir(file)) {
                                        if (!file.exists()) {
                                            file.mkdirs()
                                        }
                                        // 记录第一个文件夹的名称
                                        if (TextUtils.isEmpty(tempFilePath)) {
                                            tempFilePath = file.getName()
                                        }
                                    }
                                } else {
                                    writeEntry(subscriber, zin!!, entryName)
                                }
                                // getNextEntry closes the current entry, so the data of entries
                                // that writeEntry skipped is passed over here.
                                nextEntry = zin!!.getNextEntry()
                            } catch (error: Throwable) {
                                try {
                                    subscriber.onError(error)
                                } catch (t: Throwable) {
                                    try {
                                        zin!!.close()
                                        subscriber.onNext(tempFilePath)
                                        subscriber.onComplete()
                                    } catch (e: IOException) {
                                        subscriber.onError(e)
                                    }
                                    throw t
                                }
                                try {
                                    zin!!.close()
                                    subscriber.onNext(tempFilePath)
                                    subscriber.onComplete()
                                } catch (e: IOException) {
                                    subscriber.onError(e)
                                }
                                break
                            }
                        } else {
                            // Normal end of the archive: the stream is closed before the result is
                            // emitted and the stream completes.
                            try {
                                zin!!.close()
                                subscriber.onNext(tempFilePath)
                                subscriber.onComplete()
                                break
                            } catch (e: IOException) {
                                subscriber.onError(e)
                                break
                            }
                        }
                    }
                }

            }

        }

        /**
         * Reads the whole file into memory in 5 KB chunks and returns null when the path is not a
         * regular file or a read fails.
         */
        fun readFileBytes(fileName: String): ByteArray? {
            val file = File(fileName)
            // isFile is already false for a missing path, so this check rejects both missing paths
            // and directories.
            if (!(file.isFile() && file.exists())) {
                Logger.d("file to byte file not exist!")
                return null
            } else {
                val ins = FileInputStream(file)
                val outs = ByteArrayOutputStream()

                var data = ByteArray(5 * 1024)
                var count: Int
                try {
                    count = ins.read(data)
                    while (count != -1) {
                        outs.write(data, 0, count)
                        outs.flush()
                        count = ins.read(data)
                    }
                    return outs.toByteArray()
                } catch (e: IOException) {
                    Logger.d("file to byte io error!")
                } finally {
                    try {
                        outs.close()
                        ins.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // Reached only after an IOException during reading, since the success path returns
                // inside the try.
                return null
            }
        }
    }
}
