package com.google.firebase.remoteconfig.q;

import d.c.d.o_2;

/**
 * Read-side interface shared by l_2 and its builder.
 */
public interface m_2 extends o_2 {
}
