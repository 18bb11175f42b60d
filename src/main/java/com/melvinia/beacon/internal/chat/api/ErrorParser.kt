/*
 * Turns a failed Retrofit response into an ErrorApi. It prefers the JSON error body the server
 * sent and otherwise falls back to the HTTP status code and reason phrase. When there is no
 * response at all, it returns status 0 with "Unknown".
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Response
import java.io.IOException

class ErrorParser {
    companion object {
        private val moshi: Moshi =
            Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

        /**
         * IOException and JsonDataException while reading the body are caught, so those failures
         * still produce an ErrorApi.
         */
        fun parseError(response: Response<*>?): ErrorApi {
            if (response != null) {
                // An OkHttp response body can be read only once, and string() consumes it here.
                val errorBody = response.errorBody()
                val adapter = moshi.adapter(ErrorApi::class.java)
                try {
                    val api = adapter.fromJson(errorBody?.string())
                    // A body that parses but fails isValid falls through to the HTTP status, as
                    // does an IOException or JSON of another shape.
                    if (api != null && api.isValid()) {
                        return api
                    }
                } catch (e: IOException) {
                } catch (e: JsonDataException) {
                }

                // For example, a 503 with an unparseable body yields status 503 and the server's
                // reason phrase.
                return ErrorApi(status = response.code(), message = response.message())
            }
            return ErrorApi(status = 0, message = "Unknown")
        }
    }
}
