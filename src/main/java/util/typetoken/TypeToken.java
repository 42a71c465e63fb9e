/*
 * Captures a full generic type, either from the type argument of an anonymous subclass or from a
 * given Type. It keeps the canonical form, the raw class and a precomputed hash. Equality compares
 * the canonical types, so tokens for the same type are equal however they were created.
 */
package util.typetoken;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final Class<? super T> rawType;
    final Type type;
    final int c_4;

    protected TypeToken() {
        // Only a subclass that fills in T works here, because d throws when the superclass has no
        // type argument.
        this.type = d(this.getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.c_4 = this.type.hashCode();
    }

    TypeToken(Type type) {
        com.google.gson.internal.$Gson$Preconditions.checkNotNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.c_4 = this.type.hashCode();
    }

    public static <T> TypeToken<T> a(Class<T> type) {
        return new TypeToken<T>(type);
    }

    public static TypeToken<?> b(Type type) {
        return new TypeToken<Object>(type);
    }

    /**
     * Reads the first actual type argument of the direct generic superclass. For example, a
     * subclass of TypeToken<List<String>> yields List<String>.
     */
    static Type d(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public final Class<? super T> getRawType() {
        return this.rawType;
    }

    public final Type getType() {
        return this.type;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken
                && $Gson$Types.equals(this.type, ((TypeToken) o).type);
    }

    @Override
    public final int hashCode() {
        return this.c_4;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(this.type);
    }
}
