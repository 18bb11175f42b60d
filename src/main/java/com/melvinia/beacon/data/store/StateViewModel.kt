package com.melvinia.beacon.data.store

import androidx.lifecycle.MediatorLiveData

/**
 * Mirrors the reducer's state and effect streams into its own LiveData and forwards actions to the
 * reducer.
 */
class StateViewModel(
    private val reducer: StateStore,
) : BaseViewModel() {
    private val viewState: MediatorLiveData<ViewState> = MediatorLiveData()
    private val viewEffects: MediatorLiveData<ViewEffect> = MediatorLiveData()

    override val state: MediatorLiveData<ViewState>
        get() = viewState

    override val events: MediatorLiveData<ViewEffect>
        get() = viewEffects

    init {
        // Set before any source is attached, so state.value is never null when dispatch reads it.
        viewState.value = ViewState.Idle
        viewState.addSource(reducer.state) { newState ->
            if ((state as Any) is ViewState.ErrorState)
                (state as Any as ViewState.ErrorState).apply {
                    isBeaconError
                    throw this.exception
                }
            viewState.value = newState
        }
        // Effects are forwarded unchanged, one to one.
        viewEffects.addSource(reducer.events) { effect ->
            viewEffects.value = effect
        }
    }

    override fun dispatch(action: ViewAction) {
        // The reducer receives the current state with each action and posts results through its
        // own streams.
        reducer.handleAction(action, state.value!!)
    }
}
