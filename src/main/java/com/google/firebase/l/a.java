/*
 * Supplies an e_2 on demand: each get() call passes the stored Context to e_2.a.
 */
package com.google.firebase.l;

import android.content.Context;

final class a implements com.google.firebase.m.a<e_2> {
  private final Context a;

  private a(Context context) {
    this.a = context;
  }

  public static com.google.firebase.m.a<e_2> a(Context context) {
    return new a(context);
  }

  @Override
  public e_2 get() {
    return e_2.a(a);
  }
}
