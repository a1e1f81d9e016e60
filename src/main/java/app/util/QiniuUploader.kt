/*
 * Uploads local files to Qiniu storage as RxJava Observables. Each public method rejects empty
 * input with an error Observable, asks the API for upload tokens for the given scope (one per
 * file) and flatMaps the token response into a mapper. The mappers check the tokens, then wrap
 * UploadManager.put in Observable.create. The completion handler then becomes onNext plus
 * onComplete, or onError with an IOException. All uploads share one UploadManager.
 */
package app.util

import app.api.ApiClient
import app.core.AppConfig
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import io.reactivex.Observable
import io.reactivex.functions.Function
import me.zennerel.core.model.ImageModel
import me.zennerel.core.model.QiniuTokensModel
import me.zennerel.core.model.UploadIndexKeyModel
import java.io.IOException

object QiniuUploader {
    /**
     * With no upload host configured, the default UploadManager is used; otherwise uploads go to
     * that one fixed host over plain HTTP.
     */
    private val uploadManager = if (AppConfig.QINIU_UP_HOST.isEmpty()) UploadManager() else
        UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(AppConfig.QINIU_UP_HOST))).useHttps(false).build())

    /**
     * 上传单张图片
     * @param filepath 文件路径
     * @param scope 类型
     *
     * @return Observable -> ImageModel
     */
    fun uploadImage(filepath: String?, scope: Int): Observable<ImageModel> {
        // isNullOrEmpty also smart-casts filepath to non-null for the mapper below.
        if (filepath.isNullOrEmpty()) {
            return Observable.error(IllegalArgumentException("empty file path"))
        }

        // request token
        return ApiClient.apiService.fetchQiniuTokens(scope, 1)
                .flatMap(ImageUploadMapper(filepath))
    }

    /**
     * 上传单个文件
     * @param filepath 文件路径
     * @param scope 类型
     *
     * @return Observable -> key
     */
    fun uploadFile(filepath: String?, scope: Int): Observable<String> {
        if (filepath.isNullOrEmpty()) {
            return Observable.error(IllegalArgumentException("empty file path"))
        }

        // request token
        return ApiClient.apiService.fetchQiniuTokens(scope, 1)
                .flatMap(SingleUploadMapper(filepath))
    }

    /**
     * 上传多个文件
     * @param filePaths 文件路径
     *
     * @return Observable -> UploadIndexKeyModel
     */
    fun uploadFiles(filePaths: ArrayList<String>, scope: Int): Observable<UploadIndexKeyModel> {
        if (filePaths.isEmpty()) {
            return Observable.error(IllegalArgumentException("empty file path"))
        }

        // One token is requested per file, so token i can be paired with path i.
        return ApiClient.apiService.fetchQiniuTokens(scope, filePaths.size)
                .flatMap(MultiUploadMapper(filePaths))
    }

    /**
     * Turns the token response into a single upload that emits an ImageModel.
     */
    private class ImageUploadMapper(val path: String) : Function<QiniuTokensModel, Observable<ImageModel>> {
        @Throws(Exception::class)
        override fun apply(tokensModel: QiniuTokensModel): Observable<ImageModel> {
            return uploadImageWithToken(tokensModel)
        }

        private fun uploadImageWithToken(tokensModel: QiniuTokensModel): Observable<ImageModel> {
            val tokens = tokensModel.tokens
            if (tokens.isEmpty()) {
                return Observable.error(IllegalArgumentException("empty qiniu token"))
            }

            // Only the first token is used; its key and token must be non-empty, while url is
            // copied unchecked.
            val k = tokens[0]
            if (k.key.isNullOrEmpty() || k.token.isNullOrEmpty()) {
                return Observable.error(IllegalArgumentException("empty qiniu key"))
            }

            // Nothing is uploaded until the Observable is subscribed, and each subscription starts
            // a new put with the same key and token.
            return Observable.create { e ->
                uploadManager.put(path, k.key, k.token,
                        UpCompletionHandler { key, info, response ->
                            if (info != null && info.isOK) {
                                val imageModel = ImageModel()
                                // The stored name is the token's key, not the key argument passed
                                // to the handler.
                                imageModel.name = k.key
                                imageModel.imageUrl = k.url
                                e.onNext(imageModel)
                                e.onComplete()
                            } else {
                                e.onError(IOException("upload error"))
                            }
                        }, null)
            }
        }

    }

    /**
     * Same checks as ImageUploadMapper, but emits only the token's key.
     */
    private class SingleUploadMapper(val path: String) : Function<QiniuTokensModel, Observable<String>> {
        override fun apply(tokensModel: QiniuTokensModel): Observable<String> {
            return uploadWithToken(tokensModel)
        }

        private fun uploadWithToken(tokensModel: QiniuTokensModel): Observable<String> {
            val tokens = tokensModel.tokens
            if (tokens.isEmpty()) {
                return Observable.error(IllegalArgumentException("empty qiniu token"))
            }

            val k = tokens[0]
            if (k.key.isNullOrEmpty() || k.token.isNullOrEmpty()) {
                return Observable.error(IllegalArgumentException("empty qiniu key"))
            }

            return Observable.create { e ->
                uploadManager.put(path, k.key, k.token,
                        UpCompletionHandler { _, info, _ ->
                            if (info != null && info.isOK) {
                                e.onNext(k.key)
                                e.onComplete()
                            } else {
                                e.onError(IOException("upload error"))
                            }
                        }, null)
            }
        }
    }

    private class MultiUploadMapper(val filePaths: ArrayList<String>) : Function<QiniuTokensModel, Observable<UploadIndexKeyModel>> {
        override fun apply(tokensModel: QiniuTokensModel): Observable<UploadIndexKeyModel> {
            return uploadAllWithTokens(tokensModel)
        }

        private fun uploadAllWithTokens(tokensModel: QiniuTokensModel): Observable<UploadIndexKeyModel> {
            val tokens = tokensModel.tokens
            if (tokens.isEmpty()) {
                return Observable.error(IllegalArgumentException("empty qiniu token"))
            }

            // Extra tokens are ignored; with fewer tokens than files, such as 3 files and 2
            // tokens, it fails before any upload starts.
            if (tokens.size < filePaths.size) {
                return Observable.error(IllegalArgumentException("tokens number less than files number"))
            }

            // Every put starts together in the loop, so items are emitted in completion order
            // rather than file order; each emitted model carries its filePath for matching.
            return Observable.create { e ->
                var count = 0
                // After one upload fails, later callbacks are ignored, so onError is sent once and
                // nothing follows it.
                var isFailed = false
                for (i in 0 until filePaths.size) {
                    uploadManager.put(filePaths[i], tokens[i].key, tokens[i].token,
                            UpCompletionHandler { _, info, _ ->
                                if (isFailed) {
                                    return@UpCompletionHandler
                                }

                                if (info != null && info.isOK) {
                                    val uploadModel = UploadIndexKeyModel()
                                    uploadModel.filePath = filePaths[i]
                                    uploadModel.key = tokens[i].key
                                    e.onNext(uploadModel)

                                    // Counts successes only; with 3 files, the third success
                                    // completes the stream.
                                    count += 1
                                    if (count == filePaths.size) {
                                        e.onComplete()
                                    }
                                } else {
                                    isFailed = true
                                    e.onError(IOException("upload error"))
                                }
                            }, null)
                }
            }
        }
    }
}
