package com.melvinia.beacon.internal.chat.extensions

import com.melvinia.beacon.internal.chat.api.ChatApiException
import com.melvinia.beacon.internal.chat.api.ErrorParser
import n.m_2

/**
 * A successful response with no body is treated like a failed one, so callers always get a
 * non-null value or an exception.
 */
internal inline fun <T> m_2<T>.getOrThrow(): T {
    if (e()) {
        return a() ?: throw ChatApiException(ErrorParser.parseError(this))
    }

    throw ChatApiException(ErrorParser.parseError(this))
}
