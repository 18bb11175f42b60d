package com.google.firebase.remoteconfig.q;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-side interface shared by l_2 and its builder.
 */
public interface m_2 extends MessageLiteOrBuilder {
}
