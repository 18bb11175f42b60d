package com.melvinia.beacon.internal.common.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import timber.log.Timber

/***
 *   This is a 'hook' into Firebase's push notifications.
 *   We only 'listen' to Push notifications coming from the Beacon's backend.
 *   Otherwise leave them to be handle by the parent application (hopefully)
 *
 */
internal class BeaconFirebaseMessagingService : FirebaseMessagingService() {

    lateinit var processor: BeaconPushNotificationsProcessor

    override fun onCreate() {
        super.onCreate()
        processor = BeaconPushNotificationsProcessor()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // Initialization runs before the payload is logged or checked, so the processor never runs
        // against an uninitialized Beacon.
        Beacon.ensureInitialized()
        Timber.i("Push Payload: ${remoteMessage.data}")

        // Payloads that are not Beacon's are left untouched here, for the host app's own handling.
        if (BeaconPushNotificationsProcessor.isBeaconNotification(data)) {
            processor.process(applicationContext, data)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        // Every refreshed token is handed to Beacon so the stored token stays current.
        Beacon.setPushToken(refreshedToken)
    }
}
