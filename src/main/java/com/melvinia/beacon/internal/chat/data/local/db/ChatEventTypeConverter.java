/*
 * Stores ChatEventType by constant name and reads it back with valueOf, which throws for an
 * unknown or null name.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.TypeConverter;

import com.melvinia.beacon.internal.chat.model.ChatEventType;

public final class ChatEventTypeConverter {
  @TypeConverter
  public final ChatEventType fromValue(String value) {
    return ChatEventType.valueOf(value);
  }

  @TypeConverter
  public final String toValue(ChatEventType value) {
    return value.name();
  }
}
