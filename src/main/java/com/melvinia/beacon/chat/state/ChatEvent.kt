package com.melvinia.beacon.chat.state

import com.melvinia.beacon.data.store.ViewEffect
import com.melvinia.beacon.internal.chat.model.AuthorUi

/**
 * One-off chat screen effects (agent assigned, send enabled or disabled, input cleared or prompted,
 * end-chat sheet dismissed) sent as view effects rather than held as state.
 */
internal sealed class ChatEvent : ViewEffect {
    /**
     * This is the only effect that carries data: the agent to show once assigned.
     */
    data class AgentAssigned(val agent: AuthorUi) : ChatEvent()
    object DisableSend : ChatEvent()
    object EnableSend : ChatEvent()
    object DismissEndChatDialog : ChatEvent()
    object ShowInputMessage : ChatEvent()
    object ClearInput : ChatEvent()
}
