package com.google.firebase.j.h;

import com.google.firebase.j.f_2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** A builder for {@link com.google.firebase.j.a} instances. */
public final class d_2 implements com.google.firebase.j.g.b_2 {

  private static final com.google.firebase.j.c_2<Object> e = a.b();
  private static final com.google.firebase.j.e_2<String> f = com.google.firebase.j.h.b_2.b();
  private static final com.google.firebase.j.e_2<Boolean> g = c_2.b();
  private static final b_2 h = new b_2();

  private final Map<Class<?>, com.google.firebase.j.c_2<?>> a_4 = new HashMap<>();
  private final Map<Class<?>, com.google.firebase.j.e_2<?>> b = new HashMap<>();
  /**
   * Fallback for types with no registered encoder; by default it throws.
   */
  private com.google.firebase.j.c_2<Object> c = e;
  private boolean d = false;

  public d_2() {
    // Default value encoders; a later l or m call for the same class replaces them.
    m(String.class, f);
    m(Boolean.class, g);
    m(Date.class, h);
  }

  @SuppressWarnings("unchecked")
  @Override
  public com.google.firebase.j.g.b_2 a(
      Class clazz, com.google.firebase.j.c_2 encoder) {
    return l(clazz, encoder);
  }

  public com.google.firebase.j.a f() {
    return new com.google.firebase.j.a() {
      @Override
      public String a(Object o) {
        StringWriter stringWriter = new StringWriter();
        try {
          // Any IOException is dropped and whatever text was written before it is returned.
          b(o, stringWriter);
        } catch (IOException ignored) {
          // Ignored.
        }
        return stringWriter.toString();
      }

      @Override
      public void b(Object o, Writer writer) throws IOException {
        // The fallback and null setting are read from the builder at each call, so later h or l
        // calls affect encoders already returned by f.
        e_2 jsonWriter = new e_2(
            writer, a_4, b, c, d);
        jsonWriter.i(o, false);
        jsonWriter.r();
      }
    };
  }

  /**
   * Lets the config register its encoders on this builder.
   */
  public d_2 g(com.google.firebase.j.g.a config) {
    config.a(this);
    return this;
  }

  /** Configures the encoder to ignore null values when serializing. */
  public d_2 h(boolean ignoreNullValues) {
    this.d = ignoreNullValues;
    return this;
  }

  /** Registers an encoder that is used to encode instances of the passed class. */
  public <T> d_2 l(
      Class<T> clazz, com.google.firebase.j.c_2<? super T> encoder) {
    // A class has at most one encoder across both maps: this removes any value encoder for it, and
    // m does the reverse.
    a_4.put(clazz, encoder);
    b.remove(clazz);
    return this;
  }

  /** Registers an encoder that is used to encode instances of the passed class. */
  public <T> d_2 m(
      Class<T> clazz, com.google.firebase.j.e_2<? super T> encoder) {
    b.put(clazz, encoder);
    a_4.remove(clazz);
    return this;
  }

  /** {@link com.google.firebase.j.e_2} for {@link Date} objects. */
  private static final class b_2 implements com.google.firebase.j.e_2<Date> {
    // Provide RFC 3339 compliant date strings.
    private static final DateFormat a =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      // UTC makes the literal 'Z' suffix correct; epoch 0 formats as "1970-01-01T00:00:00.000Z".
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Encoder for {@link Date} values. */
    @Override
    public void a(Date value, f_2 ctx)
        throws IOException {
      ctx.a(a.format(value));
    }
  }
}
