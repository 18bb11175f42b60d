/*
 * Helpers for building OkHttp clients. One sets all three timeouts to a single value; the other
 * logs each call's method, URL and response code through Timber.
 */
package com.melvinia.beacon.internal.core.extensions

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 * Connect/read/write timeouts: 15 s, or 60 s while debugging.
 */
internal fun defaultTimeouts(builder: OkHttpClient.Builder, debugTimeouts: Boolean): OkHttpClient.Builder {
    val seconds = if (debugTimeouts) 60L else 15L
    return builder
        .connectTimeout(seconds, TimeUnit.SECONDS)
        .readTimeout(seconds, TimeUnit.SECONDS)
        .writeTimeout(seconds, TimeUnit.SECONDS)
}

/**
 * Logs each request and the status it got.
 */
internal fun OkHttpClient.Builder.addLoggingInterceptors(): OkHttpClient.Builder = addInterceptor { chain ->
    val request = chain.request()
    Timber.d("--> %s %s", request.method, request.url)
    // proceed runs the rest of the chain; if it throws, only the request line has been logged.
    val response = chain.proceed(request)
    Timber.d("<-- %d %s", response.code, request.url)
    response
}
