package com.talbero.framework.util.internationalization;

/** Stand-in for the host platform's property key factory: only what this module calls. */
public final class PropertyKeyFactory {
    private PropertyKeyFactory() {
    }

    /** @return a key named by the given text */
    public static PropertyKey valueOf(final String inKey) {
        return new PropertyKeyImpl(inKey);
    }
}
