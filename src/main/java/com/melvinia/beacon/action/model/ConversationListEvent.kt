/*
 * View states for the conversation list: loading, refreshing and idle markers, an empty list, a
 * first page of previews, and further pages to append.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview

internal sealed class ConversationListEvent : ViewState {
    object Loading : ConversationListEvent()
    object Refreshing : ConversationListEvent()
    object Idle : ConversationListEvent()
    /**
     * Only Empty and Conversations carry docsEnabled.
     */
    data class Empty(val docsEnabled: Boolean) : ConversationListEvent()
    data class Conversations(
        val convos: List<BeaconConversationPreview>,
        val docsEnabled: Boolean,
        val hasMorePages: Boolean
    ) : ConversationListEvent()

    /**
     * Holds one further page and omits docsEnabled, unlike Conversations.
     */
    data class MoreConversations(
        val convos: List<BeaconConversationPreview>,
        val hasMorePages: Boolean
    ) : ConversationListEvent()
}
