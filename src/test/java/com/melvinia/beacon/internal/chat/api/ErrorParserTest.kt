/*
 * Builds failed Retrofit responses with JSON bodies and checks that ErrorParser.parseError reads
 * the server's own message when the body has one, and otherwise keeps the HTTP status.
 */
package com.melvinia.beacon.internal.chat.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

/** A failed chat API call is read into an error without throwing. */
class ErrorParserTest {

    /**
     * Response.error gives a response that isn't successful, with the given code and a JSON error
     * body.
     */
    private fun failed(code: Int, body: String) =
        Response.error<Any>(code, body.toResponseBody("application/json".toMediaType()))

    @Test
    fun theServersErrorIsReadAndAnyOtherBodyFallsBackToTheStatus() {
        assertEquals("No chat", ErrorParser.parseError(failed(404, """{"status":404,"message":"No chat"}""")).message)
        // This body has no status or message field, so the status comes from the response's 502
        // code.
        assertEquals(502, ErrorParser.parseError(failed(502, """{"error":"Bad gateway"}""")).status)
    }
}
