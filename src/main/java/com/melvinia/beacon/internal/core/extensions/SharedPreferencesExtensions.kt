package com.melvinia.beacon.internal.core.extensions

import android.content.SharedPreferences

/**
 * The stored string, or "" when there is none.
 */
internal fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key, "") ?: ""
