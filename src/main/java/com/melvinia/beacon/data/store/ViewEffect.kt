package com.melvinia.beacon.data.store

/**
 * One-off effects sent from a store to the view, separate from persistent state.
 */
interface ViewEffect {
    /**
     * No action to perform
     */
    object NoEffect: ViewEffect
}
