/*
 * Fetches one page of conversation previews and maps it to a list event that carries the docs flag
 * and, for a non-empty page, whether more pages follow.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.ConversationListEvent
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import java.io.IOException

internal class GetConversationsUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi
) {
    @Throws(IOException::class)
    suspend fun getConversations(page: Int): ConversationListEvent {
        repository.fetchConversations(page).run {
            return when {
                // Emptiness is tested before filtering, so a page whose previews all have zero
                // threads still yields Conversations, with an empty list.
                items.isEmpty() -> ConversationListEvent.Empty(datastore.isDocsEnabled())
                else -> ConversationListEvent.Conversations(
                    filterWithThreads(items),
                    datastore.isDocsEnabled(),
                    paging.hasMore()
                )
            }
        }
    }

    private fun filterWithThreads(list: List<BeaconConversationPreview>) =
        list.filter { it.threadCount > 0 }
}
