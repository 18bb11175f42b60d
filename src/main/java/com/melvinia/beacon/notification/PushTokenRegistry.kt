package com.melvinia.beacon.notification

interface PushTokenRegistry {
    /**
     * Suspending; returns the coroutine suspension marker or Unit.
     */
    suspend fun registerToken(token: String)

    suspend fun unregisterToken()

    fun isRegistered(): Boolean
}
