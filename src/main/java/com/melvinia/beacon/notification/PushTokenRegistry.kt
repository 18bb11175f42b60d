/*
 * Contract for registering the push token and subscribing to conversations.
 */
package com.melvinia.beacon.notification

interface PushTokenRegistry {
    suspend fun subscribeToConvo(convoId: String)

    suspend fun registerPushToken()

    fun shouldRegisterPushToken(): Boolean
}
