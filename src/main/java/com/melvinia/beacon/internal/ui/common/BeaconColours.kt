package com.melvinia.beacon.internal.ui.common

/**
 * The Beacon colours are carried by ProgressState (bound to DefaultBeaconColours): progress is the
 * primary colour, minProgress the status bar colour, maxProgress the toolbar text colour.
 */
typealias BeaconColours = ProgressState

/**
 * The same type under the US spelling; both names refer to ProgressState.
 */
typealias BeaconColors = ProgressState
