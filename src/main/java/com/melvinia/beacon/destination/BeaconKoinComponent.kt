package com.melvinia.beacon.destination

import org.koin.core.Koin
import org.koin.core.KoinComponent

/**
 * Resolves dependencies from the Beacon-owned Koin application when it has been started, falling
 * back to the global Koin context otherwise.
 */
interface BeaconKoinComponent: KoinComponent {
    override fun getKoin(): Koin {
        return KoinSetup.koinApp?.koin
            ?: super.getKoin()
    }
}

/**
 * The component's Koin as a property (`koin.get<T>()`); a member would clash with getKoin().
 */
val KoinComponent.koin: Koin
    get() = getKoin()
