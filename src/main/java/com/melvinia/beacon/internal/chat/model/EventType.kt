/*
 * Maps chat event name strings to enum values and back. fromEventName matches the exact,
 * case-sensitive name of each of the ten named constants, and anything else falls back to
 * Unsupported, so an unknown name never throws. toString returns eventName rather than the
 * constant's name, so string templates and logs show that string.
 */
package com.melvinia.beacon.internal.chat.model

enum class EventType(val eventName: String) {
    EVENT_ADDED(eventName = "event-added"),
    MESSAGE_ADDED(eventName = "message-added"),
    MESSAGE_UPDATED(eventName = "message-updated"),
    CHAT_ENDED(eventName = "chat-ended"),
    CHAT_ENDED_INACTIVE(eventName = "chat-ended-inactive"),
    AGENT_JOINED(eventName = "client-agent-joined-chat"),
    AGENT_LEFT(eventName = "client-agent-left-chat"),
    USER_TYPING(eventName = "client-user-typing"),
    USER_STOPPED_TYPING(eventName = "client-user-typing-stopped"),
    CUSTOMER_INACTIVE(eventName = "customer-inactive"),
    Unsupported("");

    companion object {
        fun fromEventName(eventName: String): EventType {
            return when (eventName) {
                MESSAGE_ADDED.eventName -> MESSAGE_ADDED
                MESSAGE_UPDATED.eventName -> MESSAGE_UPDATED
                CHAT_ENDED.eventName -> CHAT_ENDED
                CHAT_ENDED_INACTIVE.eventName -> CHAT_ENDED_INACTIVE
                AGENT_JOINED.eventName -> AGENT_JOINED
                AGENT_LEFT.eventName -> AGENT_LEFT
                EVENT_ADDED.eventName -> EVENT_ADDED
                USER_TYPING.eventName -> USER_TYPING
                USER_STOPPED_TYPING.eventName -> USER_STOPPED_TYPING
                CUSTOMER_INACTIVE.eventName -> CUSTOMER_INACTIVE
                else -> Unsupported
            }
        }
    }

    override fun toString() = eventName

}
