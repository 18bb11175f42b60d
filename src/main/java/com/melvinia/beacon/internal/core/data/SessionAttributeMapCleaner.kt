/*
 * Filters session attributes before they are stored. A key must be non-blank and at most 200
 * characters, and a value at most 10,000 characters; failing entries are dropped and logged.
 */
package com.melvinia.beacon.internal.core.data

import timber.log.Timber

internal class SessionAttributeMapCleaner {
    companion object {
        const val MAX_KEY_LENGTH = 200
        const val MAX_VALUE_LENGTH = 10_000
    }

    private fun isValidEntry(entry: Map.Entry<String, String>): Boolean {
        val result = isValidKey(entry.key) &&
                isValidValue(entry.value)

        if (result.not()) Timber.d("Session Attribute {${entry.key}} removed as it failed validation")

        return result
    }

    private fun isValidKey(value: String): Boolean {
        return value.isNotBlank() && value.length <= MAX_KEY_LENGTH
    }

    private fun isValidValue(value: String): Boolean {
        return value.length <= MAX_VALUE_LENGTH
    }

    /**
     * For example, a 201-character key or a key of "   " is removed, while an empty value is kept.
     */
    fun clean(sessionAttributes: Map<String, String>): Map<String, String> {
        return sessionAttributes
            .filter { isValidEntry(it) }
            .map { it.key to it.value }
            .toMap()
    }
}
