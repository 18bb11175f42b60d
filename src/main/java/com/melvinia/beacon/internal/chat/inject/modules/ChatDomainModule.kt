/*
 * Registers the chat domain objects with Koin. Reducers and use cases are factories, so each
 * lookup builds a new instance. Each of the two view models wraps a StateStore reducer found by
 * its matching qualifier: CHOOSER_SCREEN uses the ChooserReducer under CHOOSER_REDUCER, and
 * CHAT_SCREEN uses the ChatReducer under CHAT_REDUCER. Every bare get() is resolved from the type
 * of its constructor parameter, using definitions from whatever modules are loaded alongside this
 * one.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.event.sending.AgentTypingUseCase
import com.melvinia.beacon.event.sending.MessageUpdatedUseCase
import com.melvinia.beacon.event.sending.MessageAddedUseCase
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.StateStore
import com.melvinia.beacon.data.store.StateViewModel
import com.melvinia.beacon.internal.chat.domain.chat.ChatReducer
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatDataCleaner
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ChatEventReceiver
import com.melvinia.beacon.internal.chat.domain.chat.usecases.CreateChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.InitChatUiFromCacheUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.InitChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.PusherChatSync
import com.melvinia.beacon.internal.chat.domain.chat.usecases.RefreshEventsUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendAttachmentUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.TypingIndicatorUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.UploadEventsPostChatCreationUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.UserEndsChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.ValidateEmailFromChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chooser.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserReducer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Qualifier names. Both reducers are registered as StateStore and both view models as
 * BaseViewModel, so these distinct strings are the only way Koin can tell the pairs apart.
 */
const val CHAT_SCREEN = "CHAT_SCREEN"
const val CHAT_REDUCER = "CHAT_REDUCER"

const val CHOOSER_SCREEN = "CHOOSER_SCREEN"
const val CHOOSER_REDUCER = "CHOOSER_REDUCER"

val chatDomain = module {

    factory {
        ChatAgentAvailabilityUseCase(
            get(),
            get()
        )
    }

    // Registered under the type StateStore, not ChooserReducer. A lookup must ask for StateStore
    // together with CHOOSER_REDUCER to reach it.
    factory<StateStore>(named(CHOOSER_REDUCER)) {
        ChooserReducer(get())
    }

    // The reducer is a factory, so each view model instance Koin creates receives its own
    // ChooserReducer rather than one it shares.
    viewModel<BaseViewModel>(qualifier = named(CHOOSER_SCREEN)) {
        StateViewModel(get(named(CHOOSER_REDUCER)))
    }

    // Each of the eighteen get() calls takes its type from the ChatReducer constructor parameter
    // in the same position. Adding or removing a constructor parameter means adding or removing a
    // get() here, and each new type needs a definition in some loaded module.
    factory<StateStore>(named(CHAT_REDUCER)) {
        ChatReducer(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    // Uses the same pattern as the chooser screen. The qualifier passed to get() must match the
    // one on the ChatReducer factory above, or resolution fails when the view model is created.
    viewModel<BaseViewModel>(named(CHAT_SCREEN)) {
        StateViewModel(get(named(CHAT_REDUCER)))
    }

    // Use cases are factories rather than singles, so every reducer or use case that injects one
    // gets a separate instance, and no state is shared between them through Koin.
    factory {
        CreateChatUseCase(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    factory {
        SendChatMessageUseCase(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    factory {
        InitChatUiFromCacheUseCase(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    factory {
        ChatDataCleaner(
            get(),
            get(),
            get(),
            get()
        )
    }

    factory {
        UploadEventsPostChatCreationUseCase(
            get(),
            get(),
            get()
        )
    }

    factory {
        PusherChatSync(
            get(),
            get(),
            get()
        )
    }

    factory {
        InitChatUseCase(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    factory {
        RefreshEventsUseCase(
            get(),
            get(),
            get()
        )
    }

    factory {
        TypingIndicatorUseCase(
            get(),
            get()
        )
    }

    factory {
        ValidateEmailFromChatMessageUseCase(
            get(),
            get()
        )
    }

    // These event use cases live in another package but are bound here, so code that needs them
    // must load this module.
    factory {
        MessageAddedUseCase(
            get(),
            get()
        )
    }

    factory {
        MessageUpdatedUseCase(
            get()
        )
    }

    factory {
        AgentTypingUseCase(get(), get(), get())
    }

    factory {
        SendAttachmentUseCase(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    // Resolved with the same factory scope as the rest, so each injection point receives a fresh
    // ChatEventReceiver.
    factory {
        ChatEventReceiver(
            get(),
            get(),
            get()
        )
    }

    factory {
        UserEndsChatUseCase(
            get(),
            get()
        )
    }
}
