/*
 * Defines the Koin modules that supply ChatApiClient. One module has a remote client built on a
 * shared ChatApiService, and the other has a mock client reading app assets. provideChatApiModule
 * returns one of them. The remote module needs OkHttpClient, BeaconDatastore, ChatDatastore and
 * AttachmentHelper from other loaded modules.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.api.MockChatApiClient
import com.melvinia.beacon.internal.chat.api.RemoteChatApiClient
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

private val chatApi = module {
    // As a single, one service instance is shared by the remote client and any other consumer.
    single<ChatApiService> {
        ChatApiService.Factory.create(get<OkHttpClient>())
    }

    single<ChatApiClient> {
        RemoteChatApiClient(
            get<BeaconDatastore>(),
            get<ChatApiService>(),
            get<ChatDatastore>(),
            get<AttachmentHelper>()
        )
    }
}

private val mockChatApi = module {
    single<ChatApiClient> {
        // This needs the Android context registered with Koin, because androidContext() fails
        // otherwise.
        MockChatApiClient(androidContext().assets)
    }
}

fun provideChatApiModule(): Module {
    // the build type is fixed at compile time; only a "mock" build uses the mock client
    return if ("release" == "mock") {
        mockChatApi
    } else {
        chatApi
    }
}
