/*
 * Holds the stored remote config: three config snapshots, metadata and a resource list, read from
 * and written to protobuf wire format. Parsing runs through the MERGE_FROM_STREAM branch of
 * dynamicMethod, which sets a field and its bit in bitField0_ together. writeTo and
 * getSerializedSize then emit only fields whose bit is set, in field order 1 to 5, followed by any
 * unknown fields kept from the input. Getters return the ConfigHolder default instance for an
 * unset holder, and parseFrom reads a whole stream.
 */
package com.google.firebase.remoteconfig.proto;

import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Generated protobuf-lite message with three ConfigHolder fields (fetched, active and defaults), one
 * Metadata field and a repeated list of Resource; bits 1, 2, 4 and 8 of bitField0_ record which
 * singular fields were set.
 */
public final class PersistedConfig extends com.google.protobuf.GeneratedMessageLite<PersistedConfig, PersistedConfig.Builder> implements PersistedConfigOrBuilder {
  private static final PersistedConfig DEFAULT_INSTANCE;
  private static volatile Parser<PersistedConfig> PARSER;
  /**
   * Bit 1 marks fetchedConfigHolder_, 2 activeConfigHolder_, 4 defaultsConfigHolder_ and 8
   * metadata_; resources_ needs no bit because an empty list writes nothing.
   */
  private int bitField0_;
  private ConfigHolder fetchedConfigHolder_;
  private ConfigHolder activeConfigHolder_;
  private ConfigHolder defaultsConfigHolder_;
  private Metadata metadata_;
  /**
   * Starts as the library's shared empty list, which cannot be changed; the tag 42 parse branch
   * swaps in a mutable copy before the first add.
   */
  private com.google.protobuf.Internal.ProtobufList<Resource> resources_ = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();

  private PersistedConfig() {
  }

  /**
   * Never returns null: an unset field yields the ConfigHolder default instance, so callers cannot tell
   * unset from empty by this getter.
   */
  public ConfigHolder getActiveConfigHolder() {
    ConfigHolder config = this.activeConfigHolder_;
    if (config == null) {
      return ConfigHolder.getDefaultInstance();
    }
    return config;
  }

  public ConfigHolder getDefaultsConfigHolder() {
    ConfigHolder config = this.defaultsConfigHolder_;
    if (config == null) {
      return ConfigHolder.getDefaultInstance();
    }
    return config;
  }

