/*
 * Fetches Pusher channel auth tokens by running the suspending auth use case on the calling
 * thread, and remembers channels whose token came back null or empty so the owning service can
 * detect and retry them.
 */
package com.melvinia.beacon.realtime.channel

import com.melvinia.beacon.event.sending.RealtimeAuthorizerUseCase
import com.pusher.client.Authorizer
import kotlinx.coroutines.runBlocking
import timber.log.Timber

internal class PusherAuthorizer(private val authUseCase: RealtimeAuthorizerUseCase) : Authorizer {

    private val failedAuthTokens = mutableListOf<String>()

    /**
     * Blocks until the use case returns; a null token is handed to Pusher as an empty string.
     */
    override fun authorize(channelName: String?, socketId: String?): String {
        val authToken: String? = runBlocking {
            authUseCase.invoke(channelName, socketId)
        }

        recordFailedToken(channelName, authToken)

        return authToken.orEmpty()
    }

    fun hasFailedTokens() = failedAuthTokens.isNotEmpty()

    fun clearFailedTokens() {
        failedAuthTokens.clear()
    }

    private fun recordFailedToken(
        channelName: String?,
        authToken: String?
    ) {
        // A missing or empty channel name is never recorded, so it cannot raise the failed flag.
        if (authToken.isNullOrEmpty() && !channelName.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $channelName")
            failedAuthTokens.add(channelName)
        }
    }
}
