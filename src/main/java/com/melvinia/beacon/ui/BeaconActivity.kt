package com.melvinia.beacon.ui

/**
 * The extras the support screens are opened with (see BeaconConfigActivity's launchers): the
 * screen to show first, a BeaconScreenSelector, and the signature of a secure beacon.
 */
object BeaconActivity {
    /**
     * Both keys are prefixed with the package so they cannot clash with other extras.
     */
    const val EXTRA_SCREEN = "com.melvinia.beacon.ui.EXTRA_SCREEN"
    const val EXTRA_SIGNATURE = "com.melvinia.beacon.ui.EXTRA_SIGNATURE"
}
