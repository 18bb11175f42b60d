/*
 * Models the chat's phase as Idle, Initial with agents, Started with the assigned agent and an
 * attachments flag, or Finished.
 */
package com.melvinia.beacon.chat.state

import com.melvinia.beacon.chat.events.ChatState.EndReason
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.ui.model.BeaconAgent

internal sealed class ChatState {
    object Idle : ChatState()
    data class Initial(
        val agents: List<BeaconAgent>
    ) : ChatState()

    data class Started(
        val attachmentsEnabled: Boolean,
        val assignedAgent: AuthorUi
    ) : ChatState()

    /**
     * EndReason comes from the events package's ChatState, a different type from this one.
     */
    data class Finished(val reason: EndReason) : ChatState()
}
