package com.google.firebase.remoteconfig.q;

import d.c.d.q;

import java.io.IOException;
import java.io.InputStream;

/**
 * Generated protobuf-lite message with three b_2 fields (h, i, j), one f_2 field (k) and a
 * repeated list of l_2 (l); bits 1, 2, 4 and 8 of g record which singular fields were set.
 */
public final class j_2 extends d.c.d.i_2<j_2, j_2.a_2> implements com.google.firebase.remoteconfig.q.k_2 {
  private static final com.google.firebase.remoteconfig.q.j_2 m;
  private static volatile q<com.google.firebase.remoteconfig.q.j_2> n;
  private int g;
  private com.google.firebase.remoteconfig.q.b_2 h;
  private com.google.firebase.remoteconfig.q.b_2 i;
  private com.google.firebase.remoteconfig.q.b_2 j;
  private com.google.firebase.remoteconfig.q.f_2 k;
  /**
   * Starts as the shared empty list and is replaced with a mutable copy on the first element
   * parsed from a stream.
   */
  private d.c.d.j_2.a_2<l_2> l = d.c.d.i_2.h();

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

  static {
    // The default instance is built once and made immutable; every builder and parser starts from
    // it.
    com.google.firebase.remoteconfig.q.j_2 instance = new com.google.firebase.remoteconfig.q.j_2();
    m = instance;
    instance.f();
  }

  @Override
  protected final Object a(d.c.d.i_2.j_2 method, Object firstArg, Object secondArg) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new com.google.firebase.remoteconfig.q.j_2();
      case IS_INITIALIZED:
        return m;
      case MAKE_IMMUTABLE:
        // Only the repeated list needs freezing; the singular message fields are already immutable
        // instances.
        this.l.r();
        return null;
      case NEW_BUILDER:
        return new a_2();
      case VISIT:
        d.c.d.i_2.k_2 visitor = (d.c.d.i_2.k_2) firstArg;
        com.google.firebase.remoteconfig.q.j_2 other = (com.google.firebase.remoteconfig.q.j_2) secondArg;
        this.h = visitor.a(this.h, other.h);
        this.i = visitor.a(this.i, other.i);
        this.j = visitor.a(this.j, other.j);
        this.k = visitor.a(this.k, other.k);
        this.l = visitor.a(this.l, other.l);
        // Presence bits are combined only for the merge visitor, so a merge keeps fields set on
        // either side.
        if (visitor == d.c.d.i_2.i_3.a) {
          this.g |= other.g;
        }
        return this;
      case MERGE_FROM_STREAM:
        d.c.d.e_2 input = (d.c.d.e_2) firstArg;
        d.c.d.g_2 extensionRegistry = (d.c.d.g_2) secondArg;
        boolean done = false;
        while (!done) {
          try {
            // A tag is field number shifted left 3 plus wire type; 10 is field 1 length-delimited,
            // 18 field 2, 26 field 3, 34 field 4, 42 field 5. Tag 0 means end of input.
            int tag = input.q();
            if (tag == 0) {
              done = true;
            } else if (tag == 10) {
              com.google.firebase.remoteconfig.q.b_2.a_2 builder;
              // A repeated occurrence of the same field merges into the earlier value instead of
              // replacing it, as the protobuf wire format requires.
              if ((this.g & 1) == 1) {
                builder = (com.google.firebase.remoteconfig.q.b_2.a_2) this.h.c();
              } else {
                builder = null;
              }
              this.h = input.a(com.google.firebase.remoteconfig.q.b_2.o(), extensionRegistry);
              if (builder != null) {
                builder.b(this.h);
                this.h = (com.google.firebase.remoteconfig.q.b_2) builder.c();
              }
              this.g |= 1;
            } else if (tag == 18) {
              com.google.firebase.remoteconfig.q.b_2.a_2 builder2;
              if ((this.g & 2) == 2) {
                builder2 = (com.google.firebase.remoteconfig.q.b_2.a_2) this.i.c();
              } else {
                builder2 = null;
              }
              this.i = input.a(com.google.firebase.remoteconfig.q.b_2.o(), extensionRegistry);
              if (builder2 != null) {
                builder2.b(this.i);
                this.i = (com.google.firebase.remoteconfig.q.b_2) builder2.c();
              }
              this.g |= 2;
            } else if (tag == 26) {
              com.google.firebase.remoteconfig.q.b_2.a_2 builder3;
              if ((this.g & 4) == 4) {
                builder3 = (com.google.firebase.remoteconfig.q.b_2.a_2) this.j.c();
              } else {
                builder3 = null;
              }
              this.j = input.a(com.google.firebase.remoteconfig.q.b_2.o(), extensionRegistry);
              if (builder3 != null) {
                builder3.b(this.j);
                this.j = (com.google.firebase.remoteconfig.q.b_2) builder3.c();
              }
              this.g |= 4;
            } else if (tag == 34) {
              com.google.firebase.remoteconfig.q.f_2.a_2 builder4;
              if ((this.g & 8) == 8) {
                builder4 = (com.google.firebase.remoteconfig.q.f_2.a_2) this.k.c();
              } else {
                builder4 = null;
              }
              this.k = input.a(com.google.firebase.remoteconfig.q.f_2.m(), extensionRegistry);
              if (builder4 != null) {
                builder4.b(this.k);
                this.k = (com.google.firebase.remoteconfig.q.f_2) builder4.c();
              }
              this.g |= 8;
            } else if (tag == 42) {
              // The list may still be the frozen shared empty list, so it is copied before the
              // first add.
              if (!this.l.s()) {
                this.l = d.c.d.i_2.a(this.l);
              }
              this.l.add(input.a(l_2.m(), extensionRegistry));
            } else if (!a(tag, input)) {
              done = true;
            }
          } catch (d.c.d.k_2 e) {
            // The partly parsed message is attached to the error so callers can inspect what was
            // read before the failure.
            e.a(this);
            throw new RuntimeException(e);
          } catch (IOException e) {
            d.c.d.k_2 wrapped = new d.c.d.k_2(e.getMessage());
            wrapped.a(this);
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
              n = new d.c.d.i_2.c_2<>(m);
            }
          }
        }
        return n;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public static final class a_2 extends d.c.d.i_2.b_2<com.google.firebase.remoteconfig.q.j_2, com.google.firebase.remoteconfig.q.j_2.a_2> implements com.google.firebase.remoteconfig.q.k_2 {
    private a_2() {
      super(com.google.firebase.remoteconfig.q.j_2.m);
    }
  }

  /**
   * Parses a whole message from the stream; malformed data surfaces as the parse exception rather
   * than a partial result.
   */
  public static com.google.firebase.remoteconfig.q.j_2 a(InputStream inputStream) throws IOException {
    return d.c.d.i_2.a(m, inputStream);
  }
}
