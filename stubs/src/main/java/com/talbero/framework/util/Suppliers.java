package com.talbero.framework.util;

import java.util.function.Supplier;

/** Stand-in for the host platform's supplier helpers: only what this module calls. */
public final class Suppliers {
    private Suppliers() {
    }

    /** @return a supplier that always gives the instance */
    public static <T> Supplier<T> ofInstance(final T inInstance) {
        return () -> inInstance;
    }
}
