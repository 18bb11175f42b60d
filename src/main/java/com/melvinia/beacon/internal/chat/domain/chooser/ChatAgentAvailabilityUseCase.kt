/*
 * Decides whether chat can be offered: false if chat is disabled in the stored messaging settings,
 * otherwise true only when the agent request succeeds and returns a non-null, non-empty list.
 */
package com.melvinia.beacon.internal.chat.domain.chooser

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.api.ChatApiClient

internal class ChatAgentAvailabilityUseCase(
    private val datastore: BeaconDatastore,
    private val chatApiClient: ChatApiClient
) {

    suspend operator fun invoke(): Boolean {
        if (!datastore.settings.messaging.chatEnabled) return false
        // Any failure while asking for agents counts as no agent available.
        return kotlin.runCatching {
            chatApiClient
                .availableAgents()
                .orEmpty().isNotEmpty()
        }.getOrDefault(false)
    }
}
