package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's change of one field: only what this module calls. */
public class FieldChange {

    private final MetafieldId _metafieldId;
    private final Object _priorValue;
    private final Object _newValue;

    /** Creates a change to the given value (prior value unknown). */
    public FieldChange(@NotNull final MetafieldId inMetafieldId, @Nullable final Object inNewValue) {
        this(inMetafieldId, null, inNewValue);
    }

    /** Creates a change from the prior value to the new one. */
    public FieldChange(@NotNull final MetafieldId inMetafieldId, @Nullable final Object inPriorValue, @Nullable final Object inNewValue) {
        _metafieldId = inMetafieldId;
        _priorValue = inPriorValue;
        _newValue = inNewValue;
    }

    /** @return the field changed */
    @NotNull
    public MetafieldId getMetafieldId() {
        return _metafieldId;
    }

    /** @return the value before the change, or null */
    @Nullable
    public Object getPriorValue() {
        return _priorValue;
    }

    /** @return the value after the change */
    @Nullable
    public Object getNewValue() {
        return _newValue;
    }

    @Override
    public String toString() {
        return _metafieldId + ": " + _priorValue + " -> " + _newValue;
    }
}
