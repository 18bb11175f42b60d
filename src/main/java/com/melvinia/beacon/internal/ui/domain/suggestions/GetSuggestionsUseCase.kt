package com.melvinia.beacon.internal.ui.domain.suggestions

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.SuggestionResult
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.store.ViewState

/**
 * Loads what the docs home shows: the suggested articles and links, and whether the previous
 * messages and get in touch links apply. With docs off there is nothing to show (Empty).
 */
internal class GetSuggestionsUseCase(
    private val datastore: BeaconDatastore,
    private val api: BeaconApi
) {

    suspend operator fun invoke(): ViewState =
        try {
            // The config is fetched first, so with docs off the suggestions request is never made.
            val config = api.fetchConfig()
            if (!config.docsEnabled) {
                SuggestionResult.Empty
            } else {
                // The third value needs messaging on and an identified customer; messaging alone
                // sets only the second.
                SuggestionResult.Suggestions(
                    api.fetchArticleSuggestions(),
                    config.messagingEnabled,
                    config.messagingEnabled && datastore.isCustomerIdentified()
                )
            }
        } catch (e: Throwable) {
            // A failure from either request becomes an ErrorState instead of being thrown.
            ViewState.ErrorState(e)
        }
}
