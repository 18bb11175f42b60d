package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.melvinia.beacon.internal.core.data.BeaconPreferencesStore

/**
 * Started by the system before the application's onCreate, it keeps the application context so
 * Beacon's datastore can be reached without one being passed in. It serves no content.
 */
class BeaconInitProvider : ContentProvider() {

    companion object {
        /**
         * This holds the application context where one exists, so the static field keeps no
         * shorter-lived context alive.
         */
        private var appContext: Context? = null
        private var datastore: BeaconDatastore? = null

        internal fun init(context: Context) {
            // Falls back to the given context if applicationContext is null.
            appContext = context.applicationContext ?: context
        }

        internal fun isInitialized() = appContext != null

        /**
         * One datastore for the whole process, made on first use.
         */
        @JvmStatic
        fun beaconDatastore(): BeaconDatastore {
            // The unlocked read skips the lock once the store exists. The second check inside the
            // lock stops two threads from both building a store.
            return datastore ?: synchronized(this) {
                datastore ?: BeaconPreferencesStore(
                    appContext ?: throw BeaconException("Beacon is not initialized: BeaconInitProvider has not run")
                ).also { datastore = it }
            }
        }
    }

    override fun onCreate(): Boolean {
        // With a null context, init is skipped and beaconDatastore keeps throwing BeaconException.
        context?.let { init(it) }
        // Returning true reports the provider as loaded.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
