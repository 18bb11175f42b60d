/*
 * Room row for a chat participant in the User table, keyed by the numeric id that Event rows point
 * to through author_id. The masked constructor applies defaults (unknown type, null text fields)
 * and then hands off to the main constructor. equals and hashCode cover all five fields.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.melvinia.beacon.internal.chat.model.AuthorType;

import java.util.Objects;

@Entity(tableName = "User")
public final class UserDB {

  /**
   * Primitive long, so it can never be null, and the masked constructor never defaults it.
   */
  @PrimaryKey private final long id;
  private final AuthorType type;
  private final String displayName;
  private String initials;
  private String photo;

  public UserDB(long id, AuthorType type, String displayName, String initials, String photo) {
    this.id = id;
    this.type = type;
    this.displayName = displayName;
    this.initials = initials;
    this.photo = photo;
  }

  // Default-argument constructor: each bit set in mask selects the default for that parameter.
  public UserDB(long id, AuthorType type, String displayName, String initials, String photo, int mask,
      kotlin.jvm.internal.DefaultConstructorMarker marker) {
    // Bits 2, 4, 8 and 16 pick the defaults for type, displayName, initials and photo. Example:
    // mask 6 gives type unknown and displayName null, and keeps the passed initials and photo.
    this(id, (mask & 2) != 0 ? AuthorType.unknown : type,
        (mask & 4) != 0 ? null : displayName,
        (mask & 8) != 0 ? null : initials, (mask & 16) != 0 ? null : photo);
  }

  public final String getDisplayName() {
    return this.displayName;
  }

  public final long getId() {
    return this.id;
  }

  public final String getInitials() {
    return this.initials;
  }

  public final String getPhoto() {
    return this.photo;
  }

  public final AuthorType getType() {
    return this.type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof UserDB) {
      UserDB other = (UserDB) o;
      return this.id == other.id && Objects.equals(this.type, other.type)
          && Objects.equals(this.displayName, other.displayName) && Objects.equals(this.initials, other.initials)
          && Objects.equals(this.photo, other.photo);
    }
    return false;
  }

  @Override
  public int hashCode() {
    long id = this.id;
    // The id is folded to an int by XORing its high and low halves, the way Long.hashCode does.
    // Example: id 1 with every other field null gives 923521, which is 1 multiplied by 31 four
    // times.
    int result = (((int) (id ^ (id >>> 32))) * 31 + (this.type != null ? this.type.hashCode() : 0)) * 31;
    String displayName = this.displayName;
    int hash2 = (result + (displayName != null ? displayName.hashCode() : 0)) * 31;
    String initials = this.initials;
    int hash3 = (hash2 + (initials != null ? initials.hashCode() : 0)) * 31;
    String photo = this.photo;
    return hash3 + (photo != null ? photo.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "UserDB(id=" + this.id + ", type=" + this.type + ", displayName=" + this.displayName + ", initials=" + this.initials + ", photo=" + this.photo + ")";
  }
}
