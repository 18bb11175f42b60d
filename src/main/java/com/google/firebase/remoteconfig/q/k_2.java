package com.google.firebase.remoteconfig.q;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-side interface shared by j_2 and its builder.
 */
public interface k_2 extends MessageLiteOrBuilder {
}
