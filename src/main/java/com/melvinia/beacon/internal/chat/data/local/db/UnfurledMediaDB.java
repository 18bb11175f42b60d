/*
 * Room row for link-preview metadata attached to a chat event. The key is the pair of event id and
 * URL, so one event can hold several previews but only one per URL. event_id references Event.id
 * with CASCADE, so deleting an event also deletes its previews. equals and hashCode cover all
 * eight columns, and getHashString exposes the hash as text.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;

import java.util.Objects;

@Entity(
    tableName = "UnfurledMedia",
    primaryKeys = {
      "event_id",
      "url"
    },
    foreignKeys = {
      @ForeignKey(
          parentColumns = {"id"},
          childColumns = {"event_id"},
          onDelete = ForeignKey.CASCADE,
          entity = ChatEventDB.class
      )
    }
)
public final class UnfurledMediaDB {

  // Indexed child side of the foreign key; on insert it must match an existing Event id.
  @ColumnInfo(name = "event_id", index = true) private final String eventId;
  private String url;
  private String type;
  private String title;
  private String description;
  private String thumbnailUrl;
  private String mime;
  private String html;

  public UnfurledMediaDB(String eventId, String url, String type, String title, String description,
      String thumbnailUrl, String mime, String html) {
    this.eventId = eventId;
    this.url = url;
    this.type = type;
    this.title = title;
    this.description = description;
    this.thumbnailUrl = thumbnailUrl;
    this.mime = mime;
    this.html = html;
  }

  public final String getDescription() {
    return this.description;
  }

  public final String getEventId() {
    return this.eventId;
  }

  public final String getHtml() {
    return this.html;
  }

  public final String getMime() {
    return this.mime;
  }

  public final String getThumbnailUrl() {
    return this.thumbnailUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof UnfurledMediaDB) {
      UnfurledMediaDB other = (UnfurledMediaDB) o;
      // Every column is compared, not just the key, so two rows for the same event and URL that
      // differ in title are unequal.
      return Objects.equals(this.eventId, other.eventId) && Objects.equals(this.url, other.url)
          && Objects.equals(this.type, other.type) && Objects.equals(this.title, other.title)
          && Objects.equals(this.description, other.description)
          && Objects.equals(this.thumbnailUrl, other.thumbnailUrl)
          && Objects.equals(this.mime, other.mime) && Objects.equals(this.html, other.html);
    }
    return false;
  }

  public final String getTitle() {
    return this.title;
  }

  public final String getType() {
    return this.type;
  }

  public final String getUrl() {
    return this.url;
  }

  @Override
  public int hashCode() {
    String eventId = this.eventId;
    // Each step adds a field's hash (0 for null) and then multiplies by 31; html is added last
    // with no multiply. Example: with all fields null the hash is 0.
    int hash1 = (eventId != null ? eventId.hashCode() : 0) * 31;
    String url = this.url;
    int hash2 = 31 * (hash1 + (url != null ? url.hashCode() : 0));
    String type = this.type;
    int hash3 = 31 * (hash2 + (type != null ? type.hashCode() : 0));
    String title = this.title;
    int hash4 = 31 * (hash3 + (title != null ? title.hashCode() : 0));
    String description = this.description;
    int hash5 = 31 * (hash4 + (description != null ? description.hashCode() : 0));
    String thumbnailUrl = this.thumbnailUrl;
    int hash6 = 31 * (hash5 + (thumbnailUrl != null ? thumbnailUrl.hashCode() : 0));
    String mime = this.mime;
    int hash7 = 31 * (hash6 + (mime != null ? mime.hashCode() : 0));
    String html = this.html;
    return hash7 + (html != null ? html.hashCode() : 0);
  }

  // Decimal text of hashCode; for example a hash of -5 gives "-5". Equal objects give equal
  // strings, but since the hash is an int, unequal objects can also collide.
  public final String getHashString() {
    return String.valueOf(hashCode());
  }

  @Override
  public String toString() {
    return "UnfurledMediaDB(eventId=" + this.eventId + ", url=" + this.url + ", type=" + this.type + ", title=" + this.title + ", description=" + this.description + ", thumbnailUrl=" + this.thumbnailUrl + ", mime=" + this.mime + ", html=" + this.html + ")";
  }
}
