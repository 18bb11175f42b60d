package com.google.firebase.remoteconfig.q;

import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Generated protobuf-lite message with three b_2 fields (h, i, j), one f_2 field (k) and a
 * repeated list of l_2 (l); bits 1, 2, 4 and 8 of g record which singular fields were set.
 */
public final class j_2 extends com.google.protobuf.GeneratedMessageLite<j_2, j_2.a_2> implements com.google.firebase.remoteconfig.q.k_2 {
  private static final com.google.firebase.remoteconfig.q.j_2 m;
  private static volatile Parser<com.google.firebase.remoteconfig.q.j_2> n;
  private int g;
  private com.google.firebase.remoteconfig.q.b_2 h;
  private com.google.firebase.remoteconfig.q.b_2 i;
  private com.google.firebase.remoteconfig.q.b_2 j;
  private com.google.firebase.remoteconfig.q.f_2 k;
  /**
   * Starts as the shared empty list and is replaced with a mutable copy on the first element
   * parsed from a stream.
   */
  private com.google.protobuf.Internal.ProtobufList<l_2> l = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();

  private j_2() {
  }

  /**
   * Never returns null: an unset field yields the b_2 default instance, so callers cannot tell
   * unset from empty by this getter.
   */
  public com.google.firebase.remoteconfig.q.b_2 i() {
    com.google.firebase.remoteconfig.q.b_2 config = this.i;
    if (config == null) {
      return com.google.firebase.remoteconfig.q.b_2.n();
    }
    return config;
  }

  public com.google.firebase.remoteconfig.q.b_2 j() {
    com.google.firebase.remoteconfig.q.b_2 config = this.j;
    if (config == null) {
      return com.google.firebase.remoteconfig.q.b_2.n();
    }
    return config;
  }

