/*
 * Suggestion states for a view: nothing to show, a list of article suggestions with two display
 * flags, or an external link.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion

internal sealed class SuggestionResult : ViewState {
    object Empty : SuggestionResult()
    /**
     * The flags say whether to show get-in-touch and previous messages.
     */
    data class Suggestions(
        val suggestions: List<BeaconArticleSuggestion>,
        val isShowGetInTouch: Boolean,
        val isPreviousMessages: Boolean
    ) : SuggestionResult()

    data class ExternalLink(val url: String) : SuggestionResult()
}
