package com.melvinia.beacon.internal.ui.model

/**
 * A push payload sent by Beacon. Chat pushes carry a "twi_action" of the chat kind; a reply to a
 * conversation carries the conversation's id.
 */
interface BeaconNotification {

    companion object {
        private const val KEY_ACTION = "twi_action"
        private const val CHAT_ACTION_PREFIX = "BEACON_CHAT_"

        /**
         * A missing action or one without the prefix gives false; the match is case-sensitive.
         */
        fun isChat(data: Map<String, String>): Boolean =
            data[KEY_ACTION]?.startsWith(CHAT_ACTION_PREFIX) == true

        /**
         * Chat wins: a chat payload that also carries a conversation id is not a conversation
         * push.
         */
        fun isConversation(data: Map<String, String>): Boolean =
            !isChat(data) && data.containsKey(BeaconConversationReplyNotification.KEY_CONVERSATION_ID)
    }
}