  public ConfigHolder getFetchedConfigHolder() {
    ConfigHolder config = this.fetchedConfigHolder_;
    if (config == null) {
      return ConfigHolder.getDefaultInstance();
    }
    return config;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    // Only fields whose bit is set are written, so an unset holder is left out rather than written
    // as an empty message.
    if ((this.bitField0_ & 1) == 1) {
      output.writeMessage(1, getFetchedConfigHolder());
    }
    if ((this.bitField0_ & 2) == 2) {
      output.writeMessage(2, getActiveConfigHolder());
    }
    if ((this.bitField0_ & 4) == 4) {
      output.writeMessage(3, getDefaultsConfigHolder());
    }
    if ((this.bitField0_ & 8) == 8) {
      // Read directly, not through a getter; in the parse branch, bit 8 is set only after
      // metadata_ has been assigned.
      output.writeMessage(4, this.metadata_);
    }
    // Each resource becomes its own field 5 record; three resources give three records, which a
    // reader collects back into the list in order.
    for (int index = 0; index < this.resources_.size(); index++) {
      output.writeMessage(5, this.resources_.get(index));
    }
    this.unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means not yet computed; the result is cached, so each term below must match a
    // write in writeTo or the stated length will disagree with the bytes written.
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    size = 0;
    if ((this.bitField0_ & 1) == 1) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(1, getFetchedConfigHolder());
    }
    if ((this.bitField0_ & 2) == 2) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getActiveConfigHolder());
    }
    if ((this.bitField0_ & 4) == 4) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, getDefaultsConfigHolder());
    }
    if ((this.bitField0_ & 8) == 8) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, this.metadata_);
    }
    for (int index = 0; index < this.resources_.size(); index++) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(5, this.resources_.get(index));
    }
    size += this.unknownFields.getSerializedSize();
    this.memoizedSerializedSize = size;
    return size;
  }

  static {
    PersistedConfig instance = new PersistedConfig();
    DEFAULT_INSTANCE = instance;
    instance.makeImmutable();
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object firstArg, Object secondArg) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new PersistedConfig();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        // Freezes the list so a built message cannot gain resources; this branch does not touch
        // the nested messages.
        this.resources_.makeImmutable();
        return null;
      case NEW_BUILDER:
        return new Builder();
      case VISIT:
        // The runtime passes a visitor that combines each field of other into this message,
        // messages through visitMessage and the list through visitList.
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) firstArg;
        PersistedConfig other = (PersistedConfig) secondArg;
        this.fetchedConfigHolder_ = visitor.visitMessage(this.fetchedConfigHolder_, other.fetchedConfigHolder_);
        this.activeConfigHolder_ = visitor.visitMessage(this.activeConfigHolder_, other.activeConfigHolder_);
        this.defaultsConfigHolder_ = visitor.visitMessage(this.defaultsConfigHolder_, other.defaultsConfigHolder_);
        this.metadata_ = visitor.visitMessage(this.metadata_, other.metadata_);
        this.resources_ = visitor.visitList(this.resources_, other.resources_);
        // Only a merge adds the other message's set bits, so a field set in either message stays
        // marked; bits 1 and 8 merged with bit 2 give 11.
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
            int tag = input.readTag();
            if (tag == 0) {
              done = true;
            } else if (tag == 10) {
              ConfigHolder.Builder builder;
              // When field 1 has already appeared, its earlier value is kept in a builder so that
              // a second record merges into it instead of replacing it, as protobuf does for
              // singular message fields.
              if ((this.bitField0_ & 1) == 1) {
                builder = this.fetchedConfigHolder_.toBuilder();
              } else {
                builder = null;
              }
              this.fetchedConfigHolder_ = input.readMessage(ConfigHolder.parser(), extensionRegistry);
              if (builder != null) {
                // The new record's unknown fields follow the earlier ones; buildPartial skips the
                // initialization check.
                builder.mergeFrom(this.fetchedConfigHolder_);
                this.fetchedConfigHolder_ = builder.buildPartial();
              }
              this.bitField0_ |= 1;
            } else if (tag == 18) {
              ConfigHolder.Builder builder;
              if ((this.bitField0_ & 2) == 2) {
                builder = this.activeConfigHolder_.toBuilder();
              } else {
                builder = null;
              }
              this.activeConfigHolder_ = input.readMessage(ConfigHolder.parser(), extensionRegistry);
              if (builder != null) {
                builder.mergeFrom(this.activeConfigHolder_);
                this.activeConfigHolder_ = builder.buildPartial();
              }
              this.bitField0_ |= 2;
            } else if (tag == 26) {
              ConfigHolder.Builder builder;
              if ((this.bitField0_ & 4) == 4) {
                builder = this.defaultsConfigHolder_.toBuilder();
              } else {
                builder = null;
              }
              this.defaultsConfigHolder_ = input.readMessage(ConfigHolder.parser(), extensionRegistry);
              if (builder != null) {
                builder.mergeFrom(this.defaultsConfigHolder_);
                this.defaultsConfigHolder_ = builder.buildPartial();
              }
              this.bitField0_ |= 4;
            } else if (tag == 34) {
              Metadata.Builder builder;
              if ((this.bitField0_ & 8) == 8) {
                builder = this.metadata_.toBuilder();
              } else {
                builder = null;
              }
              this.metadata_ = input.readMessage(Metadata.parser(), extensionRegistry);
              if (builder != null) {
                builder.mergeFrom(this.metadata_);
                this.metadata_ = builder.buildPartial();
              }
              this.bitField0_ |= 8;
            } else if (tag == 42) {
              // The list may be the shared empty list or one frozen by MAKE_IMMUTABLE, so a
              // mutable copy is taken before adding.
              if (!this.resources_.isModifiable()) {
                this.resources_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(this.resources_);
              }
              this.resources_.add(input.readMessage(Resource.parser(), extensionRegistry));
            } else if (!parseUnknownField(tag, input)) {
              done = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partly filled message travels with the exception; the RuntimeException wrapper
            // lets it leave dynamicMethod, which declares no checked exceptions.
            e.setUnfinishedMessage(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            // Other I/O failures are turned into InvalidProtocolBufferException with the same
            // message, so both paths throw one type.
            com.google.protobuf.InvalidProtocolBufferException wrapped = new com.google.protobuf.InvalidProtocolBufferException(e.getMessage());
            wrapped.setUnfinishedMessage(this);
            throw new RuntimeException(wrapped);
          }
        }
        // fall through: merging also returns the default instance
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        // Double-checked locking: the volatile PARSER is built once under the class lock and read
        // without the lock afterwards.
        if (PARSER == null) {
          synchronized (PersistedConfig.class) {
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

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<PersistedConfig, PersistedConfig.Builder> implements PersistedConfigOrBuilder {
    private Builder() {
      super(PersistedConfig.DEFAULT_INSTANCE);
    }
  }

  /**
   * Reads the whole stream as one message through the default instance's parser.
   */
  public static PersistedConfig parseFrom(InputStream inputStream) throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
  }
}
