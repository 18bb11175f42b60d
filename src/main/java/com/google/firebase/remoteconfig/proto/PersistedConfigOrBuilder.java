package com.google.firebase.remoteconfig.proto;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-side interface shared by PersistedConfig and its builder.
 */
public interface PersistedConfigOrBuilder extends MessageLiteOrBuilder {
}
