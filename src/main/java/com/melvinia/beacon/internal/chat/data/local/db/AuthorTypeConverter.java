/*
 * Lets Room store AuthorType as its enum constant name and read it back with valueOf, which throws
 * IllegalArgumentException for text matching no constant. Null is rejected in both directions.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.room.TypeConverter;

import com.melvinia.beacon.internal.chat.model.AuthorType;

public final class AuthorTypeConverter {
    @TypeConverter
    public final AuthorType fromDbValue(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "value");
        return AuthorType.valueOf(str);
    }

    @TypeConverter
    public final String toDbValue(AuthorType authorType) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(authorType, "value");
        return authorType.name();
    }
}
