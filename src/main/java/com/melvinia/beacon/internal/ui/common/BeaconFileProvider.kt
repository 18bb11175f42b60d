/*
 * A plain FileProvider subclass whose companion exposes a fixed authority suffix string for
 * attachments.
 */
package com.melvinia.beacon.internal.ui.common

import androidx.core.content.FileProvider

internal class BeaconFileProvider : FileProvider() {

    companion object {
        val authoritySuffix: String
            get() = ".hs.beacon.attachmentsProvider"
    }
}
