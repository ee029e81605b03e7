package com.talbero.control.timelines.typedkeys;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.function.Function;

public final class TypedKey<T> implements Serializable, Function<TypedKeyGetter, T>, Comparable<TypedKey>
{
    /**
     * @param inName Canonical name of the key.
     * @return A key declared to hold an integer.
     */
    public static TypedKey<Integer> integerKey(String inName)
    {
        return new TypedKey<>(inName, Integer.class);
    }

    /**
     * @param inName Canonical name of the key.
     * @return A key declared to hold a long.
     */
    public static TypedKey<Long> longKey(String inName)
    {
        return new TypedKey<>(inName, Long.class);
    }

    /**
     * @param inName Canonical name of the key.
     * @return A key declared to hold a double.
     */
    public static TypedKey<Double> doubleKey(String inName)
    {
        return new TypedKey<>(inName, Double.class);
    }

    /**
     * @param inName Canonical name of the key.
     * @return A key declared to hold a Boolean.
     */
    public static TypedKey<Boolean> booleanKey(String inName)
    {
        return new TypedKey<>(inName, Boolean.class);
    }

    /**
     * @param inName Canonical name of the key.
     * @return A key declared to hold a String.
     */
    public static TypedKey<String> stringKey(String inName)
    {
        return new TypedKey<>(inName, String.class);
    }

    /**
     * Create a key with a specific type.
     *
     * @param inName  Canonical name of the key.
     * @param inClass Class object of the type stored in this key.
     * @param <V>     Declared type of the key.
     * @param <T>     Type of the values in the key, which extends the declared type in the key itself.
     * @return The key.
     */
    public static <V, T extends V> TypedKey<T> create(
            String inName,
            Class<V> inClass)
    {
        return new TypedKey<>(inName, inClass);
    }

    /**
     * Create a typed key with a name coinciding with the fully qualified name of the provided class.
     *
     * @param inValueClass A class.
     * @param <R>          Declared and value type of the returned key.
     * @return The created key.
     */
    public static <R> TypedKey<R> forClass(Class<R> inValueClass)
    {
        return new TypedKey<>(inValueClass.getName(), inValueClass);
    }

    /**
     * Return an untyped key, declared to hold values of any type.
     *
     * @param inName Name of the key.
     * @return An untyped key.
     */
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public static TypedKey<Object> untyped(final String inName)
    {
        return new TypedKey<>(inName, Object.class);
    }


    private TypedKey(String inName, Class<? super T> inValueClass)
    {
        this(inName, inValueClass, -1);
    }

    private TypedKey(String inName, Class<? super T> inValueClass, int inIndex)
    {
        _name = Objects.requireNonNull(inName);
        // Unchecked narrowing: castValue and isValidValue test against the declared class only. A
        // key created with Number.class and typed as Integer accepts a Double here, and the
        // mismatch appears later at the caller.
        _valueClass = (Class<T>) Objects.requireNonNull(inValueClass);
        _index = inIndex;
    }

    @Override
    public String toString()
    {
        return "TypedKey [name=" + _name + ", type="
                + _valueClass.getSimpleName() + ']';
    }

    @Override
    public boolean equals(Object inOther)
    {
        if (this == inOther) {
            return true;
        }
        // The class is final, so getClass() comparison is equivalent to instanceof here.
        if (inOther == null || getClass() != inOther.getClass()) {
            return false;
        }
        final TypedKey typedKey = (TypedKey) inOther;
        // The index is deliberately left out. Keys that differ only by withIndex are equal, hash
        // alike and compare as 0.
        return (_name.equals(typedKey._name)) && (_valueClass.equals(typedKey._valueClass));
    }

    @Override
    public int hashCode()
    {
        int result = _name.hashCode();
        // Example: name hash 7 and class hash 5 give 31*7+5 = 222.
        result = 31 * result + _valueClass.hashCode();
        return result;
    }

