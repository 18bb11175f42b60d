/*
 * Unwraps a response into its body, throwing a ChatApiException built by ErrorParser when the call
 * failed or returned no body.
 */
package com.melvinia.beacon.internal.chat.extensions

import com.melvinia.beacon.internal.chat.api.ChatApiException
import com.melvinia.beacon.internal.chat.api.ErrorParser
import retrofit2.Response

internal inline fun <T> getOrThrow(response: Response<T>): T {
    if (response.isSuccessful) {
        return response.body() ?: throw ChatApiException(ErrorParser.parseError(response))
    }

    throw ChatApiException(ErrorParser.parseError(response))
}
