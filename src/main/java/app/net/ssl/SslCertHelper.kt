/*
 * Builds TLS socket factories that trust exactly one certificate per domain. It reads that
 * certificate from a downloaded file if one exists, otherwise from a bundled asset.
 * downloadCertificate replaces the file and, once the download emits, calls ApiClient.switchHost.
 * Both functions derive the file name by Base64-encoding the domain in the same way, so the two
 * must stay in step.
 */
package app.net.ssl

import android.util.Base64
import app.core.AppState
import app.api.ApiClient
import app.util.FileDownloader
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.setting.HttpHost
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object SslCertHelper {

    /**
     * Returns null on any failure, after logging it, so callers must handle a missing factory.
     */
    fun createSslSocketFactory(domain: String): SSLSocketFactory? {
        // The certificate file is named after the Base64 form of the domain
        val fileName = Base64.encode(domain.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT).toString(Charsets.UTF_8)
        val file = File(AppState.application.filesDir, fileName)
        var inputStream: InputStream? = null
        try {
            // A downloaded certificate takes precedence over the bundled one
            inputStream = if (!file.exists()) {
                AppState.application.assets.open("lark-pub.cer")
            } else {
                FileInputStream(file.absoluteFile)
            }
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val certificate = certificateFactory.generateCertificate(inputStream)
            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with null creates an empty store, so the single entry below is the only
            // trusted anchor.
            keyStore.load(null)
            keyStore.setCertificateEntry("anchor", certificate)
            val algorithm = TrustManagerFactory.getDefaultAlgorithm()
            val trustFactory = TrustManagerFactory.getInstance(algorithm)
            trustFactory.init(keyStore)
            val trustManagers = trustFactory.trustManagers
            val context = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is presented.
            context.init(null, trustManagers, SecureRandom())
            return context.socketFactory
        } catch (e: Exception) {
            Timber.e(e.message)
        } finally {
            // The stream is closed on both the success and the failure path.
            inputStream?.close()
        }
        return null
    }

    fun downloadCertificate(httpHost: HttpHost) {
        val fileName = Base64.encode(httpHost.domain.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT).toString(Charsets.UTF_8)
        // sslAddress holds the download location in Base64 form and is decoded here before use.
        val path = Base64.decode(httpHost.sslAddress, Base64.DEFAULT).toString(Charsets.UTF_8)
        val file = File(AppState.application.filesDir, fileName)
        // The old file is deleted first. Until the download finishes, createSslSocketFactory falls
        // back to the bundled certificate.
        if (file.exists()) {
            file.delete()
        }
        FileDownloader.downloadToFileAsync(path, file).subscribe(HostCertCallback(httpHost))
    }

    /**
     * Completion and errors are ignored. A failed download leaves the host unchanged.
     */
    class HostCertCallback(val host: HttpHost) : Observer<String> {
        override fun onComplete() {

        }

        override fun onSubscribe(d: Disposable) {

        }

        override fun onError(e: Throwable) {

        }

        /**
         * The host is switched only when the downloader emits a value, which means the certificate
         * file has been written.
         */
        override fun onNext(t: String) {
            ApiClient.switchHost(host)
        }
    }
}
