/*
 * Registers the SDK's use cases and attachment loader in a Koin module so other components can
 * have them injected. Each definition is a factory, so every injection builds a new instance, and
 * each get() argument is resolved by type from the running Koin container at that moment. Since
 * resolution is lazy, the order of definitions here does not matter, and an unresolvable argument
 * only fails when the use case that needs it is first requested.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.attachment.AttachmentLoader
import com.melvinia.beacon.attachment.ConversationAttachmentUploadUseCase
import com.melvinia.beacon.internal.ui.common.identify.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.ui.domain.config.GetBeaconConfigUseCase
import com.melvinia.beacon.internal.ui.domain.conversation.reply.SendReplyUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecases.GetConversationsUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecases.SetEmailForConversationsUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecases.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.ui.domain.message.CreateConversationUseCase
import com.melvinia.beacon.internal.ui.domain.message.LoadMessageFormUseCase
import com.melvinia.beacon.internal.ui.domain.message.SendMessageUseCase
import com.melvinia.beacon.internal.ui.domain.suggestions.GetSuggestionsUseCase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val beaconModule = module {

    factory {
        GetBeaconConfigUseCase(
            datastore = get(),
            repository = get(),
            contactUsNavigator = get(),
            identifyCustomerUseCase = get(),
            chatAgentAvailabilityUseCase = get()
        )
    }

    factory {
        GetSuggestionsUseCase(
            datastore = get(),
            api = get()
        )
    }

    factory {
        LoadMessageFormUseCase(
            datastore = get(),
            repository = get(),
            resolveUrisToAttachmentUseCase = get()
        )
    }

    factory {
        SendMessageUseCase(
            datastore = get(),
            createConversation = get(),
            attachmentUploader = get(),
            attachmentHelper = get()
        )
    }

    factory {
        CreateConversationUseCase(
            apiClient = get(),
            pushSubscriptionDelegate = get(),
            datastore = get(),
            tracker = get(),
            identifyCustomerUseCase = get()
        )
    }

    factory {
        ConversationAttachmentUploadUseCase(
            apiClient = get()
        )
    }

    // androidContext() throws unless Koin was started with an Android context, so this loader can
    // only be built after that setup.
    factory {
        AttachmentLoader(
            androidContext()
        )
    }

    factory {
        SendReplyUseCase(
            apiClient = get(),
            attachmentUploaderUseCase = get(),
            draftsProvider = get(),
            attachmentHelper = get(),
            pushSubscriptionDelegate = get(),
            identifyCustomerUseCase = get()
        )
    }

    factory {
        GetConversationsUseCase(
            datastore = get(),
            repository = get()
        )
    }

    factory {
        ShowPreviousMessagesUseCase(
            dataStore = get(),
            getConversationsUseCase = get()
        )
    }

    // Each injection of this use case also rebuilds any dependency that resolves to a factory, so
    // no cached instance is reused anywhere in that chain.
    factory {
        SetEmailForConversationsUseCase(
            dataStore = get(),
            showPreviousMessagesUseCase = get()
        )
    }

    // As a factory, any consumer resolving IdentifyCustomerUseCase gets its own instance, so state
    // held inside it is not shared across consumers.
    factory {
        IdentifyCustomerUseCase(
            datastore = get(),
            apiClient = get()
        )
    }
}
