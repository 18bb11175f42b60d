/*
 * Formats and parses the ISO-8601 offset timestamps used by the chat API, with the current time
 * always taken in UTC.
 */
package com.melvinia.beacon.internal.chat.extensions

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

internal fun OffsetDateTime.formatToApi(): String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(this)
}

internal fun nowUTC(): OffsetDateTime {
    return OffsetDateTime.now(ZoneOffset.UTC)
}

internal fun nowUTCFormattedToApi(): String {
    return nowUTC().formatToApi()
}

internal fun String.parseToOffsetDateTime(): OffsetDateTime {
    return if (isNotBlank()) {
        OffsetDateTime.parse(this)
    } else {
        // A blank string gives OffsetDateTime.MIN instead of throwing; non-blank text that does
        // not parse still throws.
        OffsetDateTime.MIN
    }
}
