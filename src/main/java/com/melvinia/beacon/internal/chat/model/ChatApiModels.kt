package com.melvinia.beacon.internal.chat.model

import k.w

/**
 * Builds the realtime auth request body from the socket id and channel name.
 */
fun createRealtimeAuthRequestBody(socketId: String, channelName: String): w {
    return w.a_2()
        .apply {
            a(w.f)
            a("socket_id", socketId)
            // Only a single channel name is sent, under index 0.
            a("channel_name[0]", channelName)
        }.a()
}

/**
 * Code 0 marks an error with no known cause.
 */
fun unknownErrorApi() = ErrorApi(
    code = 0,
    message = "Unknown error"
)
