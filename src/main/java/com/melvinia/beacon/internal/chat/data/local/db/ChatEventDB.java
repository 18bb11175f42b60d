/*
 * Room row for one chat event in the Event table: its text, creation and update times, upload
 * status, event type, author and a flag for typing updates. author_id is a foreign key to User.id,
 * and both author_id and created_at are indexed. The second constructor picks defaults through a
 * bit mask and then hands off to the first, so every field is assigned in one place. equals and
 * hashCode cover all eight fields, so two rows are equal only when every column matches.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.melvinia.beacon.internal.chat.extensions.ChatDateExtensionsKt;
import com.melvinia.beacon.internal.chat.model.ChatEventStatus;
import com.melvinia.beacon.internal.chat.model.ChatEventType;

import java.util.Objects;

/**
 * NO_ACTION means SQLite applies no cascade or set-null to events when a referenced user row is
 * deleted or changed.
 */
@Entity(
    tableName = "Event",
    indices = {
      @Index("created_at"),
      @Index("author_id")
    },
    foreignKeys = {
      @ForeignKey(
          childColumns = {"author_id"},
          parentColumns = {"id"},
          entity = UserDB.class,
          onDelete = ForeignKey.NO_ACTION
      )
    }
)
public final class ChatEventDB {

  // String primary key; the masked constructor never defaults it, so every caller must supply it.
  @PrimaryKey private final String id;
  private String body;
  @ColumnInfo(name = "created_at") private final org.threeten.bp.OffsetDateTime createdAt;
  @ColumnInfo(name = "updated_at") private final org.threeten.bp.OffsetDateTime updatedAt;
  private final ChatEventStatus status;
  private final ChatEventType type;
  // Boxed so it can hold null, which is the mask default; a non-null value has to match an
  // existing User id for the foreign key.
  @ColumnInfo(name = "author_id") private Long authorId;
  private final boolean isUpdatingATypingEvent;

  public ChatEventDB(String id, String body, org.threeten.bp.OffsetDateTime createdAt, org.threeten.bp.OffsetDateTime updatedAt, ChatEventStatus status,
      ChatEventType type, Long authorId, boolean isUpdatingATypingEvent) {
    this.id = id;
    this.body = body;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.status = status;
    this.type = type;
    this.authorId = authorId;
    this.isUpdatingATypingEvent = isUpdatingATypingEvent;
  }

  // Default-argument constructor: each bit set in mask selects the default for that parameter.
  public ChatEventDB(String id, String body, org.threeten.bp.OffsetDateTime createdAt, org.threeten.bp.OffsetDateTime updatedAt, ChatEventStatus status,
      ChatEventType type, Long authorId, boolean isUpdatingATypingEvent, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
    // Bit 1 (id) is never tested, so id always comes from the caller. Example: mask 18 (2+16) sets
    // body to null and status to toUpload and keeps every other argument. When both timestamps are
    // defaulted, each comes from its own nowUTC call.
    this(id, (mask & 2) != 0 ? null : body,
        (mask & 4) != 0 ? ChatDateExtensionsKt.nowUTC() : createdAt,
        (mask & 8) != 0 ? ChatDateExtensionsKt.nowUTC() : updatedAt,
        (mask & 16) != 0 ? ChatEventStatus.toUpload : status,
        (mask & 32) != 0 ? ChatEventType.message : type, (mask & 64) != 0 ? null : authorId,
        (mask & 128) != 0 ? false : isUpdatingATypingEvent);
  }

  public final Long getAuthorId() {
    return this.authorId;
  }

  public final String getBody() {
    return this.body;
  }

  public final org.threeten.bp.OffsetDateTime getCreatedAt() {
    return this.createdAt;
  }

  public final String getId() {
    return this.id;
  }

  public final ChatEventStatus getStatus() {
    return this.status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof ChatEventDB) {
      ChatEventDB other = (ChatEventDB) o;
      // Objects.equals treats two nulls as equal, so rows with the same null columns compare
      // equal.
      return Objects.equals(this.id, other.id) && Objects.equals(this.body, other.body)
          && Objects.equals(this.createdAt, other.createdAt) && Objects.equals(this.updatedAt, other.updatedAt)
          && Objects.equals(this.status, other.status) && Objects.equals(this.type, other.type)
          && Objects.equals(this.authorId, other.authorId)
          && this.isUpdatingATypingEvent == other.isUpdatingATypingEvent;
    }
    return false;
  }

  public final ChatEventType getType() {
    return this.type;
  }

  public final org.threeten.bp.OffsetDateTime getUpdatedAt() {
    return this.updatedAt;
  }

  public final boolean isUpdatingATypingEvent() {
    return this.isUpdatingATypingEvent;
  }

  @Override
  public int hashCode() {
    String id = this.id;
    int typingHash = 0;
    // Fields feed a multiply-by-31 chain in the same order equals checks them, and a null field
    // adds 0.
    int hash1 = (id != null ? id.hashCode() : 0) * 31;
    String body = this.body;
    int hash2 = (hash1 + (body != null ? body.hashCode() : 0)) * 31;
    org.threeten.bp.OffsetDateTime createdAt = this.createdAt;
    int hash3 = (hash2 + (createdAt != null ? createdAt.hashCode() : 0)) * 31;
    org.threeten.bp.OffsetDateTime updatedAt = this.updatedAt;
    int hash4 = (hash3 + (updatedAt != null ? updatedAt.hashCode() : 0)) * 31;
    ChatEventStatus status = this.status;
    int hash5 = (hash4 + (status != null ? status.hashCode() : 0)) * 31;
    ChatEventType type = this.type;
    int hash6 = (hash5 + (type != null ? type.hashCode() : 0)) * 31;
    Long authorId = this.authorId;
    int hash7 = (hash6 + (authorId != null ? authorId.hashCode() : 0)) * 31;
    boolean typing = this.isUpdatingATypingEvent;
    // The flag adds 0 or 1 after the last multiply. Example: with every field null the hash is 0,
    // and setting only the flag makes it 1.
    if (typing) {
      typingHash = 1;
    }
    return hash7 + typingHash;
  }

  @Override
  public String toString() {
    return "ChatEventDB(id=" + this.id + ", body=" + this.body + ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ", status=" + this.status + ", type=" + this.type + ", authorId=" + this.authorId + ", isUpdatingATypingEvent=" + this.isUpdatingATypingEvent + ")";
  }
}
