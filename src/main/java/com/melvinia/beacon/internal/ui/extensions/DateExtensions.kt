package com.melvinia.beacon.internal.ui.extensions

import m.b.a.a_2
import m.b.a.e_2
import m.b.a.g_2
import m.b.a.r
import m.b.a.v.b_2
import m.b.a.x.b_2.DAYS
import m.b.a.x.b_2.HOURS
import m.b.a.x.b_2.MINUTES

private const val SHORT_DATE_PATTERN = "MMM d"
private const val SHORT_YEAR_DATE_PATTERN = "MMM d, yyyy"

private val shortDateFormatter = b_2.a(SHORT_DATE_PATTERN)
private val shortYearDateFormatter = b_2.a(SHORT_YEAR_DATE_PATTERN)

internal fun Int.isMoreThanOne(): Boolean = this > 1

internal fun Int.isZero(): Boolean = this == 0

/**
 * The receiver is parsed as a date-time string; the result is the short date for earlier years,
 * "MMM d" after more than 7 days, otherwise "3d", "5h" or "12m", else justNowText.
 */
internal fun String.relativeTime(justNowText: String): String {
    val zonedDateTime = e_2.a(this)

    val dateTimeToFormat = g_2.a(zonedDateTime, r.j)
    val nowDateTime = g_2.a(a_2.d())

    // Return short year date if the year is earlier than this year
    if (dateTimeToFormat.u() < nowDateTime.u()) {
        return dateTimeToFormat.a(shortYearDateFormatter)
    }

    // Return short date if more than 7 days ago
    val days = DAYS.a(dateTimeToFormat, nowDateTime)
    // Exactly 7 days still shows as "7d".
    if (days > 7) {
        return dateTimeToFormat.a(shortDateFormatter)
    }

    // Return days ago
    if (days > 0) {
        return "${days}d"
    }

    // Return hours ago
    val hours = HOURS.a(dateTimeToFormat, nowDateTime)
    if (hours > 0) {
        return "${hours}h"
    }

    // Return minutes ago
    val minutes = MINUTES.a(dateTimeToFormat, nowDateTime)
    if (minutes > 0) {
        return "${minutes}m"
    }

    return justNowText
}
