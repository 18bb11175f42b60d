package com.melvinia.beacon.internal.core.util

/**
 * The version named in the User-Agent header.
 */
internal interface ApplicationInformation {
    /**
     * A version string such as "2.0.1"; see BeaconSDKApplicationInformation.
     */
    fun versionName(): String
}
