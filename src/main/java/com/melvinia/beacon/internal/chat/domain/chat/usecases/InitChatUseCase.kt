/*
 * Decides how the chat opens from the shared chat state and, when that state is active, from
 * whether the stored chat has ended. invoke picks one of three results: a fresh Initial after
 * wiping events, a restored session that first reconnects the realtime channel and refreshes
 * events, or a Finished result. chatState is both read and changed along these paths, so each
 * branch leaves it matching the result it returns.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.realtime.channel.PusherService
import com.melvinia.beacon.chat.state.ChatState as ChatInitResult
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.internal.chat.model.Mapper

internal class InitChatUseCase(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val pusherService: PusherService,
    private val mapper: Mapper,
    private val refreshEventsUseCase: RefreshEventsUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val beaconRepository: BeaconApi
) {
    /**
     * Inactive state gives Initial; active with a live chat restores; active with an ended,
     * missing or unreadable chat gives Finished.
     */
    suspend operator fun invoke(): ChatInitResult {
        return if (!isChatStateReady()) {
            createInitial()
        } else {
            when (isChatValid()) {
                true -> createRestore()
                false -> createStaleUserActivityResult()
            }
        }
    }

    private suspend fun isChatValid(): Boolean = !isChatEnded()

    private fun isChatStateReady() = chatState.isActive

    private suspend fun createInitial(): ChatInitResult.Initial {
        // Events and state are wiped before agents are fetched, so the Initial screen starts with
        // no leftover session.
        eventRepository.clearEvents()
        chatState.reset()
        return ChatInitResult.Initial(beaconRepository.fetchAgents())
    }

    private suspend fun createRestore(): ChatInitResult {
        val currentUser = chatRepository.loadCurrentChatUser()

        // Connect and refresh run before the started check, so they happen even when this method
        // falls back to Initial.
        pusherService.connect()
        refreshEventsUseCase()

        // Started needs both a started state and a loaded user; otherwise Initial is returned
        // without clearing events, unlike createInitial.
        return if (chatState.isStarted() && currentUser != null) {
            ChatInitResult.Started(
                attachmentsEnabled = datastore.config.allowAttachments,
                assignedAgent = mapper.mapToUi(currentUser)
            )
        } else {
            ChatInitResult.Initial(beaconRepository.fetchAgents())
        }
    }

    private suspend fun isChatEnded(): Boolean {
        return try {
            // A missing chat counts as ended
            chatRepository.getChat()?.hasEnded() ?: true
        } catch (e: Throwable) {
            // Any error here is reported silently and counted as ended, which sends invoke to the
            // Finished branch.
            chatErrorHandler.handleSilentError(e)
            true
        }
    }

    private fun createStaleUserActivityResult(): ChatInitResult.Finished {
        // State is ended first, so a later check of isChatStateReady sees the chat as closed.
        chatState.endChat(ChatState.EndReason.STALE_USER_ACTIVITY)
        return ChatInitResult.Finished(
            reason = ChatState.EndReason.STALE_USER_ACTIVITY
        )
    }
}
