/*
 * View states for one conversation: the full conversation, an extra page of threads with a
 * more-threads flag, or a failure.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.model.BeaconConversationUI
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI

internal sealed class ConversationEvent : ViewState {
    data class ShowConversation(val conversation: BeaconConversationUI) : ConversationEvent()
    data class MoreThreads(val threads: List<BeaconThreadUI>, val hasMoreThreads: Boolean) : ConversationEvent()
    /**
     * Is a ViewState.ErrorState, not a ConversationEvent.
     */
    class ConversationFailure(error: Throwable) : ViewState.ErrorState(error)
}
