/*
 * Intercepts every API request to add auth and client headers, optionally rewrite host and port,
 * and reshape the response body for the JSON layer. After the call it buffers plain, unencoded
 * bodies and reads a clone, so the body stays readable further down. Empty successful bodies
 * become "{}", and most 5xx responses and unparsable non-2xx bodies become a synthetic JSON error.
 * Some JSON codes in non-2xx bodies post events or trigger one retry with a refreshed token.
 * getValidToken launches the refresh through ApiClient's service, and lastToken, read when a
 * request starts, lets it skip a refresh another request already made.
 */
package network.auth

import app.core.AppConfig
import app.core.AppState
import app.core.SettingsStore
import app.event.EventBus
import app.api.ApiClient
import app.net.params.RequestParams
import app.util.PrefsUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import me.zennerel.core.event.TokenTimeoutEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWTokenModel
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpHeaders
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import java.io.EOFException
import java.nio.charset.Charset

internal class TokenInterceptor : Interceptor {

    /**
     * The token seen when the latest request started; getValidToken refreshes only if it still
     * matches the stored token.
     */
    var lastToken: String? = null

    // Port set on the rewritten URL when non-zero
    @Volatile
    var retryCount = 0

    private val defaultCharset: Charset = Charset.forName("UTF-8")

    private val disposables = CompositeDisposable()

    @Volatile
    var host: String = ""

    override fun intercept(chain: Interceptor.Chain): Response {
        lastToken = SettingsStore.accessToken
        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()
        // An empty host keeps the URL as Retrofit built it.
        if (host.isNotEmpty()) {
            val httpUrl = originalRequest.url().newBuilder()
                    .host(host)
            if (retryCount != 0) {
                httpUrl.port(retryCount)
            }
            builder.url(httpUrl.build())
        }

        val request = builder
                .addHeader("Authorization", SettingsStore.accessToken)
                .addHeader("X-PW-Channel", AppConfig.FLAVOR)
                .addHeader("X-PW-Version", AppConfig.VERSION_CODE)
                .addHeader("X-PW-Platform", "1")
                .addHeader("X-PW-DeviceID", AppConfig.deviceId)
                .addHeader("X-Client", AppConfig.CLIENT_APP)
                .build()
        val response = chain.proceed(request)

        val responseBody = response.body()
        // OkHttp reports -1 for an unknown length, which passes the non-zero check below, so
        // chunked bodies are still inspected; only a declared zero length skips them.
        val contentLength = responseBody?.contentLength() ?: 0

        if (!HttpHeaders.hasBody(response)) {
            return response
        }

        // Compressed bodies, such as Content-Encoding gzip, pass through untouched.
        if (isEncoded(response.headers())) {
            return response
        }
        val source = responseBody?.source()

        // Buffers the whole body. Reading a clone later leaves the original buffer for the
        // caller's converter.
        source?.request(Long.MAX_VALUE)

        val buffer = source?.buffer()
        val contentType = responseBody?.contentType()
        val charset = contentType?.charset(defaultCharset) ?: defaultCharset

        if (!isPlainText(buffer)) {
            return response
        }

        if (contentLength != 0L) {
            val responseString = buffer?.clone()?.readString(charset)

            val responseCode = response.code()
            // Every 2xx returns here, so the JSON code checks below only ever see other statuses.
            if (responseCode in 200..299) {
                if (responseString == null || responseString.isEmpty())
                    return response.newBuilder()
                            .body(ResponseBody.create(contentType, "{}"))
                            .build()
                return response
            } else if (responseCode != 504
                    && responseCode / 500 == 1) {
                val jsonObject = JSONObject()
                jsonObject.put("code", 10001)
                jsonObject.put("msg", "service error")
                val responseBody = ResponseBody.create(contentType, jsonObject.toString())
                return response.newBuilder()
                        .body(responseBody)
                        .build()
            }

            val jsonObject: JSONObject
            try {
                // A non-JSON body on these statuses is replaced by the same error shape with a
                // parse message.
                jsonObject = JSONObject(responseString)
            } catch (e: JSONException) {
                val jsonObject = JSONObject()
                jsonObject.put("code", 10001)
                jsonObject.put("msg", "json parse failed")
                val responseBody = ResponseBody.create(contentType, jsonObject.toString())
                return response.newBuilder()
                        .body(responseBody)
                        .build()
            }

            val code = jsonObject.optInt("code", 0)
            if (code == 50301) {
                val dataObject = jsonObject.optJSONObject("data")
                // The event carries data.content, or "server down" when data or content is absent.
                EventBus.getDefault().post(PwError(code, dataObject?.optString("content", "server down") ?: "server down"))
                return response
            } else if (code == 40101) {
                // Retries only when a non-empty token comes back; otherwise control falls through
                // and the first response is returned.
                val token = getValidToken()
                if (token.isNotEmpty()) {
                    disposables.clear()
                    // builder still holds the headers of the first attempt: header() replaces
                    // them, so the retry carries one Authorization, the refreshed token.
                    val tokenRequest = builder.header("Authorization", token)
                            .header("X-PW-Channel", AppConfig.FLAVOR)
                            .header("X-PW-Version", AppConfig.VERSION_CODE)
                            .header("X-PW-Platform", "1")
                            .header("X-PW-DeviceID", AppConfig.deviceId)
                            .header("X-Client", AppConfig.CLIENT_APP)
                            .build()

                    val retryResponse = chain.proceed(tokenRequest)

                    val retryResponseBody = retryResponse.body()
                    val retrycontentLength = retryResponseBody?.contentLength() ?: 0

                    val retrysource = retryResponseBody?.source()

                    retrysource?.request(Long.MAX_VALUE)

                    val retrybuffer = retrysource?.buffer()
                    val retrycontentType = retryResponseBody?.contentType()
                    val retrycharset = retrycontentType?.charset(defaultCharset) ?: defaultCharset

                    // Unlike the first response, the retry is not checked for a body or an
                    // encoding before it is read.
                    if (!isPlainText(retrybuffer)) {
                        return retryResponse
                    }

                    if (retrycontentLength != 0L) {
                        val responseString = retrybuffer?.clone()?.readString(retrycharset)

                        val responseCode = retryResponse.code()
                        // A non-2xx retry, or one with a declared zero length, falls through to
                        // return the first response. An empty 2xx retry body becomes "{}" with the
                        // first response's content type.
                        if (responseCode in 200..299) {
                            if (responseString != null && responseString.isNotEmpty())
                                return retryResponse
                            else
                                return retryResponse.newBuilder()
                                        .body(ResponseBody.create(contentType, "{}"))
                                        .build()
                        }
                    }
                }

            } else if (code == 40104) {
                EventBus.getDefault().post(TokenTimeoutEvent(code, jsonObject.optString("msg", "user authentication failed ")))
                return response
            }
        }

        return response
    }

