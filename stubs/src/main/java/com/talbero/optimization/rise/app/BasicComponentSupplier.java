package com.talbero.optimization.rise.app;

import com.talbero.framework.util.typedkey.TypedKey;

import java.util.function.Supplier;

/** Stand-in for the optimisation library's supplier of a component registered under a key: only what this module calls. */
public class BasicComponentSupplier<T> implements Supplier<T> {

    private final TypedKey<T> _key;
    private final Supplier<T> _supplier;

    /**
     * @param inKey the key the component is registered under
     * @param inSupplier the supplier of the component
     */
    public BasicComponentSupplier(final TypedKey<T> inKey, final Supplier<T> inSupplier) {
        _key = inKey;
        _supplier = inSupplier;
    }

    /** @return the key the component is registered under */
    public TypedKey<T> getKey() {
        return _key;
    }

    /** @return the component */
    @Override
    public T get() {
        return _supplier.get();
    }
}
