/*
 * Tells Koin how to build the chat push-notification objects. ChatPushMessagingHandler is a single
 * that takes a parser and three use cases. Those are factories, so each gets its own
 * ChatNotificationDisplayer but all share the one ChatActivityMonitor.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import android.content.Context
import com.melvinia.beacon.chat.data.ChatDatastore
import com.melvinia.beacon.chat.data.ChatEventRepository
import com.melvinia.beacon.chat.events.ChatState
import com.melvinia.beacon.chat.push.ChatNotificationParser
import com.melvinia.beacon.chat.push.ChatPushMessagingHandler
import com.melvinia.beacon.chat.notification.ChatActivityMonitor
import com.melvinia.beacon.chat.notification.ChatNotificationDisplayer
import com.melvinia.beacon.chat.usecase.ChatAgentReplyPushUseCase
import com.melvinia.beacon.chat.usecase.ChatEndedHandler
import com.melvinia.beacon.chat.usecase.ChatInactivityHandler
import com.melvinia.beacon.notification.NotificationHelper
import com.melvinia.beacon.notification.NotificationPoster
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Resolving anything here throws unless other loaded modules define Context, NotificationHelper,
 * BeaconStrings, NotificationPoster, ChatEventRepository, ChatDatastore and ChatState.
 */
val chatPushModule = module {

  factory { ChatNotificationParser() }

  factory {
    ChatNotificationDisplayer(
      context = get<Context>(),
      notificationHelper = get<NotificationHelper>(),
      stringResolver = get<BeaconStrings>(),
      androidNotifications = get<NotificationPoster>()
    )
  }

  // createdAtStart builds the monitor when Koin starts, not on first request. androidApplication()
  // needs androidContext set in startKoin.
  single(createdAtStart = true) { ChatActivityMonitor(androidApplication()) }

  factory {
    ChatAgentReplyPushUseCase(
      chatNotificationDisplayer = get<ChatNotificationDisplayer>(),
      eventRepository = get<ChatEventRepository>(),
      chatActivityMonitor = get<ChatActivityMonitor>(),
      chatDatastore = get<ChatDatastore>()
    )
  }

  // Arguments are positional, so their order must match the constructor's parameters.
  factory {
    ChatInactivityHandler(
      get<ChatNotificationDisplayer>(),
      get<ChatActivityMonitor>(),
      get<ChatDatastore>()
    )
  }

  factory {
    ChatEndedHandler(
      get<ChatNotificationDisplayer>(),
      get<ChatActivityMonitor>(),
      get<ChatState>(),
      get<ChatDatastore>()
    )
  }

  // Built on first request; the factory-made use cases it receives are then kept for its lifetime.
  single {
    ChatPushMessagingHandler(
      notificationParser = get<ChatNotificationParser>(),
      chatAgentReplyPushUseCase = get<ChatAgentReplyPushUseCase>(),
      inactivityPushUseCase = get<ChatInactivityHandler>(),
      chatEndedPushUseCase = get<ChatEndedHandler>()
    )
  }
}
