package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.state.ChatState as ChatUiState
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.repository.DataSource
import com.melvinia.beacon.internal.chat.model.Mapper

internal class InitChatUiFromCacheUseCase(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val beaconRepository: BeaconApi,
) {
    private fun isChatOpen() = chatState.isActive

    /**
     * Null, zero, negative and 1 all count as invalid.
     */
    private fun isValidAgentId(agentId: Long?) = agentId != null && agentId > 1

    // restores the started chat with its cached user,
    // otherwise falls back to the initial state with the fetched agents
    private suspend fun loadChatFieldFromCache(agentId: Long?): ChatUiState {
        val currentUser = chatRepository.loadCurrentChatUser()

        return if (chatState.isStarted() && currentUser != null && isValidAgentId(agentId)) {
            ChatUiState.Started(
                datastore.config().allowAttachments,
                mapper.mapToUi(currentUser),
            )
        } else {
            ChatUiState.Initial(beaconRepository.fetchAgents())
        }
    }

    suspend operator fun invoke(): ChatUiState {
        val chat =
            chatRepository.getChat(DataSource.CACHE)

        if (chat == null) {
            return ChatUiState.Idle
        }

        // The cached chat is ignored when the chat state is not open or the chat has ended.
        if (!isChatOpen() || chat.hasEnded()) {
            // the chat is closed or has ended
            return ChatUiState.Idle
        }

        // The agent id is what gets checked by isValidAgentId, so a cached chat without an agent id
        // above 1 falls back to the Initial state.
        return loadChatFieldFromCache(chat.agentId)
    }
}
