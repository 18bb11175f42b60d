/*
 * Declares the notification operations that implementations provide: createNotification returns a
 * builder, so reply and mark-as-read actions can be attached to it before the notification is
 * built and posted.
 */
package com.melvinia.beacon.notification

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Builds notifications, adds their actions and extends one already shown.
 */
interface NotificationHelper {

    fun getPerson(): Person

    fun createNotification(
        title: String,
        text: String,
        intent: Intent,
        channel: String
    ): NotificationCompat.Builder

    fun addMarkAsReadAction(id: Int, notificationBuilder: NotificationCompat.Builder)

    fun addReplyAction(intent: Intent, notificationBuilder: NotificationCompat.Builder)

    fun postNotification(
        notification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean

    companion object
}
