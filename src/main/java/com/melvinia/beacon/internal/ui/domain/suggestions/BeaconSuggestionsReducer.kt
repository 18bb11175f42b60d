/*
 * Turns link actions into view states: Dismissed launches a load that posts Loading on the UI
 * context, then the use case's result computed on the IO context. OpenUrl posts ExternalLink at
 * once, and other actions post nothing.
 */
package com.melvinia.beacon.internal.ui.domain.suggestions

import com.melvinia.beacon.action.model.LinkAction
import com.melvinia.beacon.action.model.SuggestionResult
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Dismissed (the screen showing again) loads the suggestions; a link suggestion comes back as an
 * ExternalLink state for the screen to open.
 */
internal class BeaconSuggestionsReducer(
    private val useCase: GetSuggestionsUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {

    override fun handleAction(action: ViewAction, previousState: ViewState) {
        // previousState is not read; each action gives its states regardless of what was shown.
        when (action) {
            is LinkAction.Dismissed -> loadSuggestions()
            is LinkAction.OpenUrl -> postState(SuggestionResult.ExternalLink(action.url))
        }
    }

    private fun loadSuggestions() {
        // Launched in GlobalScope, so nothing here cancels it and each Dismissed starts its own
        // load.
        GlobalScope.launch(uiContext) {
            postState(ViewState.Loading)
            // The use case turns any thrown failure into ErrorState, so a state always follows
            // Loading.
            postState(withContext(ioContext) { useCase() })
        }
    }
}
