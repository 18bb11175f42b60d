/*
 * Chat session record from the API with its agent, customer and timestamps.
 */
package com.melvinia.beacon.internal.chat.model

data class ChatEnvelopeApi(
    val id: String,
    val createdAt: String,
    val updatedAt: String?,
    val endedAt: String?,
    val agent: UserApi?,
    val customer: UserApi,
    val pusher: List<String>
) {
    /**
     * A null or empty endedAt counts as not ended.
     */
    val isEnded: Boolean
        get() = !endedAt.isNullOrEmpty()
}
