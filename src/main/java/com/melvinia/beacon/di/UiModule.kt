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
import d.f.a.s
import m.a.a.b.b.androidContext
import m.a.c.module

/**
 * Because of createdAtStart, each single below is built as soon as the module is loaded, not on
 * first use, so its constructor must not need anything that only exists later.
 */
internal val uiModule = module(createdAtStart = true) {

    single<s> {
        s.a_2().a()
    }

    single<BeaconStrings> {
        BeaconStrings(
            context = androidContext(),
            datastore = get()
        )
    }

    // Anything asking for ProgressState receives this DefaultBeaconColours instance.
    single<ProgressState> {
        DefaultBeaconColours(
            context = androidContext(),
            datastore = get()
        )
    }

    // The repository gets the ProgressState and BeaconStrings singles above, matched by their
    // types.
    single<BeaconApi> {
        BeaconRepository(
            api = get(),
            datastore = get(),
            progressState = get(),
            strings = get()
        )
    }

    // The object itself is returned, so every lookup shares one instance.
    single<TimelineEventHistory> { TimelineEventHistory }

    // common utils
    factory<CustomTabsLauncher> {
        CustomTabsLauncher(
            context = androidContext(),
            colours = get()
        )
    }

    factory<UriPermissionHelper> {
        UriPermissionHelper(
            context = androidContext()
        )
    }

    factory<AttachmentFileSystem> {
        AttachmentFileSystem(
            context = androidContext(),
            permissionHelper = get()
        )
    }

    factory<AttachmentHelper> {
        AttachmentHelper(
            fileSystem = get(),
            strings = get()
        )
    }

    single<ChatNavigator> {
        ChatNavigatorImpl(
            state = get()
        )
    }
}
