package com.melvinia.beacon.presentation.feature.message

/**
 * The send-message screen's definitions (its reducer, view model and use cases) are in the
 * default modules KoinSetup starts Koin with (viewModelModule, beaconModule), so there is nothing
 * left to load for the screen on top of them.
 */
internal fun loadSendMessageModule() = Unit
