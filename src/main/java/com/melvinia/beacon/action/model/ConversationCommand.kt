/*
 * Actions requesting one conversation by id, or a numbered page of its further threads.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction

internal sealed class ConversationCommand : ViewAction {
    data class GetConversation(val conversationId: String) : ConversationCommand()
    data class GetMoreConversationThreads(val conversationId: String, val page: Int) : ConversationCommand()
}
