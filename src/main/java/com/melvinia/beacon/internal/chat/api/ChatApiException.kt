package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi

/**
 * A chat API call that failed with an error answer (or an empty body), carrying the parsed error.
 */
class ChatApiException(val error: ErrorApi) : RuntimeException(error.message) {

    /** The chat has already ended on the server (409), so it is closed as if by the agent. */
    fun isChatEnded() = error.status == 409

    /** The server no longer knows the chat or its session (401, 403, 404). */
    fun isChatUnknown() = error.status == 401 || error.status == 403 || error.status == 404
}
