package com.melvinia.beacon.internal.core.util

/**
 * The SDK's own version, the release the API is told in the Melvinia-Release header.
 */
internal class BeaconSDKApplicationInformation : ApplicationInformation {
    /**
     * Hard-coded here; it does not follow the build's version name by itself.
     */
    override fun versionName(): String = "2.0.1"
}
