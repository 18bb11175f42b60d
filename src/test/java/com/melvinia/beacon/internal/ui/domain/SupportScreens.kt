package com.melvinia.beacon.internal.ui.domain

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.cytera.android.server.SupportServer
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Port 0 lets the OS pick a free port; its URL is put in beacon.server before any screen reads it.
 */
internal val server = SupportServer.start(0).also { System.setProperty("beacon.server", it.baseUrl()) }

/** The support screens' tests: the stand-in server, beacon-1 and Koin started as the app does. */
abstract class SupportScreens {

    protected val app = RuntimeEnvironment.getApplication()

    init {
        // Touching server makes this file's top-level properties initialise, so the server runs
        // before the provider starts.
        server.baseUrl()
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.cytera.android.beacon.test")
        BeaconInitProvider.beaconDatastore().run { setBeaconId("beacon-1"); reset() }
        // Each test has an application of its own (its own files): Beacon's Koin starts again with it.
        KoinSetup.koinApp?.unloadModules(KoinSetup.defaultModules)
        // Cleared so startKoin builds the graph on this test's application.
        KoinSetup.Companion::class.java.getDeclaredField("koinApp").run { isAccessible = true; set(null, null) }
        KoinSetup.startKoin(app)
    }

    protected val strings = KoinSetup.koinApp!!.koin.get<BeaconStrings>()

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs the main looper while the screens' IO work reaches the server, until [done]. */
fun until(done: () -> Boolean) {
    // At most 300 rounds with 50 ms sleeps, about 15 s plus looper work.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}
