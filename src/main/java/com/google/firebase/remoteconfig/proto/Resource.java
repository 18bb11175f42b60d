/*
 * Holds a small protobuf-lite message with three optional fields and converts it to and from the
 * wire format. writeTo and getSerializedSize both check the presence bits in bitField0_, so only
 * fields that are set are written or counted. Parsing runs through the MERGE_FROM_STREAM case of
 * dynamicMethod, which reads tags until the input ends. One default instance, built when the class
 * loads, backs parser(), every Builder and the lazily created shared PARSER.
 */
package com.google.firebase.remoteconfig.proto;

import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Generated protobuf-lite message with an int id (field 1), a fixed 64-bit timestamp (field 2) and
 * a namespace string (field 3); bits 1, 2 and 4 of bitField0_ mark presence.
 */
public final class Resource extends com.google.protobuf.GeneratedMessageLite<Resource, Resource.Builder> implements ResourceOrBuilder {
  private static final Resource DEFAULT_INSTANCE;
  private static volatile Parser<Resource> PARSER;
  private int bitField0_;
  private int id_;
  private long timestamp_;
  private String namespace_ = "";

  private Resource() {
  }

  public boolean hasTimestamp() {
    return (this.bitField0_ & 2) == 2;
  }

  public boolean hasNamespace() {
    return (this.bitField0_ & 4) == 4;
  }

  public boolean hasId() {
    return (this.bitField0_ & 1) == 1;
  }

  /**
   * Goes through the default instance, whose parser lookup reaches the GET_PARSER case below and
   * so returns the single shared parser.
   */
  public static Parser<Resource> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    // Fields go out in field-number order, each only when its presence bit is set, and any unknown
    // fields kept from parsing are appended last.
    if ((this.bitField0_ & 1) == 1) {
      output.writeInt32(1, this.id_);
    }
    if ((this.bitField0_ & 2) == 2) {
      output.writeFixed64(2, this.timestamp_);
    }
    if ((this.bitField0_ & 4) == 4) {
      output.writeString(3, this.namespace_);
    }
    this.unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means the size has not been computed yet; any other value is returned from the
    // cache. For example, with id 5 and a timestamp set, the id costs 2 bytes (a 1-byte tag and a
    // 1-byte varint) and the timestamp costs 9 bytes (a 1-byte tag and 8 fixed bytes), 11 in all
    // before unknown fields.
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    size = 0;
    if ((this.bitField0_ & 1) == 1) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(1, this.id_);
    }
    if ((this.bitField0_ & 2) == 2) {
      size += com.google.protobuf.CodedOutputStream.computeFixed64Size(2, this.timestamp_);
    }
    if ((this.bitField0_ & 4) == 4) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(3, this.namespace_);
    }
    size += this.unknownFields.getSerializedSize();
    this.memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object firstArg, Object secondArg) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new Resource();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new Builder();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) firstArg;
        Resource other = (Resource) secondArg;
        // Each field is passed to the visitor together with both presence flags. When merging, the
        // bits are then ORed so that fields set in other stay marked as present here.
        this.id_ = visitor.visitInt(hasId(), this.id_, other.hasId(), other.id_);
        this.timestamp_ = visitor.visitLong(hasTimestamp(), this.timestamp_, other.hasTimestamp(), other.timestamp_);
        this.namespace_ = visitor.visitString(hasNamespace(), this.namespace_, other.hasNamespace(), other.namespace_);
        if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          this.bitField0_ |= other.bitField0_;
        }
        return this;
      case MERGE_FROM_STREAM:
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) firstArg;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) secondArg;
        boolean done = false;
        while (!done) {
          try {
            // A tag is the field number shifted left by 3 and ORed with the wire type: 8 is field
            // 1 as a varint, 17 (2<<3|1) is field 2 as fixed64, and 26 (3<<3|2) is field 3 as
            // length-delimited. Tag 0 marks the end of input.
            int tag = input.readTag();
            if (tag == 0) {
              done = true;
            } else if (tag == 8) {
              this.bitField0_ |= 1;
              this.id_ = input.readInt32();
            } else if (tag == 17) {
              this.bitField0_ |= 2;
              this.timestamp_ = input.readFixed64();
            } else if (tag == 26) {
              // The string is read before bit 4 is set, so a failed read leaves the namespace
              // marked absent.
              String text = input.readString();
              this.bitField0_ |= 4;
              this.namespace_ = text;
            } else if (!parseUnknownField(tag, input)) {
              done = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception before it is rethrown inside
            // a RuntimeException. A plain IOException is first wrapped as an
            // InvalidProtocolBufferException.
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
        // Double-checked locking on the volatile field means only one parser is created, even when
        // threads race here.
        if (PARSER == null) {
          synchronized (Resource.class) {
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
    Resource instance = new Resource();
    DEFAULT_INSTANCE = instance;
    instance.makeImmutable();
  }

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Resource, Resource.Builder> implements ResourceOrBuilder {
    private Builder() {
      super(Resource.DEFAULT_INSTANCE);
    }
  }
}