    /**
     * Null headers, or an absent or identity encoding, count as not encoded.
     */
    private fun isEncoded(headers: Headers?): Boolean {
        val contentEncoding = headers?.get("Content-Encoding")
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    /**
     * Samples up to 64 bytes and at most 16 code points, and a control character other than
     * whitespace marks the body as binary. A 10-byte body copies 10 bytes; a null buffer copies
     * nothing and counts as plain text.
     */
    private fun isPlainText(buffer: Buffer?): Boolean {
        try {
            val prefix = Buffer()
            val byteCount = if (buffer != null && buffer.size() < 64) buffer.size() else 64
            buffer?.copyTo(prefix, 0, byteCount.toLong())
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }

    /**
     * Synchronized, so concurrent retries enter one at a time. It returns whatever token is stored
     * when the method ends, which is the refreshed one once LoginSuccessConsumer has run.
     */
    @Synchronized
    fun getValidToken(): String {
        // If another request has already changed the token, the newer token is returned without a
        // refresh.
        if (lastToken == SettingsStore.accessToken) {

            val refreshToken = PrefsUtils.getUserString(AppState.application, SettingsStore.userId, "refreshToken", "")

            val params = RequestParams.create()
            params.put("grant_type", "refresh_token")
            params.put("userId", SettingsStore.userId)
            params.put("refresh_token", refreshToken)
            params.put("client_id", AppConfig.CLIENT_ID)
            params.put("client_secret", AppConfig.CLIENT_SECRET)

            val body = params.toRequestBody()

            disposables.add(ApiClient.apiService.tokenOauth(body).subscribe(LoginSuccessConsumer, ErrorIgnoreConsumer))
        }
        return SettingsStore.accessToken
    }

    private object LoginSuccessConsumer : Consumer<PWTokenModel> {
        override fun accept(model: PWTokenModel) {
            // For example, token_type "Bearer" and access_token "abc" give "Bearer abc", the form
            // later sent as Authorization.
            SettingsStore.accessToken = model.token_type + " " + model.access_token
            PrefsUtils.putUserString(AppState.application, SettingsStore.userId, "accessToken", SettingsStore.accessToken)
            PrefsUtils.putUserString(AppState.application, SettingsStore.userId, "refreshToken", model.refresh_token)
        }

    }

    private object ErrorIgnoreConsumer : Consumer<Throwable> {
        /**
         * A failed refresh leaves both stored tokens unchanged, so getValidToken returns the old
         * token.
         */
        override fun accept(t: Throwable?) {
            //do nothing
        }

    }

}
