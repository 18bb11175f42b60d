/*
 * Walks the support flow without a device, against a local server. It points the SDK at that
 * server, sets the beacon id, starts Koin, then builds the first activity. For each screen it lets
 * main-looper and background work settle, prints the texts, and follows the next started intent by
 * building its target activity. It stops after five screens.
 */
package com.melvinia.beacon

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cytera.android.server.SupportServer
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.internal.ui.domain.config.BeaconConfigActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Opens support (README): starts the stand-in server and BeaconConfigActivity under Robolectric,
 * follows the screens it opens as the OS would, and prints what each shows (title and texts);
 * the last screen is also drawn to target/support-screen.png. -Dbeacon.id picks the beacon.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSupport {

    /**
     * About three seconds in all: 60 rounds, each running the queued main-looper work and then
     * sleeping 50 ms so that work on other threads can post results.
     */
    private fun settle() = repeat(60) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /**
     * Collects texts depth first; a view that is not visible hides its whole subtree, and blank
     * texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val server = SupportServer.start(0)
        // Set before the provider and Koin are started below.
        System.setProperty("beacon.server", server.baseUrl())
        val app = RuntimeEnvironment.getApplication()
        // The provider is set up before its datastore is used; with no -Dbeacon.id the id is
        // "beacon-1".
        Robolectric.setupContentProvider(BeaconInitProvider::class.java, "com.cytera.android.beacon")
        BeaconInitProvider.beaconDatastore().setBeaconId(System.getProperty("beacon.id", "beacon-1"))
        KoinSetup.startKoin(app)

        var activity: Activity = Robolectric.buildActivity(BeaconConfigActivity::class.java).setup().get()
        // The walk ends early when a screen starts nothing or the intent names no component class.
        for (step in 1..5) {
            settle()
            println("screen ${activity.javaClass.simpleName}: ${activity.title}")
            texts(activity.window.decorView).forEach { println("  $it") }
            val next = shadowOf(activity).nextStartedActivity ?: break
            val type = next.component?.className ?: break
            println("  started $type")
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(type) as Class<Activity>, next).setup().get()
        }
        // Drawing failures are printed rather than failing the run. coerceAtLeast(1) keeps
        // createBitmap from rejecting a zero size when no layout happened.
        try {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/support-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("drawn to target/support-screen.png")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
        server.stop()
    }
}
