/*
 * Turns login and paging actions into view states. handleAction routes each recognised action to a
 * private method, which runs a suspending use case through executeUseCase and posts an interim
 * state followed by the use case's result. If the run throws an Exception, the matching error
 * state is posted instead of the result, so observers see the interim state and then either the
 * outcome or an error.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import com.melvinia.beacon.action.model.AuthAction
import com.melvinia.beacon.action.model.PagingCommand
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.internal.ui.domain.conversations.usecases.SetEmailForConversationsUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecases.ShowPreviousMessagesUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class BeaconConversationsReducer(
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase,
    private val setEmailForConversationsUseCase: SetEmailForConversationsUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main
) : ViewStateHolder() {

    override fun handleAction(
        action: ViewAction,
        previousState: ViewState
    ) {
        // The when has no else branch, so any other action is ignored and posts nothing, and
        // previousState is not consulted.
        when (action) {
            is AuthAction.Login -> setLogin(action.email)
            is PagingCommand.Reset -> showPreviousMessages()
            is PagingCommand.LoadPage -> showMorePreviousMessages(action.page)
        }
    }

    private fun setLogin(email: String) {
        // Loading is posted before the suspending call so observers can show progress. If setEmail
        // throws, the second postState never runs and onError posts ErrorState after Loading.
        executeUseCase(
            useCase = {
                postState(ViewState.Loading)
                postState(setEmailForConversationsUseCase.setEmail(email))
            },
            onError = {
                postState(ViewState.ErrorState(it))
            }
        )
    }

    private fun showPreviousMessages() {
        executeUseCase(
            useCase = {
                postState(ViewState.Loading)
                postState(showPreviousMessagesUseCase.execute())
            },
            onError = {
                postState(ViewState.ErrorState(it))
            }
        )
    }

    private fun showMorePreviousMessages(page: Int) {
        // Unlike the reset path, a page load posts Loaded first and reports failures as
        // GenericError rather than ErrorState.
        executeUseCase(
            useCase = {
                postState(ViewState.Loaded)
                postState(showPreviousMessagesUseCase.loadPage(page))
            },
            onError = {
                postState(ViewState.GenericError(it))
            }
        )
    }

    // Runs the use case on the UI context and reports any exception to onError.
    private fun executeUseCase(
        useCase: suspend () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The coroutine starts on uiContext, which is Main by default, so every postState call
        // runs there. Because the context is a constructor parameter, another dispatcher can be
        // supplied.
        GlobalScope.launch(uiContext) {
            try {
                useCase.invoke()
            } catch (e: Exception) {
                onError.invoke(e)
            }
        }
    }
}
