package com.melvinia.beacon.notification

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Builds and posts notifications through NotificationManagerCompat.
 */
interface NotificationHelper {

    fun getNotificationManager(): Person

    fun createNotification(
        title: String,
        text: String,
        intent: Intent,
        channel: String
    ): NotificationCompat.Builder

    fun notify(id: Int, notificationBuilder: NotificationCompat.Builder)

    /**
     * An overload that takes an Intent rather than a numeric id, for callers that have no id of
     * their own.
     */
    fun notify(intent: Intent, notificationBuilder: NotificationCompat.Builder)

    fun postNotification(
        notification: Notification,
        id: Int,
        tag: String,
        channelId: String
    ): Boolean

    /**
     * An empty companion so that extensions can hang off the type name.
     */
    companion object
}
