/*
 * Turns two boolean checks from the storage provider, one per app name and one global, both made
 * at the same moment, into one of four d_2.a statuses.
 */
package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.s;

/**
 * Gets user consent from the consent store and converts it into a {@code d_2.a} status.
 */
public class c_2 implements d_2 {
  private com.google.firebase.m.a<e_2> a_4;

  private c_2(Context context) {
    // The context is wrapped in the provider from a.a and then in s before use.
    this(new s(com.google.firebase.l.a.a(context)));
  }

  c_2(com.google.firebase.m.a<e_2> storageProvider) {
    this.a_4 = storageProvider;
  }

  /**
   * Declares a component for d_2 with a Context dependency, created through b_2.b().
   */
  public static com.google.firebase.components.d_2<d_2> b() {
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(d_2.class);
    builder.b(n.g(Context.class));
    builder.f(b_2.b());
    return builder.d();
  }

  @Override
  public d_2.a a(String appName) {
    // One timestamp is shared by both checks, so they are evaluated for the same instant.
    long time = System.currentTimeMillis();

    boolean sdkStatus = a_4.get().c(appName, time);
    boolean globalStatus = a_4.get().b(time);

    // Both true gives COMBINED; for example sdk true and global false falls through to SDK.
    if (sdkStatus && globalStatus) {
      return d_2.a.COMBINED;
    }
    if (globalStatus) {
      return d_2.a.GLOBAL;
    }
    if (sdkStatus) {
      return d_2.a.SDK;
    }
    return d_2.a.NONE;
  }
}
