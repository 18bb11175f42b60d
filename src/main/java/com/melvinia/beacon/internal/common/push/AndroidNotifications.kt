package com.melvinia.beacon.internal.common.push

import com.melvinia.beacon.notification.NotificationPoster

/**
 * The notification poster, under the name the reply handler injects it by.
 */
typealias AndroidNotifications = NotificationPoster
