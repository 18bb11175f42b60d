/*
 * Answers DeviceInformation from android.os.Build, turning any null field into an empty string.
 */
package com.melvinia.beacon.internal.core.util

import android.os.Build

internal class AndroidDeviceInformation : DeviceInformation {
    override fun brand(): String = Build.BRAND.orEmpty()
    override fun model(): String = Build.MODEL.orEmpty()
    override fun osVersion(): String = Build.VERSION.RELEASE.orEmpty()
}
