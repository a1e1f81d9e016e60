/*
 * Downloads an HTTP response body into a local file through one shared OkHttp client, wrapping
 * each asynchronous call in an RxJava Observable. Each method waits until subscription, checks the
 * url inside the subscribe block, and enqueues the call. It then reports through the emitter from
 * OkHttp's callback: the file path plus completion for the two plain downloads, or a stream of
 * percentages for the progress variant. downloadToFileAsync keeps its running call in
 * downloadCalls, keyed by url, so a second download of the same url fails while the first is
 * running. Disposing that subscription cancels and unregisters the call through cancelDownload.
 */
package app.util

import app.event.JsonRxTransformers
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashMap

object FileDownloader {
    /**
     * Shared by every method here; the protocol list holds only HTTP/1.1, so HTTP/2 is not
     * negotiated even when the server offers it.
     */
    private val okHttpClient = OkHttpClient.Builder().apply {
        protocols(Collections.singletonList(Protocol.HTTP_1_1))
    }.build()

    /**
     * Running calls of downloadToFileAsync, keyed by the url string. Each read and write is inside
     * synchronized(downloadCalls) because subscribers, OkHttp callbacks and cancellation can reach
     * it from different threads. An entry is removed on failure, when the response arrives, or on
     * cancel.
     */
    private val downloadCalls = HashMap<String, Call>(16)

