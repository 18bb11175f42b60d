/*
 * Converts Uri columns to and from text; null and empty text both read back as null, and a null
 * Uri is stored as null.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import android.net.Uri;

import androidx.room.TypeConverter;

public final class UriConverter {
  @TypeConverter
  public final Uri parseUri(String str) {
    return (str == null || str.length() == 0) ? null : Uri.parse(str);
  }

  @TypeConverter
  public final String uriToString(Uri uri) {
    String text;
    return (uri == null || (text = uri.toString()) == null) ? null : text;
  }
}
