package com.google.firebase.remoteconfig.q;

import d.c.d.o_2;

/**
 * Read-side interface shared by j_2 and its builder.
 */
public interface k_2 extends o_2 {
}