    /**
     * Fetches url and writes the whole body to zipFile, then emits zipFile's absolute path once;
     * the bytes are stored as received and nothing here unpacks them. This method keeps no entry
     * in downloadCalls and sets no cancellable.
     */
    fun extractZipAsync(url: String?, zipFile: File): Observable<String> {
        return Observable.create(ObservableOnSubscribe<String> { emitter ->
            if (url.isNullOrEmpty()) {
                emitter.onError(IllegalArgumentException("url is null or empty!"))
                return@ObservableOnSubscribe
            }

            // HttpUrl.parse returns null for text that is not a well-formed http or https url.
            // That case is reported here as an IOException, while downloadToFileAsync reports it
            // as an IllegalArgumentException.
            val httpUrl = HttpUrl.parse(url)
            if (httpUrl == null) {
                emitter.onError(IOException("url parse error"))
                return@ObservableOnSubscribe
            }

            val request = Request.Builder().url(url).build()
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    emitter.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // Opening the sink creates or truncates zipFile before the body is
                        // checked, so a null body leaves an empty file.
                        val sink = Okio.buffer(Okio.sink(zipFile))
                        val source = response.body()?.source()
                        if (source == null){
                            sink.close()
                            emitter.onError(IOException("body is null"))
                            return
                        }
                        // writeAll reads the source until it is exhausted; an IOException during
                        // the copy goes to the catch below.
                        sink.writeAll(source)
                        sink.close()
                        emitter.onNext(zipFile.absolutePath)
                        emitter.onComplete()
                    } catch (ex: IOException) {
                        emitter.onError(ex)
                    }
                }
            })
        })
    }


    fun downloadToFileAsync(url: String?, target: File): Observable<String> {
        return Observable.create(
            ObservableOnSubscribe<String> { emitter ->
                if (url.isNullOrEmpty()) {
                    emitter.onError(IllegalArgumentException("empty url"))
                    return@ObservableOnSubscribe
                }
                // A quick rejection before parsing. The check is repeated at registration because
                // two subscribers can both pass here before either one registers.
                if (synchronized(downloadCalls) { downloadCalls.containsKey(url) }) {
                    emitter.onError(IllegalStateException("already had a same download task"))
                    return@ObservableOnSubscribe
                }
                val httpUrl = HttpUrl.parse(url)
                if (httpUrl == null) {
                    emitter.onError(IllegalArgumentException("invalid url format"))
                    return@ObservableOnSubscribe
                }
                val request = Request.Builder()
                    .url(url)
                    .build()
                val requestCall = okHttpClient.newCall(request)
                // The check and the insert happen in one synchronized block, so when two
                // subscriptions for the same url race, exactly one of them gets true.
                val registered = synchronized(downloadCalls) {
                    if (downloadCalls.containsKey(url)) false else {
                        downloadCalls[url] = requestCall
                        true
                    }
                }
                if (!registered) {
                    emitter.onError(IllegalStateException("already had a same download task"))
                    return@ObservableOnSubscribe
                }
                requestCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        synchronized(downloadCalls) { downloadCalls.remove(url) }
                        // Checking isDisposed first keeps an error that arrives after disposal,
                        // such as the one caused by cancelling the call, from going to RxJava's
                        // global error handler.
                        if (!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val sink: BufferedSink = Okio.buffer(Okio.sink(target))
                            val source = response.body()?.source()
                            if (source == null) {
                                synchronized(downloadCalls) { downloadCalls.remove(url) }
                                sink.close()
                                if (!emitter.isDisposed) {
                                    emitter.onError(IOException("empty http body"))
                                }
                            } else {
                                // The url is unregistered before the body is copied.
                                // cancelDownload called during the copy therefore finds no call,
                                // and a new download of the same url can start meanwhile.
                                synchronized(downloadCalls) { downloadCalls.remove(url) }
                                // finally closes the file even when writeAll throws; the exception
                                // then reaches the outer catch.
                                try {
                                    sink.writeAll(source)
                                } finally {
                                    sink.close()
                                }
                                if (!emitter.isDisposed) {
                                    emitter.onNext(target.absolutePath)
                                    emitter.onComplete()
                                }
                            }
                        } catch (e: IOException) {
                            if (!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                        }
                    }
                })
                // This runs on any disposal, including the one RxJava performs after onComplete or
                // onError, so cancelDownload is also called for a url that is already
                // unregistered.
                emitter.setCancellable(object : Cancellable{
                    override fun cancel() {
                        cancelDownload(url)
                    }
                })
            })
            .compose(JsonRxTransformers.ioToMain<String>())
    }


    /**
     * Emits cumulative percentages while it writes the body to file. Completion comes from
     * wrapWithProgress when the sink is closed, not from this callback.
     */
    fun downloadWithProgress(url: String, file: File): Observable<Int> {
        return Observable.create(ObservableOnSubscribe<Int> { emitter ->
            val httpUrl = HttpUrl.parse(url)
            if (httpUrl == null) {
                emitter.onError(IOException("url parse error"))
                return@ObservableOnSubscribe
            }

            val request = Request.Builder().url(url).build()
            val requestCall = okHttpClient.newCall(request)
            requestCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val body = response.body()
                        if (body == null){
                            emitter.onError(IOException("body is null"))
                            return
                        }
                        val contentLength = body.contentLength()
                        // contentLength is -1 when the server sends no length, so such responses
                        // are rejected here because no percentage can be computed.
                        if (contentLength <= 0) {
                            emitter.onError(IOException("can not read content length"))
                            return
                        }
                        val fileWriter = Okio.sink(file)
                        val sink = Okio.buffer(wrapWithProgress(
                                fileWriter, contentLength, emitter))
                        // Each chunk the buffer pushes into the wrapper produces one onNext. close
                        // then flushes the remaining bytes and completes the emitter.
                        sink.writeAll(body.source())
                        sink.close()
                    } catch (ex: IOException) {
                        emitter.onError(ex)
                    }
                }
            })

            // Disposing cancels the OkHttp call. onFailure may still run, but its isDisposed check
            // stops it from emitting.
            emitter.setCancellable(Cancellable {
                try {
                    requestCall.cancel()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        })
    }

    /**
     * Cancels and unregisters the call for url. An empty url returns at once, a url with no call
     * only triggers the removal, and any exception from cancel is ignored.
     */
    private fun cancelDownload(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }

        val call = synchronized(downloadCalls) { downloadCalls[url] }
        if (call != null) {
            try {
                call.cancel()
            } catch (e: Exception) {

            }
        }
        synchronized(downloadCalls) { downloadCalls.remove(url) }
    }

    // Emits the written percentage of totalBytes and completes when the sink is closed
    private fun wrapWithProgress(sink: Sink,
                                 totalBytes: Long,
                                 emitter: ObservableEmitter<Int>?): Sink =
            object : ForwardingSink(sink) {

                // Running total of bytes passed through this wrapper, updated only by write on the
                // thread that runs writeAll.
                private var bytesWritten = 0L

                override fun close() {
                    // The underlying file sink is closed first, so subscribers see completion only
                    // after the data has been handed to the file.
                    super.close()
                    emitter?.onComplete()
                }

                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    bytesWritten += byteCount
                    // For example, with totalBytes 2000, writes of 500 and then 1499 bytes give 25
                    // and then 99, because toInt truncates 99.95; the last byte gives 100.
                    val progress = (bytesWritten.toDouble() / totalBytes.toDouble() * 100F).toInt()
                    emitter?.onNext(progress)
                }
            }

}
