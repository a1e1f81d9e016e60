/*
 * Compresses an image, given as a File or a Uri, by passing it with the settings held in this
 * companion object to BitmapCompressor.compress, and returns the result as a File inside an RxJava
 * Observable. The setters write to companion fields shared by every caller and return the
 * companion so calls can be chained. The destination path must be set before the Observable is
 * subscribed, or compression fails with a RuntimeException.
 */
package app.compress

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import io.reactivex.Observable
import java.io.File

class ImageCompressor {

   companion object Builder {

      /**
       * Only file name, quality and destination path have setters, so size limits, format and
       * bitmap config always keep these values.
       */
      private var maxWidth = 3000f
      private var maxHeight = 3000f
      private var format = Bitmap.CompressFormat.JPEG
      private var config = Bitmap.Config.ARGB_8888
      private var quality = 90

      private var destPath: String? = null
      private var fileName: String? = null

      fun setFileName(fileName: String): Builder {
         app.compress.ImageCompressor.fileName = fileName
         return this
      }

      fun setQuality(quality: Int): Builder {
         app.compress.ImageCompressor.quality = quality
         return this
      }

      fun setDestPath(destPath: String): Builder {
         app.compress.ImageCompressor.destPath = destPath
         return this
      }

      fun compressFileObservable(context: Context, sourceFile: File): Observable<File> {
         // Deferring delays compression until subscription, so it reads the settings as they are
         // then and a thrown exception reaches the subscriber as an error.
         return Observable.defer { Observable.just(compressFile(context, sourceFile)) }
      }

      fun compressUriObservable(context: Context, uri: Uri): Observable<File> {
         return Observable.defer { Observable.just(compressUri(context, uri)) }
      }

      private fun compressFile(context: Context, file: File): File {

         // Turning the file into a file Uri lets both entry points share the same compress call.
         val uri = Uri.fromFile(file)

         // An unset destination path throws here, while an unset file name is passed on as an
         // empty string.
         return BitmapCompressor.compress(
            context,
            uri,
            maxWidth,
            maxHeight,
            format,
            config,
            quality,
            destPath ?: throw RuntimeException("null dest path"),
            app.compress.ImageCompressor.fileName ?: "")
      }

      private fun compressUri(context: Context, uri: Uri): File {

         return BitmapCompressor.compress(context, uri, maxWidth, maxHeight,
            format, config, quality, destPath ?: throw RuntimeException("null dest path"), app.compress.ImageCompressor.fileName ?: "")
      }
   }

   }
