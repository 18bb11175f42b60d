/*
 * Runs conversation fetches from GetConversationsUseCase on the I/O context: execute gets page 1
 * for the initial list, and loadPage wraps a later page as MoreConversations.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.ConversationListEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.CoroutineContext

internal class ShowPreviousMessagesUseCase(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: GetConversationsUseCase,
    private val ioContext: CoroutineContext = Dispatchers.IO
) {
    @Throws(IOException::class)
    suspend fun loadPage(page: Int): ConversationListEvent {
        withContext(ioContext) {
            getConversationsUseCase.getConversations(page)
        }.run {
            // Every result becomes MoreConversations; Empty and any other event map to an empty
            // list with no further pages.
            return when (this) {
                is ConversationListEvent.Empty -> ConversationListEvent.MoreConversations(emptyList(), false)
                is ConversationListEvent.Conversations -> ConversationListEvent.MoreConversations(this.convos, this.hasMorePages)
                else -> ConversationListEvent.MoreConversations(emptyList(), false)
            }
        }
    }

    @Throws(IOException::class)
    suspend fun execute(): ConversationListEvent {
        // With no active session, nothing is fetched and Loading is returned.
        if (!dataStore.isSessionActive()) return ConversationListEvent.Loading
        return withContext(ioContext) {
            // The first page is returned unmapped, so callers get the Empty or Conversations event
            // directly.
            getConversationsUseCase.getConversations(1)
        }
    }
}
