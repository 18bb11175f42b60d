package com.google.firebase.remoteconfig.q;

import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Generated protobuf-lite message held three times by j_2 (fetched, active and defaults). It
 * declares no fields of its own: everything read is kept as unknown fields and written back.
 */
public final class b_2 extends com.google.protobuf.GeneratedMessageLite<b_2, b_2.a_2> {
  private static final b_2 g;
  private static volatile Parser<b_2> h;

  private b_2() {
  }

  public static b_2 n() {
    return g;
  }

  public static Parser<b_2> o() {
    return g.getParserForType();
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    this.unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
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
        return new b_2();
      case IS_INITIALIZED:
        return g;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new a_2();
      case VISIT:
        return this;
      case MERGE_FROM_STREAM:
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) firstArg;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            if (tag == 0 || !parseUnknownField(tag, input)) {
              done = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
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
        return g;
      case GET_PARSER:
        if (h == null) {
          synchronized (b_2.class) {
            if (h == null) {
              h = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(g);
            }
          }
        }
        return h;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    b_2 instance = new b_2();
    g = instance;
    instance.makeImmutable();
  }

  public static final class a_2 extends com.google.protobuf.GeneratedMessageLite.Builder<b_2, b_2.a_2> {
    private a_2() {
      super(b_2.g);
    }
  }
}
