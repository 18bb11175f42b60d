/*
 * Replaces the User-Agent header on every request. The new value joins the datastore's prefix, the
 * device and app details, and the company name with its non-ASCII characters removed. The device
 * part is built once, at construction. The prefix and company name are read on each request, so
 * changes to them apply from the next request.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import java.io.IOException
import java.text.Normalizer
import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(
    private val datastore: BeaconDatastore,
    deviceInformation: DeviceInformation,
    applicationInformation: ApplicationInformation
) : Interceptor {
    /**
     * For example, versionName 1.2, brand Acme, model X1 and osVersion 14 give "Android/1.2 (Acme;
     * X1; Android 14)".
     */
    private val userAgentDeviceInfo =
        "Android/${applicationInformation.versionName()} " +
            "(${deviceInformation.brand()}; " +
            "${deviceInformation.model()}; " +
            "Android ${deviceInformation.osVersion()})"

    private fun createAsciiCompanyName(): String {
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // then strips every non-ASCII character, so "Café" becomes "Cafe". Characters with no
        // ASCII base vanish entirely, and a null name gives "".
        return datastore.companyName()?.let { companyName ->
            Normalizer
                .normalize(companyName, Normalizer.Form.NFD)
                .replace("[^\\x00-\\x7F]".toRegex(), "")
        } ?: ""
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val companyName = createAsciiCompanyName()
        // When the company name is empty, the header ends with a trailing space.
        val userAgent = "${datastore.userAgentPrefix()} $userAgentDeviceInfo $companyName"

        val requestBuilder = request.newBuilder()
        requestBuilder.apply {
            header(userAgentKey, userAgent)
        }
        return chain.proceed(requestBuilder.build())
    }

    companion object {
        const val userAgentKey = "User-Agent"
    }
}
