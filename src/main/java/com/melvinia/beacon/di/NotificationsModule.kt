/*
 * Registers the notification components with Koin: the system NotificationManager, a channel
 * creator, a poster, an SDK-dependent notifier, a reply notifier, and push token and message
 * handlers. Factory entries build a new instance on each injection, while single entries share one
 * instance per Koin container. The two top-level functions pick an implementation from
 * Build.VERSION.SDK_INT at the moment they are called.
 */
package com.melvinia.beacon.di

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.melvinia.beacon.notification.DefaultNotificationChannelsCreator
import com.melvinia.beacon.notification.LegacyNotificationFactory
import com.melvinia.beacon.notification.MessageNotificationFactory
import com.melvinia.beacon.notification.NoOpNotificationChannelsCreator
import com.melvinia.beacon.notification.NotificationChannelsCreator
import com.melvinia.beacon.notification.NotificationHelper
import com.melvinia.beacon.notification.NotificationPoster
import com.melvinia.beacon.notification.PushMessageHandler
import com.melvinia.beacon.notification.PushMessageRouter
import com.melvinia.beacon.notification.PushTokenRegistry
import com.melvinia.beacon.notification.ReplyNotificationHandler
import com.melvinia.beacon.notification.reply.ConversationReplyNotifier
import com.melvinia.beacon.internal.common.push.fcm.FCMPushSubscriptionDelegate
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ProgressState
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val notificationsModule = module {
    factory {
        // The non-null cast throws if getSystemService returns null.
        androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    // The channel creator is chosen per SDK level on every injection; see createChannelsCreator.
    factory<NotificationChannelsCreator> { createChannelsCreator(get(), get()) }
    factory { NotificationPoster(get(), get()) }
    // Koin resolves the three get() calls by parameter type; because NotificationPoster is a
    // factory, each notifier receives its own poster.
    factory { createNotifier(androidContext(), get(), get(), get()) }
    factory { ConversationReplyNotifier(androidContext(), get(), get(), get()) }
    // Bound only as PushTokenRegistry, so asking Koin for FCMPushSubscriptionDelegate by its
    // concrete type will not resolve this entry.
    single<PushTokenRegistry> {
        FCMPushSubscriptionDelegate(
            apiClient = get(),
            datastore = get()
        )
    }
    single { ReplyNotificationHandler(get()) }
    // One PushMessageRouter is shared by every consumer asking for PushMessageHandler.
    single<PushMessageHandler> {
        PushMessageRouter(
            get(),
            get()
        )
    }
}

fun createNotifier(
    context: Context,
    beaconColours: ProgressState,
    stringResolver: BeaconStrings,
    androidNotifications: NotificationPoster,
): NotificationHelper {
    // From Android N (API 24) on, MessageNotificationFactory is used and receives the
    // NotificationPoster; older versions get LegacyNotificationFactory, which is built without it.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        MessageNotificationFactory(context, beaconColours, stringResolver, androidNotifications)
    } else {
        LegacyNotificationFactory(context, beaconColours, stringResolver)
    }
}

/**
 * Notification channels exist only from Android O on; older versions get a no-op creator.
 */
fun createChannelsCreator(
    notificationManager: NotificationManager,
    stringResolver: BeaconStrings,
): NotificationChannelsCreator {
    // O is API 26, so on API 24 or 25 the notifier uses MessageNotificationFactory while channel
    // creation is a no-op.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        DefaultNotificationChannelsCreator(notificationManager, stringResolver)
    } else {
        NoOpNotificationChannelsCreator()
    }
}
