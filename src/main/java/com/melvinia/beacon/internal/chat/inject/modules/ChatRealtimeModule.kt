/*
 * Wires the realtime chat pieces into a Koin module. RealtimeAuthorizerUseCase feeds a
 * PusherAuthorizer, which createPusherOptions puts into the PusherOptions that build the Pusher
 * client. PusherService takes that client, the same authorizer, both channel listeners, the
 * MessageCountChecker and ChatRepository. Both listeners forward to one shared
 * RealtimeEventHandler.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.events.HelpBotMessenger
import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.realtime.MessageCountChecker
import com.melvinia.beacon.chat.realtime.RealtimeEventHandler
import com.melvinia.beacon.chat.realtime.RealtimeEventParser
import com.melvinia.beacon.realtime.channel.PresenceChannelListener
import com.melvinia.beacon.realtime.channel.PrivateChannelListener
import com.melvinia.beacon.realtime.channel.PusherAuthorizer
import com.melvinia.beacon.realtime.channel.PusherService
import com.melvinia.beacon.event.sending.AgentTypingUseCase
import com.melvinia.beacon.event.sending.MessageUpdatedUseCase
import com.melvinia.beacon.event.sending.MessageAddedUseCase
import com.melvinia.beacon.event.sending.MessageCountCheckerUseCase
import com.melvinia.beacon.event.sending.RealtimeAuthorizerUseCase
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatEventReceiver
import com.melvinia.beacon.internal.chat.domain.chat.usecases.RefreshEventsUseCase
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Factory entries build a new instance on every get, while single entries are built on first
 * request and then shared.
 */
val chatRealtime = module {

    factory { RealtimeAuthorizerUseCase(get<ChatApiClient>()) }

    factory { MessageCountCheckerUseCase(get<ChatApiClient>(), get<ChatEventRepository>(), get<RefreshEventsUseCase>()) }

    factory { RealtimeEventParser() }

    // Because this is a single, the presence and private listeners, though rebuilt on each
    // request, all feed one handler and share its state.
    single {
        RealtimeEventHandler(
            get<ChatRepository>(),
            get<RealtimeEventParser>(),
            get<ChatState>(),
            get<HelpBotMessenger>(),
            get<BeaconStrings>(),
            get<ChatEventReceiver>(),
            get<AgentTypingUseCase>(),
            get<MessageAddedUseCase>(),
            get<MessageUpdatedUseCase>(),
            get<ChatDatastore>()
        )
    }

    factory { PresenceChannelListener(get<RealtimeEventHandler>()) }

    factory { PrivateChannelListener(get<RealtimeEventHandler>()) }

    // This is registered under a qualifier, so every lookup must pass named(PUSHER_AUTHORIZER). In
    // Koin a plain get<PusherAuthorizer>() would not resolve to this definition.
    single(named(PUSHER_AUTHORIZER)) { PusherAuthorizer(get<RealtimeAuthorizerUseCase>()) }

    single { MessageCountChecker(get<MessageCountCheckerUseCase>(), get<ChatErrorHandler>()) }

    single { createPusherOptions(get<PusherAuthorizer>(named(PUSHER_AUTHORIZER))) }

    // This resolves the options single above, so the client holds the same authorizer instance
    // that PusherService receives.
    single { Pusher("YOUR_PUSHER_APP_KEY", get<PusherOptions>()) }

    single {
        PusherService(
            get<ChatRepository>(),
            get<PresenceChannelListener>(),
            get<PrivateChannelListener>(),
            get<MessageCountChecker>(),
            get<PusherAuthorizer>(named(PUSHER_AUTHORIZER)),
            get<Pusher>()
        )
    }

}

// Encrypted connection on the given cluster, channels authorized by the given authorizer
internal fun createPusherOptions(pusherAuthorizer: PusherAuthorizer): PusherOptions {
    return PusherOptions().apply {
        setEncrypted(true)
        setAuthorizer(pusherAuthorizer)
        setCluster("example-cluster")
        // The stand-in server setting points the socket at the server's port + 1, unencrypted.
        System.getProperty("beacon.server")?.let { java.net.URI(it) }?.let { server ->
            setHost(server.host)
            setWsPort(server.port + 1)
            setEncrypted(false)
        }
    }
}

/**
 * The definition and each lookup use this constant, so renaming it keeps them matched.
 */
const val PUSHER_AUTHORIZER = "PUSHER_AUTHORIZER"
