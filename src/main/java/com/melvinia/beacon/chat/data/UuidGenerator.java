/*
 * Implements the id provider with random version 4 UUIDs in their 36-character hyphenated text
 * form.
 */
package com.melvinia.beacon.chat.data;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class UuidGenerator implements IdProvider {
    @Override
    public String generateId() {
        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkExpressionValueIsNotNull(uuid, "UUID.randomUUID().toString()");
        return uuid;
    }
}
