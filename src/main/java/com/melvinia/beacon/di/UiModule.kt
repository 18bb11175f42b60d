/*
 * Declares a Koin module that wires the UI layer: shared single instances for Moshi, strings,
 * colours, the repository, timeline history and navigation, and a fresh instance per request for
 * the helpers. Each get() is resolved by type when the instance is built, so declaration order
 * here does not matter.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.common.nav.ChatNavigator
import com.melvinia.beacon.internal.common.nav.ChatNavigatorImpl
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.repository.BeaconRepository
import com.melvinia.beacon.data.tracking.TimelineEventHistory
import com.melvinia.beacon.internal.ui.common.AttachmentFileSystem
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.CustomTabsLauncher
import com.melvinia.beacon.internal.ui.common.DefaultBeaconColours
import com.melvinia.beacon.internal.ui.common.ProgressState
import com.melvinia.beacon.internal.ui.common.UriPermissionHelper
import com.squareup.moshi.Moshi
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * createdAtStart makes Koin build every single here when the module loads, so a missing dependency
 * fails at startup instead of on first use.
 */
internal val uiModule = module(createdAtStart = true) {

    single<Moshi> {
        Moshi.Builder().build()
    }

    single<BeaconStrings> {
        BeaconStrings(
            androidContext(),
            get()
        )
    }

    single<ProgressState> {
        // Registered only under ProgressState, so a request for DefaultBeaconColours by its own
        // type would not match this binding.
        DefaultBeaconColours(
            androidContext(),
            get()
        )
    }

    single<BeaconApi> {
        BeaconRepository(
            apiClient = get(),
            datastore = get(),
            beaconColours = get(),
            stringResolver = get()
        )
    }

    // Hands Koin the existing INSTANCE instead of constructing one, so injected and direct users
    // share one object.
    single<TimelineEventHistory> { TimelineEventHistory.INSTANCE }

    // common utils
    factory<CustomTabsLauncher> {
        // From here, factory bindings give each get() a new object built with the context
        // registered with Koin.
        CustomTabsLauncher(
            androidContext(),
            get()
        )
    }

    factory<UriPermissionHelper> {
        UriPermissionHelper(
            androidContext()
        )
    }

    factory<AttachmentFileSystem> {
        AttachmentFileSystem(
            context = androidContext(),
            permissions = get()
        )
    }

    factory<AttachmentHelper> {
        AttachmentHelper(
            fileSystem = get(),
            stringResolver = get()
        )
    }

    single<ChatNavigator> {
        ChatNavigatorImpl(
            get()
        )
    }
}
