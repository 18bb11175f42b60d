/*
 * Stores OffsetDateTime columns as text through formatToApi and reads them through
 * parseToOffsetDateTime, so stored text must be in a form that parser accepts; null passes through
 * unchanged both ways.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.TypeConverter;

import com.melvinia.beacon.internal.chat.extensions.ChatDateExtensionsKt;

public final class DateTimeConverter {
  @TypeConverter
  public final String toDateString(org.threeten.bp.OffsetDateTime dateTime) {
    if (dateTime != null) {
      return ChatDateExtensionsKt.formatToApi(dateTime);
    }
    return null;
  }

  @TypeConverter
  public final org.threeten.bp.OffsetDateTime fromDateString(String str) {
    if (str != null) {
      return ChatDateExtensionsKt.parseToOffsetDateTime(str);
    }
    return null;
  }
}
