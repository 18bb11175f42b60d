/*
 * Holds the chooser's view state. On the initialization action it posts a loading state and checks
 * agent availability off the UI thread. It then posts ChatStatus.Loading when an agent is
 * available, or ChatStatus.Ready when not. Exceptions that escape the coroutine are logged instead
 * of being rethrown.
 */
package com.melvinia.beacon.internal.chat.domain.chooser

import com.melvinia.beacon.chat.state.ChatStartAction
import com.melvinia.beacon.chat.state.ChatStatus
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class ChooserReducer(
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {
    /**
     * Logs any exception that escapes a coroutine launched in this scope with Timber, instead of
     * letting it reach the thread's default handler.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            Timber.e(
                exception,
                "ChooserReducer CoroutineExceptionHandler Caught $exception"
            )
        }
    }
    /**
     * GlobalScope has no Job, so coroutines launched here are not cancelled by this class.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Only the initialization action is handled; any other action does nothing here.
     */
    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when (action) {
            ChatStartAction.Initialized -> loadInitialState()
        }
    }

    // Shows the chooser when an agent is available, otherwise goes on to the message form.
    private fun loadInitialState() {
        scope.launch(uiContext) {
            postState(ViewState.Loading)
            // The check runs on ioContext, and the postState calls that follow resume on
            // uiContext; both default to Main and IO and can be replaced through the constructor.
            val isChatAvailable = withContext(ioContext) {
                chatAgentAvailabilityUseCase()
            }
            if (isChatAvailable) {
                postState(ChatStatus.Loading)
            } else {
                postState(ChatStatus.Ready)
            }
        }
    }
}
