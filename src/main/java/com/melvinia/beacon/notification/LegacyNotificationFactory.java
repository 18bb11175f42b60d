/*
 * Reuses the base factory's builder unchanged and leaves empty every hook a subclass may fill in,
 * so callers get a plain notification whose only interaction is the tap intent.
 */
package com.melvinia.beacon.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.melvinia.beacon.internal.ui.common.BeaconStrings;
import com.melvinia.beacon.internal.ui.common.ProgressState;

/**
 * Used before Android N (API 24): notifications get no mark-as-read or reply actions, and
 * existing notifications are never updated in place.
 */
public final class LegacyNotificationFactory extends BaseNotificationFactory {

    public LegacyNotificationFactory(
        Context context,
        ProgressState beaconColours,
        BeaconStrings stringResolver
    ) {
        super(context, beaconColours, stringResolver);
    }

    /**
     * The id is ignored and no broadcast intent is built.
     */
    @Override
    public void addMarkAsReadAction(int id, NotificationCompat.Builder builder) {
        // NOP
    }

    @Override
    public void addReplyAction(
        Intent messageReplyIntent,
        NotificationCompat.Builder builder
    ) {
        // NOP
    }

    /**
     * Always false, whatever the arguments, including a non-null active notification.
     */
    @Override
    public boolean postNotification(
        Notification activeNotification,
        int notificationId,
        String message,
        String senderName
    ) {
        return false;
    }
}
