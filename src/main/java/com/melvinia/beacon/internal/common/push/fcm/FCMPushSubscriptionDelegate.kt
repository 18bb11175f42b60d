/*
 * Keeps the backend in step with the device's push token and subscribes conversations to push.
 * subscribeToConvo first registers a pending token, then subscribes only once the datastore
 * records a successful registration and the id is not blank. It logs and swallows every exception,
 * so callers never see a failure. registerPushToken reads the token from the datastore, sets the
 * registered flag only on success, and rethrows after logging.
 */
package com.melvinia.beacon.internal.common.push.fcm

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.notification.PushTokenRegistry
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import timber.log.Timber
import retrofit2.HttpException

/**
 * In charge of syncing the user's push token to an existing conversation
 *
 */
internal class FCMPushSubscriptionDelegate(
    private val apiClient: BeaconUiApi,
    private val datastore: BeaconDatastore
) : PushTokenRegistry {
    override suspend fun subscribeToConvo(
        convoId: String
    ) {
        try {
            // A token that is not yet registered is registered here first.
            if (shouldRegisterPushToken()) {
                registerPushToken()
            }

            // This check reads the flag that registerPushToken sets, so registration must run
            // first. A blank id or an unregistered token ends quietly with no network call.
            if (!canSubscribe(convoId)) {
                return
            }

            val subscribed = apiClient.subscribeToConversation(convoId)
            // A false result is only logged, and nothing retries.
            if (!subscribed) {
                Timber.w("Warning, could not be subscribed for push notifications")
            }
        } catch (e: Exception) {
            Timber.e(
                e,
                "Error subscribing: ${e.message}. There will be no push notifications for this convo $convoId"
            )
            return
        }
    }

    /**
     * isBlank also rejects ids made only of whitespace.
     */
    private fun canSubscribe(convoId: String) = datastore.isPushRegistered() &&
        !convoId.isBlank()
    /**
     * Registers the user's push token
     */
    override suspend fun registerPushToken() {
        val token = datastore.getPushToken()
        try {
            val registered = apiClient.registerPushToken(token)

            if (!registered) {
                Timber.w("Push Token registration failed. Is your App ID registered with Example Support?")
            } else {
                // Once set, this flag makes shouldRegisterPushToken false, so the token is not
                // registered again until the flag is cleared.
                datastore.setPushRegistered(true)
            }
        } catch (e: Throwable) {
            if (e is HttpException) {
                when (e.code()) {
                    401 -> Timber.w(
                        "Push Token registration failed with Auth Error. Is the user Logged in to the Beacon"
                    )
                    404 -> Timber.w(
                        "Push Token registration failed with Missing Error. Has a convo been created for this user? if not the user's record may not be saved."
                    )
                    else -> Timber.e(e, "Http Error when registering the Push Token")
                }
            } else {
                Timber.e(e, "Error when registering the Push Token")
            }

            // Rethrown so the caller sees the failure. Inside subscribeToConvo the outer catch
            // then skips the subscription.
            throw e
        }
    }

    // True when push is enabled and a token exists that has not been registered yet
    override fun shouldRegisterPushToken() =
        datastore.isPushEnabled() &&
            datastore.getPushToken().isNotEmpty() &&
            !datastore.isPushRegistered()
}
