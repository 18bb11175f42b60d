package com.google.firebase.remoteconfig.q;

import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Generated protobuf-lite message with an int (h, field 1), a fixed 64-bit long (i, field 2) and a
 * string (j, field 3); bits 1, 2 and 4 of g mark presence.
 */
public final class l_2 extends com.google.protobuf.GeneratedMessageLite<l_2, l_2.a_2> implements m_2 {
  private static final l_2 k;
  private static volatile Parser<l_2> l;
  private int g;
  private int h;
  private long i;
  /**
   * Defaults to empty so an unset string never reads as null.
   */
  private String j = "";

  private l_2() {
  }

  public boolean i() {
    return (this.g & 2) == 2;
  }

  public boolean j() {
    return (this.g & 4) == 4;
  }

  public boolean k() {
    return (this.g & 1) == 1;
  }

  public static Parser<l_2> m() {
    return k.getParserForType();
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if ((this.g & 1) == 1) {
      output.writeInt32(1, this.h);
    }
    if ((this.g & 2) == 2) {
      output.writeFixed64(2, this.i);
    }
    if ((this.g & 4) == 4) {
      output.writeString(3, this.j);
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
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(1, this.h);
    }
    if ((this.g & 2) == 2) {
      size += com.google.protobuf.CodedOutputStream.computeFixed64Size(2, this.i);
    }
    if ((this.g & 4) == 4) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(3, this.j);
    }
    size += this.unknownFields.getSerializedSize();
    this.memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object firstArg, Object secondArg) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new l_2();
      case IS_INITIALIZED:
        return k;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new a_2();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) firstArg;
        l_2 other = (l_2) secondArg;
        // Merging passes presence flags so only fields actually set on the other message overwrite
        // this one.
        this.h = visitor.visitInt(k(), this.h, other.k(), other.h);
        this.i = visitor.visitLong(i(), this.i, other.i(), other.i);
        this.j = visitor.visitString(j(), this.j, other.j(), other.j);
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
            int tag = input.readTag();
            if (tag == 0) {
              done = true;
            } else if (tag == 8) {
              this.g |= 1;
              this.h = input.readInt32();
            } else if (tag == 17) {
              this.g |= 2;
              this.i = input.readFixed64();
            } else if (tag == 26) {
              // The string is read before the presence bit is set, so a read failure leaves the
              // field marked unset.
              String text = input.readString();
              this.g |= 4;
              this.j = text;
            } else if (!parseUnknownField(tag, input)) {
              done = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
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
        return k;
      case GET_PARSER:
        if (l == null) {
          synchronized (l_2.class) {
            if (l == null) {
              l = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(k);
            }
          }
        }
        return l;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    l_2 instance = new l_2();
    k = instance;
    instance.makeImmutable();
  }

  public static final class a_2 extends com.google.protobuf.GeneratedMessageLite.Builder<l_2, l_2.a_2> implements m_2 {
    private a_2() {
      super(l_2.k);
    }
  }
}
