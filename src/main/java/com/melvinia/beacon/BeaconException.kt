package com.melvinia.beacon

/**
 * A failure Beacon itself reports, told apart from other errors by the error screens.
 */
class BeaconException(message: String) : RuntimeException(message)
