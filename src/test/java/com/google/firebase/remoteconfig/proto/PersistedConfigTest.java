/*
 * Checks PersistedConfig parsing against hand-built protobuf wire bytes. Fields written out of
 * field-number order, or written more than once, are still accepted. Serializing again emits
 * fields in field-number order, an unwritten message field reads as its default instance, and a
 * truncated input is rejected. Payloads are built with the bytes helper; writeResources writes the
 * three repeated resource entries in either layout.
 */
package com.google.firebase.remoteconfig.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class PersistedConfigTest {
  private interface Fields {
    void write(CodedOutputStream out) throws IOException;
  }

  /**
   * Serializes whatever the lambda writes into a standalone array; the flush is needed because
   * CodedOutputStream buffers its output.
   */
  private static byte[] bytes(Fields fields) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    CodedOutputStream out = CodedOutputStream.newInstance(buffer);
    fields.write(out);
    out.flush();
    return buffer.toByteArray();
  }

  /** Three resources; a parsed resource writes its fields back in field-number order. */
  private static void writeResources(CodedOutputStream out, boolean outOfOrder) throws IOException {
    String[] namespaces = {"firebase", "", "ns"};
    for (int index = 0; index < namespaces.length; index++) {
      // The ids run -1, 0 and 1, and each timestamp is offset by its resource's id.
      int id = index - 1;
      String namespace = namespaces[index];
      // Each resource goes out as a length-delimited entry of field 5, in the order of namespaces.
      out.writeByteArray(5, bytes(resource -> {
        if (outOfOrder) {
          // A later value of a field replaces an earlier one.
          resource.writeString(3, "stale");
          resource.writeFixed64(2, 1700000000000L + id);
        }
        resource.writeInt32(1, id);
        if (!outOfOrder) {
          resource.writeFixed64(2, 1700000000000L + id);
        }
        resource.writeString(3, namespace);
      }));
    }
  }

  @Test
  public void parsesConfigWithSeveralResources() throws IOException {
    // Field 1 gets a holder with only field 2 set, and field 4 gets the metadata.
    byte[] holder = bytes(out -> out.writeFixed64(2, 1700000000000L));
    byte[] metadata = bytes(out -> out.writeInt32(2, -1));
    // Written out of field-number order; the parsed message writes its fields back in order.
    byte[] persisted = bytes(out -> {
      writeResources(out, true);
      out.writeByteArray(4, metadata);
      out.writeByteArray(1, holder);
    });

    PersistedConfig config = PersistedConfig.parseFrom(new ByteArrayInputStream(persisted));

    assertArrayEquals(holder, config.getFetchedConfigHolder().toByteArray());
    // No active holder was written, so the getter returns the default instance itself.
    assertSame(ConfigHolder.getDefaultInstance(), config.getActiveConfigHolder());
    // The expected bytes put the holder first, then the metadata, then each resource as id,
    // timestamp and namespace, with "stale" gone.
    assertArrayEquals(bytes(out -> {
      out.writeByteArray(1, holder);
      out.writeByteArray(4, metadata);
      writeResources(out, false);
    }), config.toByteArray());
  }

  @Test
  public void malformedBytesRaiseInvalidProtocolBuffer() throws IOException {
    byte[] persisted = bytes(out -> writeResources(out, false));
    // Dropping the last byte cuts off the end of the last resource's namespace, so the length
    // prefixes claim more bytes than are present.
    byte[] truncated = Arrays.copyOf(persisted, persisted.length - 1);

    assertThrows(InvalidProtocolBufferException.class, () -> PersistedConfig.parseFrom(new ByteArrayInputStream(truncated)));
  }
}
