package com.melvinia.beacon.chat.state

import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.internal.chat.model.AuthorUi

/**
 * One-off agent notices sent as view effects rather than held as state.
 */
internal sealed class AgentEvent : ViewEffect {
    data class AgentAssigned(val agent: AuthorUi) : AgentEvent()
    object DisableSend : AgentEvent()
    object EnableSend : AgentEvent()
    object DismissEndChatDialog : AgentEvent()
    object ShowInputMessage : AgentEvent()
    object ClearInput : AgentEvent()
}
