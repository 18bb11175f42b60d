package com.melvinia.beacon.internal.ui.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.action.model.NavigationEvent
import com.melvinia.beacon.internal.chat.domain.chooser.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.internal.common.nav.ChatNavigator
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.ui.common.identify.IdentifyCustomerUseCase
import com.melvinia.beacon.model.BeaconScreens

internal class GetBeaconConfigUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val contactUsNavigator: ChatNavigator,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase
) {
    /**
     * Maps the flag pair to a destination: messaging off gives HomeScreen, messaging on with docs
     * off gives Contact (the form as the root), and both on give Docs (the form over the docs).
     */
    private fun resolveViewState(messagingEnabled: Boolean, docsEnabled: Boolean): NavigationEvent =
        when {
            messagingEnabled -> {
                when {
                    !docsEnabled -> NavigationEvent.Contact
                    else -> NavigationEvent.Docs
                }
            }

            else -> NavigationEvent.HomeScreen
        }

    suspend operator fun invoke(): ViewState =
        try {
            // Any failure from here on, including identification and the conversations-count fetch, is
            // caught below and returned as ErrorState rather than thrown.
            val config: BeaconConfig = repository.fetchConfig()

            when {
                // When chat is enabled, config is fetched but customer identification and screen
                // selection are skipped entirely.
                contactUsNavigator.isChatEnabled() -> NavigationEvent.Back
                else -> {
                    if (datastore.isCustomerIdentified()) identifyCustomerUseCase()
                    calculateViewStatBasedOnScreenSelection(
                        screen = datastore.screenSelection().screen,
                        messagingEnabled = config.messagingEnabled,
                        docsEnabled = config.docsEnabled,
                        chatEnabled = config.messaging.chatEnabled
                    )
                }
            }
        } catch (e: Throwable) {
            ViewState.ErrorState(e)
        }

    private suspend fun calculateViewStatBasedOnScreenSelection(
        screen: BeaconScreens,
        messagingEnabled: Boolean,
        docsEnabled: Boolean,
        chatEnabled: Boolean
    ) =
        when (screen) {
            // Only the first element of args is read; an empty args list or a non-String first
            // element throws here, and the catch in invoke turns that into an ErrorState.
            BeaconScreens.SEARCH_SCREEN -> NavigationEvent.Search(datastore.screenSelection().args[0] as String)
            BeaconScreens.ARTICLE_SCREEN -> NavigationEvent.Article(datastore.screenSelection().args[0] as String)
            BeaconScreens.CONTACT_FORM_SCREEN -> resolveViewState(messagingEnabled, docsEnabled)
            // Opened as the root screen (no back arrow) only when docs are disabled.
            BeaconScreens.PREVIOUS_MESSAGES -> NavigationEvent.PreviousMessages(asRoot = !docsEnabled)
            BeaconScreens.CHAT -> calculateChatViewState(messagingEnabled, docsEnabled, chatEnabled)
            BeaconScreens.DEFAULT -> {
                if (docsEnabled) {
                    NavigationEvent.MessageList
                } else {
                    calculateMessagingViewStateWhenDocsDisabled(messagingEnabled, chatEnabled)
                }
            }
        }

    private suspend fun hasPreviousConversations(): Boolean {
        // The conversations-count request is made only for an identified customer, because &&
        // short-circuits.
        return datastore.isCustomerIdentified() && repository.fetchConversationsCount() > 0
    }

    private suspend fun calculateMessagingViewStateWhenDocsDisabled(
        messagingEnabled: Boolean,
        chatEnabled: Boolean
    ): NavigationEvent {
        return when {
            !messagingEnabled -> NavigationEvent.HomeScreen
            // The order of checks matters: previous conversations win over chat, so an identified
            // customer with previous conversations sees them before Settings or Compose.
            hasPreviousConversations() -> NavigationEvent.PreviousMessages(
                asRoot = true
            )

            chatEnabled -> NavigationEvent.Settings
            else -> NavigationEvent.Compose
        }
    }

    private suspend fun calculateChatViewState(
        messagingEnabled: Boolean,
        docsEnabled: Boolean,
        chatEnabled: Boolean
    ): NavigationEvent {
        return when {
            !chatEnabled -> NavigationEvent.HomeScreen
            // The availability check runs only when chat is enabled; if it returns false, the
            // result falls back to the contact-form mapping.
            chatAgentAvailabilityUseCase.invoke() -> NavigationEvent.Back
            else -> resolveViewState(messagingEnabled, docsEnabled)
        }
    }
}
