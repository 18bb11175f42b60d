package com.google.firebase.remoteconfig.q;

import d.c.d.q;

import java.io.IOException;

/**
 * Generated protobuf-lite message with an int (h, field 1), a fixed 64-bit long (i, field 2) and a
 * string (j, field 3); bits 1, 2 and 4 of g mark presence.
 */
public final class l_2 extends d.c.d.i_2<l_2, l_2.a_2> implements m_2 {
  private static final l_2 k;
  private static volatile q<l_2> l;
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

  public static q<l_2> m() {
    return k.d();
  }

  @Override
  protected final Object a(d.c.d.i_2.j_2 method, Object firstArg, Object secondArg) {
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
        d.c.d.i_2.k_2 visitor = (d.c.d.i_2.k_2) firstArg;
        l_2 other = (l_2) secondArg;
        // Merging passes presence flags so only fields actually set on the other message overwrite
        // this one.
        this.h = visitor.a(k(), this.h, other.k(), other.h);
        this.i = visitor.a(i(), this.i, other.i(), other.i);
        this.j = visitor.a(j(), this.j, other.j(), other.j);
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
            int tag = input.q();
            if (tag == 0) {
              done = true;
            } else if (tag == 8) {
              this.g |= 1;
              this.h = input.g();
            } else if (tag == 17) {
              this.g |= 2;
              this.i = input.f();
            } else if (tag == 26) {
              // The string is read before the presence bit is set, so a read failure leaves the
              // field marked unset.
              String text = input.o();
              this.g |= 4;
              this.j = text;
            } else if (!a(tag, input)) {
              done = true;
            }
          } catch (d.c.d.k_2 e) {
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
        return k;
      case GET_PARSER:
        if (l == null) {
          synchronized (l_2.class) {
            if (l == null) {
              l = new d.c.d.i_2.c_2<>(k);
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
    instance.f();
  }

  public static final class a_2 extends d.c.d.i_2.b_2<l_2, l_2.a_2> implements m_2 {
    private a_2() {
      super(l_2.k);
    }
  }
}
