package com.melvinia.beacon.internal.chat.extensions

import m.b.a.OffsetDateTime
import m.b.a.ZoneOffset
import m.b.a.v.b_2

internal fun OffsetDateTime.formatToApi(): String {
    return b_2.k.a(this)
}

internal fun nowUTC(): OffsetDateTime {
    return OffsetDateTime.now(ZoneOffset.UTC)
}

internal fun nowUTCFormattedToApi(): String {
    return nowUTC().formatToApi()
}

/**
 * A blank string yields OffsetDateTime.MIN instead of throwing, so missing timestamps sort before
 * every real one.
 */
internal fun String.parseToOffsetDateTime(): OffsetDateTime {
    return if (isNotBlank()) {
        OffsetDateTime.parse(this)
    } else {
        OffsetDateTime.MIN
    }
}
