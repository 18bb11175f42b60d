/*
 * Resolves dependencies for Java-style callers from the SDK's own Koin app, falling back to the
 * global Koin context while KoinSetup has not created one.
 */
package com.melvinia.beacon.destination

import org.koin.core.Koin
import org.koin.core.context.KoinContextHandler
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal object KoinInjector {
    @JvmStatic
    val koin: Koin
        get() = KoinSetup.koinApp?.koin
            ?: KoinContextHandler.get()

    @JvmStatic
    fun <T : Any> inject(
        clazz: Class<T>, qualifier: Qualifier?, parameters: ParametersDefinition?
    ): T {
        val kClass = clazz.kotlin
        return koin.get<T>(kClass, qualifier, parameters) ?: koin.get(kClass, qualifier, parameters)
    }

    @JvmStatic
    @JvmOverloads
    fun <T : Any> injectLazy(
        clazz: Class<T>, qualifier: Qualifier? = null, parameters: ParametersDefinition? = null
    ): Lazy<T> = lazy { inject(clazz, qualifier, parameters) }
}
