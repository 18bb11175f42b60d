/*
 * Keeps a message with no declared fields as unknown data and writes it back as read, so whatever
 * the metadata record holds survives a parse and rewrite. The protobuf-lite runtime calls
 * dynamicMethod to get instances, builders, the parser or a stream merge, all based on one frozen
 * default instance.
 */
package com.google.firebase.remoteconfig.proto;

import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Generated protobuf-lite message held once by PersistedConfig (field 4). It declares no fields of its own:
 * everything read is kept as unknown fields and written back.
 */
public final class Metadata extends com.google.protobuf.GeneratedMessageLite<Metadata, Metadata.Builder> {
  private static final Metadata DEFAULT_INSTANCE;
  /**
   * Made once under the class lock in GET_PARSER; volatile makes the finished parser visible to
   * threads that then skip the lock.
   */
  private static volatile Parser<Metadata> PARSER;

  private Metadata() {
  }

  public static Parser<Metadata> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    this.unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    // A cached -1 means the size has not been computed yet.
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
        return new Metadata();
      case IS_INITIALIZED:
        // The runtime reads any non-null result as initialized, and this branch never returns
        // null.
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
            // Tag 0 ends the input; parseUnknownField keeps each other field in unknownFields and
            // returns false for an end-group tag.
            if (tag == 0 || !parseUnknownField(tag, input)) {
              done = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partly parsed message is attached before wrapping, since dynamicMethod cannot
            // throw the checked exception.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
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
          synchronized (Metadata.class) {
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
    // Frozen before any builder or parser uses it, so the shared default cannot be changed.
    Metadata instance = new Metadata();
    DEFAULT_INSTANCE = instance;
    instance.makeImmutable();
  }

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Metadata, Metadata.Builder> {
    private Builder() {
      super(Metadata.DEFAULT_INSTANCE);
    }
  }
}
