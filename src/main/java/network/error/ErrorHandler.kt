/*
 * Chooses recovery for a failed request by exception type: response and parse errors keep the
 * host, SSL handshake failures fetch the current host's certificate, and every other error moves
 * the client to a random configured host.
 */
package network.error

import app.api.ApiClient
import app.net.ssl.SslCertHelper
import com.google.gson.JsonParseException
import org.json.JSONException
import retrofit2.HttpException
import java.text.ParseException
import javax.net.ssl.SSLHandshakeException

/**
 * 错误处理
 */
internal object ErrorHandler {

    fun handleError(e: Throwable) {

        if (e is HttpException
                || e is JsonParseException
                || e is JSONException
                || e is ParseException) {
            // Response and parse errors keep the current host
        } else if (e is SSLHandshakeException) {
            SslCertHelper.downloadCertificate(ApiClient.currentHost)
        } else {
            // Does nothing when no hosts are configured.
            ApiClient.chooseHost()
        }
    }
}
