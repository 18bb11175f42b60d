/*
 * Stores ChatEventStatus by constant name; renaming a constant makes old rows fail in valueOf, and
 * null throws in either direction.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.TypeConverter;

import com.melvinia.beacon.internal.chat.model.ChatEventStatus;

public final class ChatEventStatusConverter {
  @TypeConverter
  public final ChatEventStatus fromValue(String value) {
    return ChatEventStatus.valueOf(value);
  }

  @TypeConverter
  public final String toValue(ChatEventStatus value) {
    return value.name();
  }
}
