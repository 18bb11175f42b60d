/*
 * Reads and writes a message that declares no fields, so every field in the input is kept as
 * unknown data and written back in the order read. The protobuf-lite runtime drives it through
 * dynamicMethod for new instances, builders, the parser and stream merges. One frozen default
 * instance, made in the static block, backs all of these and stands in for unset holders in
 * PersistedConfig's getters.
 */
package com.google.firebase.remoteconfig.proto;

import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Generated protobuf-lite message held three times by PersistedConfig (fetched, active and defaults). It
 * declares no fields of its own: everything read is kept as unknown fields and written back.
 */
public final class ConfigHolder extends com.google.protobuf.GeneratedMessageLite<ConfigHolder, ConfigHolder.Builder> {
  private static final ConfigHolder DEFAULT_INSTANCE;
  /**
   * Volatile so that a thread seeing it non-null also sees the fully built parser; it is made once
   * in GET_PARSER.
   */
  private static volatile Parser<ConfigHolder> PARSER;

  private ConfigHolder() {
  }

  public static ConfigHolder getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static Parser<ConfigHolder> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    this.unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    // A value of -1 means the size has not been computed yet; after the first call the cached size
    // is returned.
    if (size != -1) {
      return size;
    }
    size = this.unknownFields.getSerializedSize();
    this.memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object firstArg, Object secondArg) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new ConfigHolder();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new Builder();
      case VISIT:
        return this;
      case MERGE_FROM_STREAM:
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) firstArg;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            // Tag 0 is the end of input; parseUnknownField stores any other field in unknownFields
            // and returns false only for an end-group tag, which also ends the loop.
            if (tag == 0 || !parseUnknownField(tag, input)) {
              done = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partly read message goes with the error; the RuntimeException wrapper lets it
            // leave dynamicMethod, which declares no checked exceptions.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            // Plain I/O failures become InvalidProtocolBufferException with the same message, so
            // both failure paths carry the same exception type.
            com.google.protobuf.InvalidProtocolBufferException wrapped = new com.google.protobuf.InvalidProtocolBufferException(e.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw new RuntimeException(wrapped);
          }
        }
        // fall through: merging also returns the default instance
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        if (PARSER == null) {
          synchronized (ConfigHolder.class) {
            if (PARSER == null) {
              PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    // The default instance is frozen by makeImmutable before any builder or parser can start from
    // it.
    ConfigHolder instance = new ConfigHolder();
    DEFAULT_INSTANCE = instance;
    instance.makeImmutable();
  }

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ConfigHolder, ConfigHolder.Builder> {
    private Builder() {
      super(ConfigHolder.DEFAULT_INSTANCE);
    }
  }
}
