package com.google.firebase.j.h;

/** An encoder that always throws an exception. */
final class a implements com.google.firebase.j.c_2 {
  /**
   * Single shared instance; the private constructor keeps it the only one.
   */
  private static final a a = new a();

  private a() {}

  public static com.google.firebase.j.c_2 b() {
    return a;
  }

  /** Encode an object. Always throws an exception. */
  @Override
  public void a(Object o, Object toBeEncoded) {
    // Only the first argument's class goes into the message; the second argument is never read.
    throw new com.google.firebase.j.b_2("Couldn't find encoder for type " + o.getClass().getCanonicalName());
  }
}