  public com.google.firebase.remoteconfig.q.b_2 k() {
    com.google.firebase.remoteconfig.q.b_2 config = this.h;
    if (config == null) {
      return com.google.firebase.remoteconfig.q.b_2.n();
    }
    return config;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if ((this.g & 1) == 1) {
      output.writeMessage(1, k());
    }
    if ((this.g & 2) == 2) {
      output.writeMessage(2, i());
    }
    if ((this.g & 4) == 4) {
      output.writeMessage(3, j());
    }
    if ((this.g & 8) == 8) {
      output.writeMessage(4, this.k);
    }
    for (int index = 0; index < this.l.size(); index++) {
      output.writeMessage(5, this.l.get(index));
    }
    this.unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    size = 0;
    if ((this.g & 1) == 1) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(1, k());
    }
    if ((this.g & 2) == 2) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, i());
    }
    if ((this.g & 4) == 4) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, j());
    }
    if ((this.g & 8) == 8) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, this.k);
    }
    for (int index = 0; index < this.l.size(); index++) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(5, this.l.get(index));
    }
    size += this.unknownFields.getSerializedSize();
    this.memoizedSerializedSize = size;
    return size;
  }

  static {
    // The default instance is built once and made immutable; every builder and parser starts from
    // it.
    com.google.firebase.remoteconfig.q.j_2 instance = new com.google.firebase.remoteconfig.q.j_2();
    m = instance;
    instance.makeImmutable();
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object firstArg, Object secondArg) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new com.google.firebase.remoteconfig.q.j_2();
      case IS_INITIALIZED:
        return m;
      case MAKE_IMMUTABLE:
        // Only the repeated list needs freezing; the singular message fields are already immutable
        // instances.
        this.l.makeImmutable();
        return null;
      case NEW_BUILDER:
        return new a_2();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) firstArg;
        com.google.firebase.remoteconfig.q.j_2 other = (com.google.firebase.remoteconfig.q.j_2) secondArg;
        this.h = visitor.visitMessage(this.h, other.h);
        this.i = visitor.visitMessage(this.i, other.i);
        this.j = visitor.visitMessage(this.j, other.j);
        this.k = visitor.visitMessage(this.k, other.k);
        this.l = visitor.visitList(this.l, other.l);
        // Presence bits are combined only for the merge visitor, so a merge keeps fields set on
        // either side.
        if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          this.g |= other.g;
        }
        return this;
      case MERGE_FROM_STREAM:
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) firstArg;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) secondArg;
        boolean done = false;
        while (!done) {
          try {
            // A tag is field number shifted left 3 plus wire type; 10 is field 1 length-delimited,
            // 18 field 2, 26 field 3, 34 field 4, 42 field 5. Tag 0 means end of input.
            int tag = input.readTag();
            if (tag == 0) {
              done = true;
            } else if (tag == 10) {
              com.google.firebase.remoteconfig.q.b_2.a_2 builder;
              // A repeated occurrence of the same field merges into the earlier value instead of
              // replacing it, as the protobuf wire format requires.
              if ((this.g & 1) == 1) {
                builder = (com.google.firebase.remoteconfig.q.b_2.a_2) this.h.toBuilder();
              } else {
                builder = null;
              }
              this.h = input.readMessage(com.google.firebase.remoteconfig.q.b_2.o(), extensionRegistry);
              if (builder != null) {
                builder.mergeFrom(this.h);
                this.h = (com.google.firebase.remoteconfig.q.b_2) builder.buildPartial();
              }
              this.g |= 1;
            } else if (tag == 18) {
              com.google.firebase.remoteconfig.q.b_2.a_2 builder2;
              if ((this.g & 2) == 2) {
                builder2 = (com.google.firebase.remoteconfig.q.b_2.a_2) this.i.toBuilder();
              } else {
                builder2 = null;
              }
              this.i = input.readMessage(com.google.firebase.remoteconfig.q.b_2.o(), extensionRegistry);
              if (builder2 != null) {
                builder2.mergeFrom(this.i);
                this.i = (com.google.firebase.remoteconfig.q.b_2) builder2.buildPartial();
              }
              this.g |= 2;
            } else if (tag == 26) {
              com.google.firebase.remoteconfig.q.b_2.a_2 builder3;
              if ((this.g & 4) == 4) {
                builder3 = (com.google.firebase.remoteconfig.q.b_2.a_2) this.j.toBuilder();
              } else {
                builder3 = null;
              }
              this.j = input.readMessage(com.google.firebase.remoteconfig.q.b_2.o(), extensionRegistry);
              if (builder3 != null) {
                builder3.mergeFrom(this.j);
                this.j = (com.google.firebase.remoteconfig.q.b_2) builder3.buildPartial();
              }
              this.g |= 4;
            } else if (tag == 34) {
              com.google.firebase.remoteconfig.q.f_2.a_2 builder4;
              if ((this.g & 8) == 8) {
                builder4 = (com.google.firebase.remoteconfig.q.f_2.a_2) this.k.toBuilder();
              } else {
                builder4 = null;
              }
              this.k = input.readMessage(com.google.firebase.remoteconfig.q.f_2.m(), extensionRegistry);
              if (builder4 != null) {
                builder4.mergeFrom(this.k);
                this.k = (com.google.firebase.remoteconfig.q.f_2) builder4.buildPartial();
              }
              this.g |= 8;
            } else if (tag == 42) {
              // The list may still be the frozen shared empty list, so it is copied before the
              // first add.
              if (!this.l.isModifiable()) {
                this.l = com.google.protobuf.GeneratedMessageLite.mutableCopy(this.l);
              }
              this.l.add(input.readMessage(l_2.m(), extensionRegistry));
            } else if (!parseUnknownField(tag, input)) {
              done = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partly parsed message is attached to the error so callers can inspect what was
            // read before the failure.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            com.google.protobuf.InvalidProtocolBufferException wrapped = new com.google.protobuf.InvalidProtocolBufferException(e.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw new RuntimeException(wrapped);
          } catch (Throwable th) {
            throw th;
          }
        }
        // fall through: merging also returns the default instance
      case GET_DEFAULT_INSTANCE:
        return m;
      case GET_PARSER:
        // Double-checked locking on a volatile field creates the parser once even with concurrent
        // callers.
        if (n == null) {
          synchronized (com.google.firebase.remoteconfig.q.j_2.class) {
            if (n == null) {
              n = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(m);
            }
          }
        }
        return n;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public static final class a_2 extends com.google.protobuf.GeneratedMessageLite.Builder<com.google.firebase.remoteconfig.q.j_2, com.google.firebase.remoteconfig.q.j_2.a_2> implements com.google.firebase.remoteconfig.q.k_2 {
    private a_2() {
      super(com.google.firebase.remoteconfig.q.j_2.m);
    }
  }

  /**
   * Parses a whole message from the stream; malformed data surfaces as the parse exception rather
   * than a partial result.
   */
  public static com.google.firebase.remoteconfig.q.j_2 a(InputStream inputStream) throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(m, inputStream);
  }
}
