/*
 * Relays a reducer's state and effect streams into this view model's own MediatorLiveData. Actions
 * go to the reducer together with the current state value, and whatever the reducer emits is
 * copied into viewState and viewEffects for screens to observe.
 */
package com.melvinia.beacon.data.store

import androidx.lifecycle.MediatorLiveData

class StateViewModel(
    private val reducer: StateStore,
) : BaseViewModel() {
    private val viewState: MediatorLiveData<ViewState> = MediatorLiveData()
    private val viewEffects: MediatorLiveData<ViewEffect> = MediatorLiveData()

    override fun getState(): MediatorLiveData<ViewState> =
        viewState

    override fun getEvents(): MediatorLiveData<ViewEffect> =
        viewEffects

    init {
        // Idle is set before the sources are added, so the state holds a value from construction
        // on.
        viewState.value = ViewState.Idle
        viewState.addSource(reducer.state) { newState ->
            // Only a BeaconException (a misuse of the SDK) is rethrown; other failures are states
            // the screens render.
            if (newState is ViewState.ErrorState && newState.isBeaconError)
                newState.apply {
                    throw this.exception
                }
            viewState.value = newState
        }
        viewEffects.addSource(reducer.effects) { effect ->
            viewEffects.value = effect
        }
    }

    override fun dispatch(action: ViewAction) {
        reducer.handleAction(action, state.value!!)
    }
}
