/*
 * Builds and owns the one Retrofit service used for API calls, and the OkHttp client behind it. A
 * single shared OkHttpClient.Builder carries an in-memory cookie jar kept per host, 20-second
 * connect and read timeouts, the token interceptor, an SSL factory for the current host and, when
 * analytics is on, body logging. switchHost changes that builder, then rebuilds Retrofit and
 * apiService for a new base URL, so callers should read apiService afresh rather than keep it.
 * ErrorHandler calls chooseHost after network failures.
 */
package app.api

import app.core.AppConfig
import app.core.AppState
import network.auth.TokenInterceptor
import app.net.ssl.SslCertHelper
import app.util.randomElem
import com.google.gson.GsonBuilder
import me.zennerel.core.model.setting.HttpHost
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * API网络请求客户端
 */
object ApiClient {

    /**
     * Lazy, so it is first built from the init block after cookieJar, tokenInterceptor and
     * currentHost are set. The builder is kept rather than a built client so switchHost can change
     * its SSL factory and build again.
     */
    val httpBuilder by lazy {
        val builder = OkHttpClient.Builder()
        builder.cookieJar(cookieJar)
        builder.connectTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)

        // Added before logging, so the logger sees requests with the rewritten host and added
        // headers, and raw responses before this interceptor replaces their bodies.
        builder.addInterceptor(tokenInterceptor)

        val sslSocketFactory = SslCertHelper.createSslSocketFactory(currentHost.domain)

        // A null factory leaves the platform default in place.
        sslSocketFactory?.let {
            builder.sslSocketFactory(it)
        }

        // Logging is added only when analyticsEnabled, and at BODY level it writes headers and
        // full bodies.
        if (AppConfig.analyticsEnabled) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(logging)
        }
        builder
    }

    private var retrofitBuilder: Retrofit.Builder

    private val tokenInterceptor = TokenInterceptor()

    private val cookieJar = object : CookieJar {

        private val cookieStore = HashMap<String, ArrayList<Cookie>?>()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
            if (cookieStore[url.host()] == null)
                cookieStore.put(url.host(), ArrayList())
            val now = System.currentTimeMillis()
            // Drops stored cookies that have expired or that an incoming cookie replaces by name,
            // domain and path, then adds only the unexpired incoming ones. An incoming cookie that
            // is already expired therefore removes the stored copy and adds nothing.
            cookieStore[url.host()]?.removeAll { old ->
                old.expiresAt() <= now || cookies.any { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() }
            }
            cookieStore[url.host()]?.addAll(cookies.filter { it.expiresAt() > now })
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
            // Returns a copy so OkHttp can't change the store; a host never seen gets an empty
            // list.
            return ArrayList(cookieStore[url.host()] ?: ArrayList())
        }
    }

    var defaultHost: String = AppConfig.DEFAULT_HOST
    var currentRootHost = defaultHost
    var currentHost: HttpHost = HttpHost(currentRootHost, "")

    var apiService: ApiService
        private set


    /**
     * Runs after the fields above, so the lazy builder sees the default currentHost.
     */
    init {
        retrofitBuilder = Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpBuilder.build())
                .baseUrl(defaultHost)
        apiService = retrofitBuilder.build()
                .create(ApiService::class.java)
    }

    /**
     * Does nothing when AppState.httpHosts is null or empty; otherwise it picks one host at
     * random, which may be the current one.
     */
    fun chooseHost() {
        if (AppState.httpHosts == null || AppState.httpHosts!!.isEmpty()) return
        val httpHost = AppState.httpHosts!!.randomElem()
        switchHost(httpHost)
    }

    fun switchHost(httpHost: HttpHost) {
        // Clearing the override makes the interceptor leave request hosts alone, so the new base
        // URL takes effect.
        tokenInterceptor.host = ""
        val sslSocketFactory = SslCertHelper.createSslSocketFactory(httpHost.domain)

        // If the new domain yields no factory, the previous host's factory stays on the shared
        // builder.
        sslSocketFactory?.let {
            httpBuilder.sslSocketFactory(it)
        }

        retrofitBuilder.client(httpBuilder.build()).addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpBuilder.build())
                .baseUrl(httpHost.domain)

        currentHost = httpHost
        // apiService is replaced, so references to the old service still reach the old host.
        apiService = retrofitBuilder.build()
                .create(ApiService::class.java)
    }

    /**
     * Sets the override only when value parses as an absolute URL; otherwise the previous override
     * stays.
     */
    fun applyTokenHost(value:String) {
        val httpUrl = HttpUrl.parse(value)
        httpUrl?.let {
            tokenInterceptor.host = value
        }
    }


    fun setInterceptorHost(host: String) {
        applyTokenHost(host)
    }
}
