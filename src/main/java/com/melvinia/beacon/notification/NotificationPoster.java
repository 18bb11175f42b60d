/*
 * Posts, finds and cancels notifications through the system NotificationManager. showNotification
 * posts only when notifications are enabled, and has the channels creator register channels first
 * on every call, so the target channel exists before notify. findActiveNotification lets factories
 * reuse a notification already on screen.
 */
package com.melvinia.beacon.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * Wrapper for Android's {@link NotificationManager}.
 */
public final class NotificationPoster {

    private final NotificationManager notificationManager;
    private final NotificationChannelsCreator notificationChannelsCreator;

    public NotificationPoster(
        NotificationManager notificationManager,
        NotificationChannelsCreator notificationChannelsCreator
    ) {
        this.notificationManager = notificationManager;
        this.notificationChannelsCreator = notificationChannelsCreator;
    }

    // NotificationManager.areNotificationsEnabled() exists from API 24; below that, assume enabled
    private boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled();
        } else {
            return true;
        }
    }

    public final Notification findActiveNotification(
        int notificationId
    ) {
        // getActiveNotifications exists from API 23, so older versions always report no active
        // notification; otherwise the first match by id is returned, ignoring tags, or null when
        // none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification activeNotification : notificationManager.getActiveNotifications()) {
                if (activeNotification.getId() == notificationId) {
                    return activeNotification.getNotification();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public final void cancelAll() {
        // Removes every notification this app has posted, not only the beacon ones.
        notificationManager.cancelAll();
    }

    /**
     * Show a notification, if notifications are enabled.
     */
    public final void showNotification(
        int notificationId,
        Notification notification
    ) {
        if (areNotificationsEnabled()) {
            notificationChannelsCreator.createChannels();
            notificationManager.notify(notificationId, notification);
        }
    }
}
