package com.melvinia.beacon.ui

import android.content.Context
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.ui.model.BeaconNotification
import com.melvinia.beacon.notification.PushMessageHandler

/**
 * Entry point for push payloads: Beacon's own pushes are handed to the bound PushMessageHandler
 * (PushMessageRouter), which routes them to the conversation or the chat handler.
 */
class BeaconPushNotificationsProcessor {

    /**
     * True means the push was consumed by the handler.
     */
    fun process(context: Context, data: Map<String, String>): Boolean {
        // A push can arrive while no support screen has started Koin yet.
        KoinSetup.startKoin(context.applicationContext)
        // A null koinApp gives false; get itself throws when no PushMessageHandler is bound.
        val pushMessageHandler = KoinSetup.koinApp?.koin?.get<PushMessageHandler>() ?: return false
        return pushMessageHandler.handlePushMessage(data)
    }

    companion object {
        /**
         * Reads only the payload keys and needs no Koin, so pushes can be sorted before process is
         * called.
         */
        @JvmStatic
        fun isBeaconNotification(data: Map<String, String>): Boolean =
            BeaconNotification.isConversation(data) || BeaconNotification.isChat(data)
    }
}
