/*
 * Stamps every request with fixed origin and release headers that identify this SDK. Any values
 * already set under those names are replaced.
 */
package com.melvinia.beacon.internal.core.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class SDKIdentifierInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()
        requestBuilder.apply {
            header(originHeaderKey, originHeaderValue)
            // The release value is a literal here, not read from any configuration.
            header(releaseHeaderKey, "2.0.1")
        }
        return chain.proceed(requestBuilder.build())
    }

    companion object {
        private const val originHeaderKey = "Melvinia-Origin"
        private const val originHeaderValue = "Beacon-Android"
        private const val releaseHeaderKey = "Melvinia-Release"
    }
}
