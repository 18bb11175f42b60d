/*
 * Dismisses the notification whose id arrives in EXTRA_NOTIFICATION_ID. A missing extra defaults
 * to 0, which is rejected like any negative id and only logged.
 */
package com.melvinia.beacon.internal.common.push.receiver

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

internal class MarkAsReadReceiver : BroadcastReceiver() {

    private fun isValidNotificationId(id: Int) = id > 0

    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        if (isValidNotificationId(notificationId)) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // cancel(int) removes only the notification posted with this id and no tag.
            nm.cancel(notificationId)
        } else {
            Timber.d("notificationId invalid $notificationId")
        }
    }
}
