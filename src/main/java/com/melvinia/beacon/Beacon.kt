package com.melvinia.beacon

/**
 * Beacon's entry points used by the SDK's own services.
 */
object Beacon {

    /** Whether Beacon logs its network traffic and errors. */
    @JvmStatic
    fun logsEnabled(): Boolean = BeaconInitProvider.beaconDatastore().isLogsEnabled

    /**
     * Makes sure the datastore exists, so work started by the system (a push, a new token) can
     * run; throws BeaconException when BeaconInitProvider never ran.
     */
    @JvmStatic
    fun ensureInitialized() {
        // The result is unused; the call only forces the datastore into existence, or throws.
        BeaconInitProvider.beaconDatastore()
    }

    /**
     * Keeps the new push token; it is registered with the API the next time a conversation is
     * subscribed to, since a new token is not registered yet.
     */
    @JvmStatic
    fun setPushToken(token: String) {
        val datastore = BeaconInitProvider.beaconDatastore()
        datastore.setPushToken(token)
        // Clearing the flag after storing the token makes the next subscribe register this token.
        datastore.setPushRegistered(false)
    }
}
