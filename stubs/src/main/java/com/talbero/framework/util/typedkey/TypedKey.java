package com.talbero.framework.util.typedkey;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in for the host platform's typed key (a name plus the class of its values): only what this module calls.
 * As a predicate it holds for a getter whose value of the key is TRUE (a Boolean key) or present (any other key).
 */
public final class TypedKey<T> implements Serializable, Comparable<TypedKey>, Function<TypedKeyGetter, T>, Predicate<TypedKeyGetter> {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final String _name;
    private final Class<T> _valueClass;

    @SuppressWarnings("unchecked")
    private TypedKey(final String inName, final Class<? super T> inValueClass) {
        _name = Objects.requireNonNull(inName);
        _valueClass = (Class<T>) Objects.requireNonNull(inValueClass);
    }

    /** @return a key of the given name and value class */
    public static <V, T extends V> TypedKey<T> create(final String inName, final Class<V> inValueClass) {
        return new TypedKey<>(inName, inValueClass);
    }

    /** @return a key of Integer values */
    public static TypedKey<Integer> integerKey(final String inName) {
        return new TypedKey<>(inName, Integer.class);
    }

    /** @return a key of Long values */
    public static TypedKey<Long> longKey(final String inName) {
        return new TypedKey<>(inName, Long.class);
    }

    /** @return a key of Double values */
    public static TypedKey<Double> doubleKey(final String inName) {
        return new TypedKey<>(inName, Double.class);
    }

    /** @return a key of Boolean values */
    public static TypedKey<Boolean> booleanKey(final String inName) {
        return new TypedKey<>(inName, Boolean.class);
    }

    /** @return a key of String values */
    public static TypedKey<String> stringKey(final String inName) {
        return new TypedKey<>(inName, String.class);
    }

    /** @return the key named after the value class */
    public static <R> TypedKey<R> forClass(final Class<R> inValueClass) {
        return new TypedKey<>(inValueClass.getName(), inValueClass);
    }

    /** @return a key of the value class with a name no other key has */
    public static <R> TypedKey<R> random(final Class<R> inValueClass) {
        return new TypedKey<>(inValueClass.getName() + '#' + UUID.randomUUID(), inValueClass);
    }

    /** @return a key like this one whose name no other key has, so that it never equals a key made elsewhere */
    public <R extends T> TypedKey<R> avoidKeyCollisions() {
        return new TypedKey<>(_name + '#' + SEQUENCE.incrementAndGet(), _valueClass);
    }

    /** @return the static TypedKey field named "package.Class.FIELD" */
    public static Field resolveKeyField(final String inQualifiedFieldName) throws ClassNotFoundException, NoSuchFieldException {
        int dotIndex = inQualifiedFieldName.lastIndexOf('.');
        if (dotIndex == -1) {
            throw new IllegalArgumentException("invalid field name " + inQualifiedFieldName);
        }
        Class<?> clazz = Class.forName(inQualifiedFieldName.substring(0, dotIndex));
        Field field = clazz.getDeclaredField(inQualifiedFieldName.substring(dotIndex + 1));
        if (!Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("field exists, but must be declared static: " + inQualifiedFieldName);
        }
        if (!TypedKey.class.isAssignableFrom(field.getType())) {
            throw new IllegalArgumentException("field exists, but declared type is not a TypedKey: " + inQualifiedFieldName);
        }
        return field;
    }

    /** @return the key held by the static field named "package.Class.FIELD" */
    @SuppressWarnings("unchecked")
    public static <T> TypedKey<T> resolve(final String inQualifiedFieldName) {
        try {
            return (TypedKey<T>) resolveKeyField(inQualifiedFieldName).get(null);
        } catch (NoSuchFieldException | ClassNotFoundException | ClassCastException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot resolve field: " + inQualifiedFieldName, e);
        }
    }

    /** @return the key's name */
    public String getName() {
        return _name;
    }

    /** @return the class of the key's values */
    public Class<T> getValueClass() {
        return _valueClass;
    }

    /** @return the value of this key in the getter */
    @Override
    public T apply(final TypedKeyGetter inGetter) {
        return inGetter.getValue(this);
    }

    /** @return whether the getter's value of this key is TRUE (a Boolean key) or present (any other key) */
    @Override
    public boolean test(final TypedKeyGetter inGetter) {
        Object value = inGetter.getValue(this);
        return value instanceof Boolean ? (Boolean) value : value != null;
    }

    /** @return a predicate that holds for a getter whose value of this key equals the given value */
    public Predicate<TypedKeyGetter> matchingValue(final T inValue) {
        return inGetter -> Objects.equals(inGetter.getValue(this), inValue);
    }

    @Override
    public int compareTo(final TypedKey inOther) {
        int compare = _name.compareTo(inOther._name);
        return compare != 0 ? compare : _valueClass.getName().compareTo(inOther._valueClass.getName());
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
