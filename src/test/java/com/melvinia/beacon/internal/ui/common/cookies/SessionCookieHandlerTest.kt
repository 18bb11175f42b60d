/*
 * Builds an OkHttp response with three Set-Cookie headers, saves it through SessionCookieHandler
 * into a ConversationViewModel, and checks the stored value. Only the beacon_docs_ cookies are
 * kept, each reduced to name=value and joined with "; " in header order.
 */
package com.melvinia.beacon.internal.ui.common.cookies

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionCookieHandlerTest {

    private val store = ConversationViewModel(RuntimeEnvironment.getApplication())

    @Test
    fun `the docs cookies of a response go back as one Cookie header`() {
        // The store starts with no cookie, so the value checked below comes from this save.
        assertFalse(store.hasCookie())
        val response = Response.Builder()
            .request(Request.Builder().url("https://docs.example/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .addHeader("Set-Cookie", "beacon_docs_session_id=s1; Path=/")
            .addHeader("Set-Cookie", "other=x")
            .addHeader("Set-Cookie", "beacon_docs_visit=v1; HttpOnly")
            .build()

        SessionCookieHandler(store).saveSessionCookies(response)

        assertEquals("beacon_docs_session_id=s1; beacon_docs_visit=v1", store.getCookie())
    }
}
