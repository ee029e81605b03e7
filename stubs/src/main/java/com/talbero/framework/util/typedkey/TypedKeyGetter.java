package com.talbero.framework.util.typedkey;

/** Stand-in for the host platform's read side of a typed map. */
public interface TypedKeyGetter {
    /** @return the value of the key, or null */
    <T> T getValue(TypedKey<T> inKey);

    /** @return whether the key has a value */
    boolean containsKey(TypedKey<?> inKey);
}
