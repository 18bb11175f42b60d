/*
 * Checks that the default Koin setup can build each dependency the screens, the chat, push
 * handling and the receivers resolve. It starts Koin the way the app does, after the init
 * provider, and then resolves each one. A missing or mis-wired definition makes get throw, which
 * fails the test.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.data.repository.BeaconApi
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.destination.BeaconDestination
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.chat.inject.modules.CHAT_SCREEN
import com.melvinia.beacon.internal.chat.inject.modules.CHOOSER_SCREEN
import com.melvinia.beacon.internal.common.nav.ChatNavigator
import com.melvinia.beacon.internal.ui.common.CustomTabsLauncher
import com.melvinia.beacon.internal.ui.domain.conversation.reply.SendReplyUseCase
import com.melvinia.beacon.notification.NotificationPoster
import com.melvinia.beacon.notification.PushMessageHandler
import com.melvinia.beacon.notification.PushTokenRegistry
import com.melvinia.beacon.notification.reply.ConversationReplyNotifier
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KoinModulesTest {

    @Test
    fun `the default modules build what the screens, the chat, the pushes and the receivers ask for`() {
        // The init provider is set up first, as the OS does before app code runs.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.cytera.android.beacon.initprovider")
        KoinSetup.startKoin(RuntimeEnvironment.getApplication())
        // koinApp is null until startKoin; !! fails here if it stayed null. Each view model is
        // then resolved under a qualifier named after its destination, plus the chat and chooser
        // screens.
        val koin = KoinSetup.koinApp!!.koin

        (BeaconDestination.values().map { it.name } + CHAT_SCREEN + CHOOSER_SCREEN)
            .forEach { koin.get<BaseViewModel>(named(it)) }
        // These gets only have to succeed; the instances are not examined.
        koin.get<BeaconApi>()
        koin.get<ChatNavigator>()
        koin.get<CustomTabsLauncher>()
        koin.get<PushMessageHandler>()
        koin.get<PushTokenRegistry>()
        koin.get<NotificationPoster>()
        koin.get<ConversationReplyNotifier>()
        koin.get<SendReplyUseCase>()
    }
}
