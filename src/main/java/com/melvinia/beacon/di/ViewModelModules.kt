/*
 * Wires each Beacon screen to its state logic through Koin dependency injection. Every reducer is
 * a factory bound as StateStore under a ReducerType name. Every destination's view model is a
 * StateViewModel, exposed as BaseViewModel under the matching BeaconDestination name, and it
 * resolves its reducer by that qualifier. Because reducers are factories, each view model that is
 * created gets its own fresh reducer rather than a shared one. The two name sets must be kept
 * paired by hand, since a qualifier with no matching definition fails only when it is resolved,
 * not when the module loads.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.attachment.AttachmentActionHandler
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.StateStore
import com.melvinia.beacon.data.store.StateViewModel
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleReducer
import com.melvinia.beacon.internal.ui.domain.config.BeaconConfigReducer
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationReducer
import com.melvinia.beacon.internal.ui.domain.conversation.reply.ComposeReplyReducer
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsReducer
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageReducer
import com.melvinia.beacon.internal.ui.domain.search.BeaconSearchReducer
import com.melvinia.beacon.internal.ui.domain.suggestions.BeaconSuggestionsReducer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Each reducer is registered under its ReducerType name; the view model for a destination looks it up by that name.
val viewModelModule = module {

    // The unqualified get() calls are resolved by the type of each constructor parameter, so each
    // needs an unqualified definition of that type somewhere in the Koin graph.
    factory<StateStore>(qualifier = named(ReducerType.CONFIG_REDUCER.name)) {
        BeaconConfigReducer(
            get(),
            get()
        )
    }
    // Callers must ask for BaseViewModel with the destination name; a request for StateViewModel
    // by type would not match this definition.
    viewModel<BaseViewModel>(named(BeaconDestination.CONFIG.name)) {
        StateViewModel(
            get(named(ReducerType.CONFIG_REDUCER.name))
        )
    }

    factory<StateStore>(named(ReducerType.SUGGESTIONS_REDUCER.name)) {
        BeaconSuggestionsReducer(
            get()
        )
    }
    viewModel<BaseViewModel>(named(BeaconDestination.SUGGESTIONS.name)) {
        StateViewModel(
            get(named(ReducerType.SUGGESTIONS_REDUCER.name))
        )
    }

    factory<StateStore>(named(ReducerType.SEARCH_REDUCER.name)) {
        BeaconSearchReducer(
            get(),
            get()
        )
    }
    viewModel<BaseViewModel>(named(BeaconDestination.SEARCH.name)) {
        StateViewModel(
            get(named(ReducerType.SEARCH_REDUCER.name))
        )
    }

    factory<StateStore>(named(ReducerType.SEND_MESSAGE_REDUCER.name)) {
        BeaconSendMessageReducer(
            get(),
            get(),
            get(),
            get()
        )
    }
    viewModel<BaseViewModel>(named(BeaconDestination.SEND_MESSAGE.name)) {
        StateViewModel(
            get(named(ReducerType.SEND_MESSAGE_REDUCER.name))
        )
    }

    factory<StateStore>(named(ReducerType.ARTICLE_REDUCER.name)) {
        BeaconArticleReducer(
            get(),
            get()
        )
    }
    viewModel<BaseViewModel>(named(BeaconDestination.ARTICLE.name)) {
        StateViewModel(
            get(named(ReducerType.ARTICLE_REDUCER.name))
        )
    }

    factory<StateStore>(named(ReducerType.CONVERSATIONS_REDUCER.name)) {
        BeaconConversationsReducer(
            get(),
            get()
        )
    }
    viewModel<BaseViewModel>(named(BeaconDestination.CONVERSATIONS.name)) {
        StateViewModel(
            get(named(ReducerType.CONVERSATIONS_REDUCER.name))
        )
    }

    // Bound under its own class rather than StateStore, so it is never handed out as a screen's
    // store; it is here to be injected into the conversation reducer below.
    factory(qualifier = named(ReducerType.ATTACHMENT_REDUCER.name)) {
        AttachmentActionHandler(
            get(),
            get()
        )
    }

    factory<StateStore>(named(ReducerType.CONVERSATION_REDUCER.name)) {
        // The middle argument is looked up by the attachment qualifier, while the other two are
        // resolved by type only.
        BeaconConversationReducer(
            get(),
            get(named(ReducerType.ATTACHMENT_REDUCER.name)),
            get()
        )
    }
    viewModel<BaseViewModel>(named(BeaconDestination.CONVERSATION.name)) {
        StateViewModel(
            get(named(ReducerType.CONVERSATION_REDUCER.name))
        )
    }
    // Takes four by-type dependencies, like the send message reducer, so a new constructor
    // parameter needs another get() here.
    factory<StateStore>(named(ReducerType.COMPOSE_REPLY_REDUCER.name)) {
        ComposeReplyReducer(
            get(),
            get(),
            get(),
            get()
        )
    }
    viewModel<BaseViewModel>(named(BeaconDestination.COMPOSE_REPLY.name)) {
        StateViewModel(
            get(named(ReducerType.COMPOSE_REPLY_REDUCER.name))
        )
    }
}
