package com.melvinia.beacon.internal.ui.model

/**
 * A reply to one of the user's conversations, as sent in a push payload.
 */
data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String,
    val body: String
) : BeaconNotification {

    companion object {
        /**
         * Shared with BeaconNotification.isConversation, which checks only this key, so a payload
         * passing that check can still make from() throw.
         */
        const val KEY_CONVERSATION_ID = "conversationId"

        /**
         * getValue throws NoSuchElementException when the conversation id, "twi_title" or
         * "twi_body" is absent.
         */
        fun from(data: Map<String, String>): BeaconConversationReplyNotification =
            BeaconConversationReplyNotification(
                conversationId = data.getValue(KEY_CONVERSATION_ID),
                title = data.getValue("twi_title"),
                body = data.getValue("twi_body")
            )
    }
}
