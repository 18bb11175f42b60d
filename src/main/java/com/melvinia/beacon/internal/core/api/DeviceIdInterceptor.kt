/*
 * Sets the Beacon-Device-ID header on every outgoing request, reading the device id from the
 * datastore anew each time. header() replaces any existing value with that name rather than adding
 * a second one.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

internal class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {
    private val headerKey = "Beacon-Device-ID"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()
        requestBuilder.apply {
            header(headerKey, datastore.deviceId())
        }
        return chain.proceed(requestBuilder.build())
    }
}
