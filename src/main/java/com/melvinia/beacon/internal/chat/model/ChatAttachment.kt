/*
 * Attachment metadata; localUri is a transient JVM field, so serializers that skip transient
 * fields leave it out.
 */
package com.melvinia.beacon.internal.chat.model

import android.net.Uri
import kotlin.jvm.Transient

data class ChatAttachment(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: ThumbnailUrl?,
    @Transient val localUri: Uri? = null
)
