package com.talbero.framework.util.internationalization;

import java.io.Serializable;

/** Stand-in for the host platform's plain property key: only what this module calls. */
public class PropertyKeyImpl implements PropertyKey, Serializable {
    private final String _key;
    private final String _defaultFormat;

    /** Creates a key whose default text is the key itself. */
    public PropertyKeyImpl(final String inKey) {
        this(inKey, inKey);
    }

    /** Creates a key with a default text. */
    public PropertyKeyImpl(final String inKey, final String inDefaultFormat) {
        _key = inKey;
        _defaultFormat = inDefaultFormat;
    }

    @Override
    public String getKey() {
        return _key;
    }

    @Override
    public String getDefaultFormat() {
        return _defaultFormat;
    }

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof PropertyKey && _key != null && _key.equals(((PropertyKey) inOther).getKey());
    }

    @Override
    public int hashCode() {
        return _key == null ? 0 : _key.hashCode();
    }

    @Override
    public String toString() {
        return _key;
    }
}
