/*
 * Builds a user-agent string of "name/version" pairs, separated by spaces, from the library set
 * given at construction. Each a() call appends the pairs currently held by the registrar.
 */
package com.google.firebase.o;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Publishes a user agent built from the names and versions of the registered libraries.
 */
public class c_2 implements i_2 {
  private final String a;
  private final d_2 b;

  c_2(Set<f_2> libraries, d_2 registrar) {
    // Computed once, so later changes to the passed set are not reflected.
    this.a = d(libraries);
    this.b = registrar;
  }

  public static com.google.firebase.components.d_2<i_2> b() {
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(i_2.class);
    builder.b(n.h(f_2.class));
    builder.f(b_2.b());
    return builder.d();
  }

  /**
   * For libraries x at 1.0 and y at 2.0 this gives "x/1.0 y/2.0", in the set's iteration order; an
   * empty set gives "".
   */
  private static String d(Set<f_2> libraries) {
    StringBuilder stringBuilder = new StringBuilder();
    for (Iterator<f_2> iterator = libraries.iterator(); iterator.hasNext(); ) {
      f_2 next = iterator.next();
      stringBuilder.append(next.b());
      stringBuilder.append('/');
      stringBuilder.append(next.c());
      if (iterator.hasNext()) {
        stringBuilder.append(' ');
      }
    }
    return stringBuilder.toString();
  }

  @Override
  public String a() {
    // The registrar's set is read on every call; when it is empty no trailing space is added.
    return b.b().isEmpty()
        ? a
        : a + " " + d(b.b());
  }
}
