/*
 * Holds three URL strings, small, med and large, each empty by default.
 */
package com.melvinia.beacon.internal.chat.model

data class ThumbnailUrl(
    val small: String = "",
    val med: String = "",
    val large: String = ""
)
