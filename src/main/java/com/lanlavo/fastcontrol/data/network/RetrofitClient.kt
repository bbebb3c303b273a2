/*
 * Holds one process-wide OkHttpClient and service instance, built from a host and port kept in
 * preferences. init must run first. It stores the context that the header interceptor reads. When
 * the address changes, it drops both cached objects so the next call rebuilds them. The getters
 * use double-checked locking, so concurrent callers share one instance.
 */
package com.lanlavo.fastcontrol.data.network

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    private var baseUrl = "http://192.168.0.77:18701/"
    /**
     * Stays null until init runs, and while it is null the interceptor adds no device headers.
     */
    private var appContext: Context? = null
    @Volatile
    private var cachedApiService: MicroinvestApiService? = null
    @Volatile
    private var sharedOkHttp: OkHttpClient? = null

    /** Таймаут установления соединения. */
    private const val DEFAULT_CONNECT_TIMEOUT_SEC = 8L

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val ip = prefs.getString("manager_ip", "192.168.0.77") ?: "192.168.0.77"
        val port = prefs.getString("manager_port", "18701") ?: "18701"
        val newBaseUrl = "http://$ip:$port/"
        // Caches are cleared only when the built URL string really differs. The whole service must
        // be rebuilt because it is bound to the base URL it was created with.
        if (newBaseUrl != baseUrl) {
            baseUrl = newBaseUrl
            cachedApiService = null
            sharedOkHttp = null
        }
    }

    /**
     * Общий OkHttpClient, создаётся лениво один раз.
     */
    fun sharedHttpClient(): OkHttpClient {
        // This is the lock-free fast path. The second check under the lock stops two threads that
        // both saw null from each building a client.
        sharedOkHttp?.let { return it }
        synchronized(this) {
            sharedOkHttp?.let { return it }
            return buildClient().also { sharedOkHttp = it }
        }
    }

    /**
     * Сборка клиента с таймаутом чтения/записи.
     */
    private fun buildClient(
        readTimeoutSec: Long = 30,
        connectTimeoutSec: Long = DEFAULT_CONNECT_TIMEOUT_SEC
    ): OkHttpClient {
        // Runs on every request. Preferences are read on each call, so a token or device id saved
        // after the client was built is picked up without rebuilding.
        val headersInterceptor = okhttp3.Interceptor { chain ->
            val request = chain.request()
            val path = request.url.encodedPath
            var builder = request.newBuilder()
                .header("X-App-Version-Code", "55")
                .header("X-App-Version-Name", "1.30")
                .header("X-App-Name", "FastControl")
                .header("X-App-Id", "com.lanlavo.fastcontrol")

            val ctx = appContext
            // Bootstrap is matched anywhere in the path, while proxy and mobile-app are matched
            // only as a prefix. An empty id or token is left out rather than sent blank.
            if (ctx != null &&
                (path.startsWith("/api/proxy/") ||
                        path.startsWith("/api/mobile-app/") ||
                        path.contains("/api/bootstrap/"))
            ) {
                val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val token = prefs.getString("device_token", "") ?: ""
                val deviceId = prefs.getString("manager_device_id", "").orEmpty().trim()
                if (deviceId.isNotEmpty()) {
                    builder = builder.header("X-Device-Id", deviceId)
                }
                if (token.isNotEmpty()) {
                    builder = builder.header("X-Device-Token", token)
                }
            }
            chain.proceed(builder.build())
        }
        // Reads and writes share one timeout, 30 seconds by default. Connecting uses the separate
        // 8-second default.
        return OkHttpClient.Builder()
            .addInterceptor(headersInterceptor)
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .build()
    }

    fun getApiService(): MicroinvestApiService {
        cachedApiService?.let { return it }
        synchronized(this) {
            // Rechecked under the lock. The new service reuses the shared client, so its requests
            // pass through the header interceptor.
            cachedApiService?.let { return it }
            val service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(sharedHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MicroinvestApiService::class.java)
            cachedApiService = service
            return service
        }
    }
}
