/*
 * Models chat push notification payloads that are parsed from a string-to-string map. Each data
 * subtype has a companion from factory that reads its fields from the map. Required entries are
 * fetched with getValue, and optional ones by index, so a missing optional key becomes null. The
 * outer companion holds key names shared across subtypes, while some keys appear as literals
 * inside the factories. UnsupportedNotification carries no data.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.BeaconNotification

internal sealed class ChatNotifications : BeaconNotification {

    data class BeaconChatReplyNotification(
        val action: String,
        val chatId: String,
        val eventId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?
    ) : ChatNotifications() {
        companion object {
            /**
             * Throws NoSuchElementException if twi_action, chatId, eventId or twi_body is absent,
             * while title, agentName and agentPhotoUrl just become null.
             */
            fun from(data: Map<String, String>): BeaconChatReplyNotification {
                return BeaconChatReplyNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    eventId = data.getValue(KEY_EVENT_ID),
                    title = data["twi_title"],
                    body = data.getValue("twi_body"),
                    agentName = data[KEY_AGENT_NAME],
                    agentPhotoUrl = data[KEY_AGENT_PHOTO_URL]
                )
            }
        }
    }

    data class BeaconChatEndedNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) : ChatNotifications() {
        companion object {
            /**
             * A map missing twi_action, chatId or twi_body makes getValue throw
             * NoSuchElementException, and any extra keys are ignored.
             */
            fun from(data: Map<String, String>): BeaconChatEndedNotification {
                return BeaconChatEndedNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    body = data.getValue("twi_body")
                )
            }
        }
    }

    data class BeaconChatInactivityNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) : ChatNotifications() {
        companion object {
            fun from(data: Map<String, String>): BeaconChatInactivityNotification {
                return BeaconChatInactivityNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    body = data.getValue("twi_body")
                )
            }
        }
    }

    /**
     * Has no fields, so a single object instance stands for it.
     */
    object UnsupportedNotification : ChatNotifications()

    companion object {
        val KEY_CHAT_ID = "chatId"
        val KEY_AGENT_NAME = "agentDisplayName"
        val KEY_AGENT_PHOTO_URL = "agentPhotoUrl"
        val KEY_EVENT_ID = "eventId"
    }
}
