/*
 * Immutable value with seven string fields describing media found at a URL.
 */
package com.melvinia.beacon.internal.chat.model

data class UnfurledMedia(
    val url: String,
    val type: String,
    val title: String,
    val description: String,
    val thumbnail_url: String,
    val mime: String,
    val html: String
)
