package com.melvinia.beacon.internal.core.util

/**
 * The device, as named in the User-Agent header.
 */
internal interface DeviceInformation {
    /**
     * Each value may be "" when the platform gives none, as in AndroidDeviceInformation.
     */
    fun brand(): String
    fun model(): String
    fun osVersion(): String
}
