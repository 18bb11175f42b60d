package com.melvinia.beacon.data.store

import com.melvinia.beacon.BeaconException

interface ViewState {
    object Empty: ViewState
    /**
     * Initial state
     */
    object Idle: ViewState
    object Loading: ViewState
    object Loaded: ViewState

    /**
     * Any state that carries a failure; the exception is passed to Timber.e as soon as the state
     * is built.
     */
    open class ErrorState(val exception: Throwable): ViewState {

        init {
            timber.log.Timber.e(exception)
        }

        /**
         * True when the failure is a BeaconException rather than some other Throwable.
         */
        val isBeaconError: Boolean
            get() = exception is BeaconException

    }

    class GenericError(error: Throwable): ErrorState(error)
}
