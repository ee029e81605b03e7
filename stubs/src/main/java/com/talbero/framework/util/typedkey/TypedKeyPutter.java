package com.talbero.framework.util.typedkey;

/** Stand-in for the host platform's write side of a typed map. */
public interface TypedKeyPutter {
    /** Sets the value of the key. */
    <T> void putValue(TypedKey<T> inKey, T inValue);

    /** Sets the value of the key if it has none. @return whether it was set */
    <T> boolean putValueIfAbsent(TypedKey<T> inKey, T inValue);
}
