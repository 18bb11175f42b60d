package com.melvinia.beacon.internal.chat.data.local.db

import android.net.Uri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A chat event's attachment, in the table Attachment. */
@Entity(tableName = "Attachment")
data class AttachmentEntity(
    @PrimaryKey @ColumnInfo(name = "id") val attachmentId: String,
    @ColumnInfo(name = "event_id") val eventId: String,
    val name: String?,
    val url: String?,
    val size: Long?,
    val mime: String?,
    @ColumnInfo(name = "thumbnail_url") val thumbnailUrl: String?,
    @ColumnInfo(name = "local_uri") val localUri: Uri?
)
