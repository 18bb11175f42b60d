/*
 * Turns GetBeacon and GetSecureBeacon actions into stored settings and a config load. The screen
 * selector and signature are written to the datastore, the use case runs on the IO context, and
 * its result is posted as the new state on the UI context. Any other action is ignored.
 */
package com.melvinia.beacon.internal.ui.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.action.model.ScreenAction
import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.data.store.ViewStateHolder
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class BeaconConfigReducer(
    private val useCase: GetBeaconConfigUseCase,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : ViewStateHolder() {

    override fun handleAction(
        action: ViewAction,
        previousState: ViewState
    ) {
        // GetBeacon passes an empty signature to the datastore. Both branches store the selector,
        // even when it is null.
        val signature: String = when (action) {
            is ScreenAction.GetBeacon -> {
                selectScreen(action.screenSelector)
                ""
            }
            is ScreenAction.GetSecureBeacon -> {
                selectScreen(action.screenSelector)
                action.signature
            }
            else -> return
        }
        // Both values are written before the load is started.
        updateSignature(signature)
        loadBeacon()
    }

    private fun selectScreen(selector: BeaconScreenSelector?) {
        datastore.setScreenSelector(selector)
    }

    private fun updateSignature(signature: String) {
        datastore.setSignature(signature)
    }

    private fun loadBeacon() {
        // GlobalScope ties the coroutine to no lifecycle, so the load runs to completion and posts
        // its state even after the screen is gone.
        GlobalScope.launch(uiContext) {
            val state = withContext(ioContext) {
                useCase()
            }
            postState(state)
        }
    }
}
