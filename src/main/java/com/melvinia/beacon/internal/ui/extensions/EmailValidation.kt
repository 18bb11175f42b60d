/*
 * Plain-function form of isValidForEmail: non-blank and matching the platform email pattern once
 * trimmed.
 */
package com.melvinia.beacon.internal.ui.extensions

internal fun isValidForEmail(email: String): Boolean = email.isValidForEmail()
