package com.talbero.framework.util.typedkey;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/** Stand-in for the host platform's builder that holds typed properties: only what this module calls. */
public abstract class BasePropertyBuilder<B extends BasePropertyBuilder<B>> implements TypedKeyGetter, TypedKeyPutter, ResourceFinder {
    private final TypedMap _properties = TypedMap.create();
    private final Set<TypedKey<?>> _unmodifiableKeys = new HashSet<>();

    /** Sets a property. @return this builder */
    @SuppressWarnings("unchecked")
    public <T> B withProperty(final TypedKey<T> inKey, final T inValue) {
        if (_unmodifiableKeys.contains(inKey)) {
            throw new IllegalStateException("property may not be changed: " + inKey);
        }
        _properties.putValue(inKey, inValue);
        return (B) this;
    }

    /** Sets a property that may not be changed afterwards. @return this builder */
    public <T> B withPropertyUnmodifiable(final TypedKey<T> inKey, final T inValue) {
        B result = withProperty(inKey, inValue);
        _unmodifiableKeys.add(inKey);
        return result;
    }

    /** Sets a property (as {@link #withProperty}). */
    @Override
    public <T> void putValue(final TypedKey<T> inKey, final T inValue) {
        withProperty(inKey, inValue);
    }

    /** Sets a property that has no value yet. @return whether it was set */
    @Override
    public <T> boolean putValueIfAbsent(final TypedKey<T> inKey, final T inValue) {
        if (_properties.containsKey(inKey)) {
            return false;
        }
        withProperty(inKey, inValue);
        return true;
    }

    @Override
    public <T> T getValue(final TypedKey<T> inKey) {
        return _properties.getValue(inKey);
    }

    @Override
    public boolean containsKey(final TypedKey<?> inKey) {
        return _properties.containsKey(inKey);
    }

    @Override
    public <T> Optional<T> findResourceOptional(final TypedKey<T> inKey) {
        return _properties.findResourceOptional(inKey);
    }
}
