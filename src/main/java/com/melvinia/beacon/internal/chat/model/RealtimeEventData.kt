/*
 * Models real-time chat events as a sealed hierarchy, so a when over RealtimeEventData can be
 * exhaustive without an else branch; cases that carry values are data classes.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.chat.events.ChatState

internal sealed class RealtimeEventData {
    data class AddMessage(val id: String) : RealtimeEventData()
    data class EndChat(val chatId: String, val reason: ChatState.EndReason) : RealtimeEventData()
    data class UpdateMessage(val id: String) : RealtimeEventData()
    data class AgentJoined(val agent: UserApi) : RealtimeEventData()
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()
    /**
     * The three cases with no data are objects, so each is a single shared instance.
     */
    object InactivityCustomer : RealtimeEventData()
    object AgentLeft : RealtimeEventData()
    object Unsupported : RealtimeEventData()
}
