package com.talbero.optimization.rise.app;

import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Optional;

/** Stand-in for the optimisation library's application context (the resources of a shell or a search): only what this module calls. */
public interface AppContext {

    /** @return the value of the key, if this context or a parent holds one */
    <T> Optional<T> findResourceOptional(TypedKey<T> inKey);

    /** @return the value of the key as the type the caller expects; fails when there is none */
    @SuppressWarnings("unchecked")
    default <T> T findResource(final TypedKey<? super T> inKey) {
        return (T) findResourceOptional(inKey).orElseThrow(() -> new IllegalArgumentException("cannot locate value for " + inKey));
    }

    /** Sets the value of the key in this context. */
    <T> void addResource(TypedKey<T> inKey, T inValue);
}
