/*
 * Wires chat state, the help bot messenger, the mapper and the error handler into Koin. ChatState
 * and HelpBotMessenger are singletons, so every ChatErrorHandler made by the factory shares them.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.chat.data.IdProvider
import com.melvinia.beacon.chat.events.ChatErrorHandler
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.events.HelpBotMessenger
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import org.koin.dsl.module

private val chatApp = module {
    single<ChatState> {
        ChatState(get<ChatDatastore>())
    }

    single<HelpBotMessenger> {
        HelpBotMessenger(
            get<ChatEventRepository>(),
            get<BeaconStrings>(),
            get<IdProvider>()
        )
    }

    // A factory returns a new Mapper on every get.
    factory { Mapper() }

    factory<ChatErrorHandler> {
        ChatErrorHandler(
            get<ChatState>(),
            get<HelpBotMessenger>()
        )
    }
}

/**
 * ChatDatastore, ChatEventRepository, BeaconStrings and IdProvider must come from other modules
 * loaded with this one.
 */
fun getChatApp() = chatApp
