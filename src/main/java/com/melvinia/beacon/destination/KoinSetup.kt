/*
 * Creates the SDK's Koin application once and keeps it in a companion property that other code
 * reads to resolve dependencies. koinApplication builds a separate Koin app rather than starting
 * the global one, so a host app's own Koin setup is left alone.
 */
package com.melvinia.beacon.destination

import android.content.Context
import com.melvinia.beacon.internal.chat.inject.modules.getChatApp
import com.melvinia.beacon.internal.chat.inject.modules.chatData
import com.melvinia.beacon.internal.chat.inject.modules.chatDomain
import com.melvinia.beacon.internal.chat.inject.modules.chatPushModule
import com.melvinia.beacon.internal.chat.inject.modules.chatRealtime
import com.melvinia.beacon.internal.chat.inject.modules.provideChatApiModule
import com.melvinia.beacon.di.BeaconModules
import com.melvinia.beacon.di.beaconModule
import com.melvinia.beacon.di.getStorageModule
import com.melvinia.beacon.di.notificationsModule
import com.melvinia.beacon.di.uiModule
import com.melvinia.beacon.di.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

interface KoinSetup {

    companion object {
        private val lock = Any()

        var koinApp: KoinApplication? = null
            private set

        /**
         * These modules are loaded when startKoin is called without a list of its own.
         */
        val defaultModules: List<Module> = listOf(
            uiModule,
            BeaconModules.getAppModule(),
            getStorageModule(),
            beaconModule,
            notificationsModule,
            viewModelModule,
            BeaconModules.getUiModule(),
            getChatApp(),
            provideChatApiModule(),
            chatData,
            chatRealtime,
            chatDomain,
            chatPushModule
        )

        fun startKoin(context: Context, modules: List<Module> = defaultModules) {
            // The lock and the null check ensure that concurrent or repeated calls build only one
            // app; later calls are ignored even if they pass other modules.
            synchronized(lock) {
                if (koinApp == null) {
                    koinApp = koinApplication {
                        // The application context is kept, so the long-lived Koin app holds no
                        // activity.
                        androidContext(context.applicationContext)
                        // Koin 2.1's timing log (INFO) calls a kotlin.time API that newer Kotlin removed.
                        androidLogger(Level.ERROR)
                        modules(modules)
                    }
                }
            }
        }
    }
}
