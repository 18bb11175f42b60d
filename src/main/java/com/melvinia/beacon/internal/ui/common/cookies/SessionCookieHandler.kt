/*
 * Reads each Set-Cookie header of a response and stores the values of the two session cookies it
 * knows in the cookie datastore; any other cookie is ignored.
 */
package com.melvinia.beacon.internal.ui.common.cookies

import com.melvinia.beacon.internal.core.api.cookie.CookieDatastore
import okhttp3.Response

internal class SessionCookieHandler(private val cookieDatastore: CookieDatastore) {

    fun saveSessionCookies(response: Response) {
        val sessionCookies = response.headers("Set-Cookie")
        sessionCookies.forEach { cookie ->
            val keyValuePair = cookie.split(";")[0].split("=", limit = 2)
            val (key, value) = keyValuePair
            if (key == "beacon_docs_session_id") {
                cookieDatastore.setCookieValue(value)
            }

            if (key == "beacon_docs_visit") {
                cookieDatastore.setCookie(value)
            }
        }
    }
}
