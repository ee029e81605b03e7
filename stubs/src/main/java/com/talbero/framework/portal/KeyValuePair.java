package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's field-value pair: only what this module calls. */
public class KeyValuePair {

    private final MetafieldId _metafieldId;
    private final Object _value;

    /** Creates a pair of a field and its value. */
    public KeyValuePair(@NotNull final MetafieldId inMetafieldId, @Nullable final Object inValue) {
        _metafieldId = inMetafieldId;
        _value = inValue;
    }

    /** @return the field */
    @NotNull
    public MetafieldId getMetafieldId() {
        return _metafieldId;
    }

    /** @return the value */
    @Nullable
    public Object getValue() {
        return _value;
    }

    @Override
    public String toString() {
        return _metafieldId + "=" + _value;
    }
}
