/*
 * Turns ISO-8601 instant strings into short labels, with all comparisons done in UTC against the
 * system UTC clock. relativeTime picks the first form that fits: a date with year for an earlier
 * calendar year, a month and day past 7 days, then whole days, hours or minutes ago. Anything
 * shorter falls back to justNowText.
 */
package com.melvinia.beacon.internal.ui.extensions

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit.DAYS
import org.threeten.bp.temporal.ChronoUnit.HOURS
import org.threeten.bp.temporal.ChronoUnit.MINUTES

private const val SHORT_DATE_PATTERN = "MMM d"
private const val SHORT_YEAR_DATE_PATTERN = "MMM d, yyyy"

/**
 * The formatters are built once and reused, and their month names follow the default locale at
 * creation time.
 */
private val shortDateFormatter = DateTimeFormatter.ofPattern(SHORT_DATE_PATTERN)
private val shortYearDateFormatter = DateTimeFormatter.ofPattern(SHORT_YEAR_DATE_PATTERN)

internal fun Int.isMoreThanOne(): Boolean = this > 1

internal fun Int.isZero(): Boolean = this == 0

internal fun String.relativeTime(justNowText: String): String {
    // Throws on input that is not an ISO instant such as "2024-03-09T10:15:30Z".
    val zonedDateTime = Instant.parse(this)

    val dateTimeToFormat = LocalDateTime.ofInstant(zonedDateTime, ZoneOffset.UTC)
    val nowDateTime = LocalDateTime.now(Clock.systemUTC())

    // Return short year date if the year is earlier than this year
    if (dateTimeToFormat.year < nowDateTime.year) {
        return dateTimeToFormat.format(shortYearDateFormatter)
    }

    // Return short date if more than 7 days ago
    val days = DAYS.between(dateTimeToFormat, nowDateTime)
    if (days > 7) {
        return dateTimeToFormat.format(shortDateFormatter)
    }

    // Return days ago
    if (days > 0) {
        return "${days}d"
    }

    // Return hours ago
    val hours = HOURS.between(dateTimeToFormat, nowDateTime)
    if (hours > 0) {
        return "${hours}h"
    }

    // Return minutes ago
    val minutes = MINUTES.between(dateTimeToFormat, nowDateTime)
    if (minutes > 0) {
        return "${minutes}m"
    }

    return justNowText
}

/**
 * The extension above compiles to the same static signature (String, String), so this overload
 * needs a distinct JVM name to avoid a clash.
 */
@JvmName("relativeTimeOf")
internal fun relativeTime(date: String, justNowText: String): String = date.relativeTime(justNowText)

/**
 * The conversation's date as its title, e.g. "Mar 9, 2024".
 */
internal fun formatForConversationTitle(createdAt: String): String =
    LocalDateTime.ofInstant(Instant.parse(createdAt), ZoneOffset.UTC).format(shortYearDateFormatter)
