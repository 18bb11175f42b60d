/*
 * Builds the form body for realtime channel auth and a fallback error value for chat API calls.
 */
package com.melvinia.beacon.internal.chat.model

import okhttp3.MultipartBody

fun createRealtimeAuthRequestBody(socketId: String, channelName: String): MultipartBody {
    return MultipartBody.Builder()
        .apply {
            setType(MultipartBody.FORM)
            addFormDataPart("socket_id", socketId)
            // The channel name is sent as the first entry of an indexed form field.
            addFormDataPart("channel_name[0]", channelName)
        }.build()
}

/**
 * Fallback error with status 0 and a generic message.
 */
fun unknownErrorApi() = ErrorApi(
    status = 0,
    message = "Unknown error"
)