    @Override
    public int compareTo(TypedKey inOther)
    {
        // Orders by name first, then by the fully qualified value class name. Like equals, this
        // ignores the index.
        int compare = _name.compareTo(inOther._name);
        if (compare == 0) {
            compare = _valueClass.getName().compareTo(inOther._valueClass.getName());
        }
        return compare;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Cast an object to this key's type.
     *
     * @param inValue An object.
     * @return the value, cast to this class type.
     * @throws ClassCastException When the supplied value's class is not assignable to this class type.
     */
    public T castValue(Object inValue)
    {
        return _valueClass.cast(inValue);
    }

    /**
     * Checks if the specified value object is valid for this key instance.
     *
     * @param inValue candidate key value
     * @return true value object is instance of class specified in key definition or is null
     */
    public boolean isValidValue(Object inValue)
    {
        // Null is always accepted, whatever the declared class.
        return inValue == null || _valueClass.isInstance(inValue);
    }

    /**
     * @return The declared class of values in this key.
     */
    public Class<T> getValueClass()
    {
        return _valueClass;
    }

    private final String _name;
    private final Class<T> _valueClass;
    private final int _index;

    /**
     * Return a copy of this key with an index. A key has a default invalid index of -1.
     *
     * @param inIndex An index.
     * @return A copy of this key with index {@code <index>}, or this if the key already holds
     * the supplied index.
     */
    public TypedKey<T> withIndex(int inIndex)
    {
        // Returning this when the index already matches avoids allocating a new key. A different
        // index gives a new key that is still equal to this one.
        return inIndex == _index ? this : new TypedKey<>(_name, _valueClass, inIndex);
    }

    /**
     * @return This key's index, or -1 if no index was set.
     */
    public int getIndex()
    {
        return _index;
    }

    /**
     * Resolve a field declaration containing a key.
     *
     * @param inQualifiedFieldName Fully qualified name of a field of type {@link TypedKey}.
     * @return The field.
     * @throws IllegalArgumentException When the name is malformed, or the field is not static or not a TypedKey.
     * @throws NoSuchFieldException When the class declares no such field.
     * @throws ClassNotFoundException When the declaring class cannot be found.
     */
    public static Field resolveKeyField(String inQualifiedFieldName) throws ClassNotFoundException,
        NoSuchFieldException
    {
        // Splits at the last dot, so "a.b.Keys.FOO" gives class "a.b.Keys" and field "FOO". A
        // nested class must use its binary name with '$'.
        final int dotIndex = inQualifiedFieldName.lastIndexOf('.');
        if (dotIndex == -1) {
            throw new IllegalArgumentException("invalid field name " + inQualifiedFieldName);
        }
        final String className = inQualifiedFieldName.substring(0, dotIndex);
        final String fieldName = inQualifiedFieldName.substring(dotIndex + 1);

        // forName initializes the class, so static initializers have run before the field is read.
        final Class<?> clazz = Class.forName(className);
        // Only fields declared directly on that class are found, not inherited ones.
        final Field field = clazz.getDeclaredField(fieldName);
        if (!Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("field exists, but must be declared static: " + inQualifiedFieldName);
        }

        final Class<?> declaredType = field.getType();
        // Only the raw declared type is checked. The key's type argument is not verified.
        if (!TypedKey.class.isAssignableFrom(declaredType)) {
            throw new IllegalArgumentException("field exists, but declared type is not a TypedKey: "
                + inQualifiedFieldName);
        }

        return field;
    }

    /**
     * Resolve a fully qualified field name to the key stored in that static field.
     */
    public static <T> TypedKey<T> resolve(String inQualifiedFieldName) throws IllegalArgumentException
    {
        try {
            final Field f = resolveKeyField(inQualifiedFieldName);
            // The static field is read with a null receiver. An inaccessible field raises
            // IllegalAccessException, which is wrapped, and a field holding null returns null.
            return (TypedKey<T>) f.get(null);
        } catch (NoSuchFieldException | ClassNotFoundException | ClassCastException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot resolve field: " + inQualifiedFieldName, e);
        }
    }


    /**
     * Identical to {@link com.talbero.control.timelines.typedkeys.TypedKeyGetter#getValue(TypedKey)}.
     */
    @Override
    public T apply(TypedKeyGetter inGetter)
    {
        return inGetter.getValue(this);
    }
}
