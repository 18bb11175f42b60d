/*
 * Wires the chat data layer into a Koin module, where each `single` builds its object once, on
 * first request, and then shares it. Storage bindings feed the two repositories below through
 * `get()`, which Koin resolves by the requested type. A type with no binding in the started
 * container makes creation fail on first request.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.ChatRepository
import com.melvinia.beacon.chat.data.IdProvider
import com.melvinia.beacon.chat.data.SharedPrefsChatStorage
import com.melvinia.beacon.chat.data.UserRepository
import com.melvinia.beacon.chat.data.UuidGenerator
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val chatData =
    module {
        // Bound as `IdProvider`, so any request for that interface receives this one generator.
        single<IdProvider> { UuidGenerator() }
        single<ChatDatastore> {
            // `androidContext()` needs an Android context set when Koin starts, or it throws.
            SharedPrefsChatStorage(androidContext())
        }

        single {
            ChatDatabase.getInstance(androidContext())
        }

        // Each DAO is taken from the database instance directly, not from the registered singleton.
        single { ChatDatabase.getInstance(androidContext()).userDao() }
        single { ChatDatabase.getInstance(androidContext()).eventDao() }
        single { ChatDatabase.getInstance(androidContext()).chatDao() }
        single { ChatDatabase.getInstance(androidContext()).attachmentDao() }
        single { ChatDatabase.getInstance(androidContext()).unfurledMediaDao() }

        // Each positional `get()` resolves by its parameter's declared type.
        single {
            UserRepository(
                get(),
                get(),
            )
        }

        single {
            ChatRepository(
                chatIdGenerator = get(),
                beaconApiClient = get(),
                chatApiClient = get(),
                chatDatastore = get(),
                chatDao = get(),
                userRepository = get(),
                mapper = get(),
            )
        }

        // Shares the same datastore and `UserRepository` instances with `ChatRepository`.
        single {
            ChatEventRepository(
                chatApiClient = get(),
                chatDatastore = get(),
                eventDao = get(),
                attachmentDao = get(),
                unfurledMediaDao = get(),
                userRepository = get(),
                mapper = get(),
                chatIdGenerator = get(),
            )
        }
    }
