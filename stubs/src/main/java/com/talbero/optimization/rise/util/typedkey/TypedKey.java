package com.talbero.optimization.rise.util.typedkey;

import java.util.Objects;

/** Stand-in for the optimisation library's typed key (a name plus the class of its values): only what this module calls. */
public final class TypedKey<T> {

    private final String _name;
    private final Class<T> _valueClass;

    private TypedKey(final String inName, final Class<T> inValueClass) {
        _name = Objects.requireNonNull(inName);
        _valueClass = Objects.requireNonNull(inValueClass);
    }

    /** @return the key named after the value class */
    public static <T> TypedKey<T> forClass(final Class<T> inValueClass) {
        return new TypedKey<>(inValueClass.getName(), inValueClass);
    }

    /** @return the key's name */
    public String getName() {
        return _name;
    }

    /** @return the class of the key's values */
    public Class<T> getValueClass() {
        return _valueClass;
    }

    @Override
    public boolean equals(final Object inOther) {
        if (this == inOther) {
            return true;
        }
        if (!(inOther instanceof TypedKey)) {
            return false;
        }
        TypedKey<?> other = (TypedKey<?>) inOther;
        return _name.equals(other._name) && _valueClass.equals(other._valueClass);
    }

    @Override
    public int hashCode() {
        return 31 * _name.hashCode() + _valueClass.hashCode();
    }

    @Override
    public String toString() {
        return "TypedKey [name=" + _name + ", type=" + _valueClass.getSimpleName() + ']';
    }
}
