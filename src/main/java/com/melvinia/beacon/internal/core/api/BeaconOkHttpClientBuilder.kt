/*
 * Collects optional client settings through chained with* calls, each returning this same builder,
 * and turns them into an OkHttpClient when build() is called. Each build() creates a new client
 * from the current settings. Any cache or interceptor left unset is skipped. Logging interceptors
 * are added before the others.
 */
package com.melvinia.beacon.internal.core.api

import android.content.Context
import com.melvinia.beacon.internal.core.api.cookie.CookieInterceptor
import com.melvinia.beacon.internal.core.extensions.addLoggingInterceptors
import com.melvinia.beacon.internal.core.extensions.defaultTimeouts
import okhttp3.Cache
import okhttp3.OkHttpClient

internal class BeaconOkHttpClientBuilder {
    private var logsEnabled = false
    private var debugTimeouts = false

    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var sdkIdentifierInterceptor: SDKIdentifierInterceptor? = null
    private var cookieInterceptor: CookieInterceptor? = null
    private var cache: Cache? = null
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the size createCache passes to Cache.
     */
    private val cacheSize: Long = 10L * 1024L * 1024L // 10 MB

    private fun createOkHttpClient(): OkHttpClient {
        // The debugTimeouts flag is passed through, so defaultTimeouts decides the actual timeout
        // values.
        val okBuilder = defaultTimeouts(OkHttpClient.Builder(), debugTimeouts)

        if (logsEnabled) {
            okBuilder.addLoggingInterceptors()
        }
        cache?.apply { okBuilder.cache(this) }
        // Interceptors run in the order they are added. Each request therefore gets its user agent
        // header first, then the device id, cookies and SDK identifiers.
        userAgentInterceptor?.apply { okBuilder.addInterceptor(this) }
        deviceIdInterceptor?.apply { okBuilder.addInterceptor(this) }
        cookieInterceptor?.apply { okBuilder.addInterceptor(this) }
        sdkIdentifierInterceptor?.apply { okBuilder.addInterceptor(this) }

        return okBuilder.build()
    }

    private fun createCache(context: Context): Cache =
        Cache(context.cacheDir, cacheSize)

    fun build(): OkHttpClient = createOkHttpClient()

    /**
     * Passing null clears a cache set earlier, so the next build() has no cache.
     */
    fun withCache(cache: Cache?) = apply {
        this.cache = cache
    }

    fun withCookieInterceptor(
        cookieInterceptor: CookieInterceptor
    ): BeaconOkHttpClientBuilder = apply {
        this.cookieInterceptor = cookieInterceptor
    }

    fun withDebugTimeouts(debugTimeouts: Boolean) = apply {
        this.debugTimeouts = debugTimeouts
    }

    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor) = apply {
        this.deviceIdInterceptor = interceptor
    }

    fun withLogsEnabled(logsEnabled: Boolean): BeaconOkHttpClientBuilder =
        apply { this.logsEnabled = logsEnabled }

    fun withSDKIdentifierInterceptor(sdkIdentifierInterceptor: SDKIdentifierInterceptor) =
        apply {
            this.sdkIdentifierInterceptor = sdkIdentifierInterceptor
        }

    fun withUserAgentInterceptor(
        userAgentInterceptor: UserAgentInterceptor
    ): BeaconOkHttpClientBuilder = apply {
        this.userAgentInterceptor = userAgentInterceptor
    }
}
