/*
 * Keeps one Pusher connection plus the chat's presence and private channels. connect starts the
 * message-count checker and opens the socket. Each CONNECTED state change launches a background
 * read of the cached chat, which supplies both channel names, and subscribes to any channel the
 * client does not already hold. The checker's callback runs reauthenticate, which resubscribes or
 * reconnects whenever the authorizer or either listener reports an auth failure. disconnect closes
 * the socket, stops the checker, blanks the names and clears all failure state.
 */
package com.melvinia.beacon.realtime.channel

import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.realtime.MessageCountChecker
import com.melvinia.beacon.data.repository.DataSource
import com.melvinia.beacon.internal.chat.common.widget.Throttler
import com.melvinia.beacon.internal.chat.model.EventType
import com.melvinia.beacon.internal.chat.model.RealTimeEventUserWrapper
import com.melvinia.beacon.internal.chat.model.RealTimeEventWithUserApiWrapper
import com.melvinia.beacon.internal.chat.model.UserApi
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

internal class PusherService(
    private val chatRepository: ChatRepository,
    private val presenceListener: PresenceChannelListener,
    private val privateListener: PrivateChannelListener,
    private val messageCountChecker: MessageCountChecker,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: Pusher,
    ioContext: CoroutineContext = Dispatchers.IO,
    moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build(),
    job: Job = Job(),
    private val triggerThrottler: Throttler = Throttler(100)
) {

    private val exceptionHandler = CoroutineErrorHandler()
    /**
     * Coroutines launched here run on ioContext under the supplied job, and their uncaught
     * exceptions are only logged by the handler.
     */
    private val scope = CoroutineScope(ioContext + exceptionHandler + job)

    /**
     * Stays empty until a cached chat is found after connecting, and disconnect empties it again;
     * isPresenceChannelActive treats empty as no channel.
     */
    var presenceChannelName = ""
    private var privateChannelName = ""

    private val realtimeEventAdapter = moshi.adapter(RealTimeEventWithUserApiWrapper::class.java)

    /**
     * Only these events are bound when the private channel is subscribed.
     */
    private val chatEventNames = arrayOf(
        EventType.MESSAGE_ADDED.toString(),
        EventType.MESSAGE_UPDATED.toString(),
        EventType.EVENT_ADDED.toString(),
        EventType.CHAT_ENDED.toString(),
        EventType.CUSTOMER_INACTIVE.toString()
    )

    private val presenceEventNames = arrayOf(
        EventType.AGENT_JOINED.toString(),
        EventType.USER_TYPING.toString(),
        EventType.USER_STOPPED_TYPING.toString()
    )

    /**
     * The checker callback can call connect again when the socket is down, so connect may run more
     * than once per session.
     */
    fun connect() {
        // Each check retries authentication when a channel failed to authorize
        messageCountChecker.start {
            reauthenticate()
        }
        pusher.connect(connectionListener, ConnectionState.ALL)
    }

    fun disconnect() {
        pusher.disconnect()
        messageCountChecker.stop()
        presenceChannelName = ""
        privateChannelName = ""
        // Clearing the failure flags here keeps the next checker tick after a reconnect from
        // re-authenticating because of a stale failure.
        resetAuthState()
    }

    /**
     * Runs through the throttler, so rapid keystrokes do not send one event each. The customer is
     * wrapped twice before serializing, and isTyping picks the event, e.g. false sends
     * USER_STOPPED_TYPING.
     */
    fun triggerTyping(customer: UserApi, isTyping: Boolean) {
        triggerThrottler.runThrottled {
            val channel = pusher.getPresenceChannel(presenceChannelName)
            val json = realtimeEventAdapter.toJson(
                RealTimeEventWithUserApiWrapper(
                    RealTimeEventUserWrapper(customer)
                )
            )

            val eventName = if (isTyping) {
                EventType.USER_TYPING.eventName
            } else {
                EventType.USER_STOPPED_TYPING.eventName
            }

            channel.trigger(eventName, json)
        }
    }

    fun isPresenceChannelActive(): Boolean {
        // All four checks must pass and they short-circuit in order, so an empty name skips the
        // lookups; a subscribed channel on a connection that is not CONNECTED still returns false.
        return presenceChannelName.isNotEmpty() &&
                pusher.getPresenceChannel(presenceChannelName) != null &&
                pusher.getPresenceChannel(presenceChannelName).isSubscribed &&
                isConnected()
    }

    private fun subscribePresenceChannel(channelName: String) {
        // A channel object that already exists, whether subscribed or still pending, is only
        // logged, so repeated CONNECTED events never subscribe twice.
        val channel = pusher.getPresenceChannel(channelName)
        if (channel == null) {
            pusher.subscribePresence(
                channelName,
                presenceListener,
                *presenceEventNames
            )
        } else {
            Timber.d("presenceChannel $channelName isSubscribed? ${channel.isSubscribed}")
        }
    }

    private fun subscribePrivateChannel(channelName: String) {
        // Same rule as the presence channel: subscribe only when the client holds no channel under
        // this name.
        val channel = pusher.getPrivateChannel(channelName)

        if (channel == null) {
            pusher.subscribePrivate(
                channelName,
                privateListener,
                *chatEventNames
            )
        } else {
            Timber.d("privateChannel $channelName isSubscribed? ${channel.isSubscribed}")
        }
    }

    private fun isConnected(): Boolean = pusher.connection.state === ConnectionState.CONNECTED

    private val connectionListener: ConnectionEventListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(connectionStateChange: ConnectionStateChange) {
            Timber.d("State changed to ${connectionStateChange.currentState} from ${connectionStateChange.previousState}")
            // Only CONNECTED does any work; a drop followed by a reconnect produces a new
            // CONNECTED and so another subscription pass.
            when (connectionStateChange.currentState) {
                ConnectionState.CONNECTED -> {
                    onPusherConnected()
                }
                ConnectionState.DISCONNECTED -> {
                    Timber.d("Pusher Disconnected")
                }
                else -> {
                    Timber.d("Pusher IN_FLIGHT")
                }
            }
        }

        override fun onError(message: String?, code: String?, e: Exception?) {
            Timber.i(e, "There was a problem connecting! $code : $message")
        }
    }

    private fun onPusherConnected() {
        Timber.i("Pusher Connected, now to auth the private and presence channels")
        requestAuthTokensAndSubscribe()
    }

    private fun reauthenticate() {
        // Any one of the three failure signals triggers a retry. A live connection only repeats
        // the subscription pass, while a dead one goes through connect, whose CONNECTED event
        // later does the subscribing.
        if (pusherAuthorizer.hasFailedTokens() ||
            presenceListener.isAuthFailed ||
            privateListener.isAuthFailed
        ) {
            Timber.d("Re-Auth Pusher due to auth error")
            if (isConnected()) {
                requestAuthTokensAndSubscribe()
            } else {
                connect()
            }
        }
    }

    private fun requestAuthTokensAndSubscribe() {
        scope.launch {
            // Reads only the cache; if no chat is cached, nothing is subscribed and the channel
            // names keep their earlier values.
            val chat = chatRepository.getChat(DataSource.CACHE)

            chat?.let {
                presenceChannelName = it.pusherPresence
                privateChannelName = it.pusherPrivate

                subscribePresenceChannel(presenceChannelName)
                subscribePrivateChannel(privateChannelName)
            }
        }
    }

    private fun resetAuthState() {
        pusherAuthorizer.clearFailedTokens()
        presenceListener.isAuthFailed = false
        privateListener.isAuthFailed = false
    }

    private class CoroutineErrorHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            Timber.e(exception, "PusherService CoroutineExceptionHandler Caught $exception")
        }
    }
}
