package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.ValueObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host platform's set of field changes (one change per field, in order set): only what this module calls. */
public class FieldChanges {

    private final Map<MetafieldId, FieldChange> _changes = new LinkedHashMap<>();

    /** Creates an empty set of changes. */
    public FieldChanges() {
    }

    /** Creates changes that set each field of the given values. */
    public FieldChanges(@NotNull final ValueObject inValues) {
        for (MetafieldId field : inValues.getFields()) {
            setFieldChange(field, inValues.getFieldValue(field));
        }
    }

    /** Sets the given change, replacing an earlier change of the same field. */
    public void setFieldChange(@NotNull final FieldChange inChange) {
        _changes.put(inChange.getMetafieldId(), inChange);
    }

    /** Sets a change of the given field to the given value. */
    public void setFieldChange(@NotNull final MetafieldId inMetafieldId, @Nullable final Object inNewValue) {
        setFieldChange(new FieldChange(inMetafieldId, inNewValue));
    }

    /** Sets a change of the given field from the prior value to the new one. */
    public void setFieldChange(@NotNull final MetafieldId inMetafieldId, @Nullable final Object inPriorValue,
                               @Nullable final Object inNewValue) {
        setFieldChange(new FieldChange(inMetafieldId, inPriorValue, inNewValue));
    }

    /** @return the change of the given field, or null */
    @Nullable
    public FieldChange getFieldChange(@NotNull final MetafieldId inMetafieldId) {
        return _changes.get(inMetafieldId);
    }

    /** @return whether the given field is changed */
    public boolean hasFieldChange(@NotNull final MetafieldId inMetafieldId) {
        return _changes.containsKey(inMetafieldId);
    }

    /** Removes the change of the given field. */
    public void removeFieldChange(@NotNull final MetafieldId inMetafieldId) {
        _changes.remove(inMetafieldId);
    }

    /** @return the fields changed */
    @NotNull
    public Set<MetafieldId> getFieldSet() {
        return _changes.keySet();
    }

    /** @return the changes in the order set */
    @NotNull
    public Collection<FieldChange> getFieldChanges() {
        return new ArrayList<>(_changes.values());
    }

    /** @return an iterator over the changes */
    @NotNull
    public Iterator<FieldChange> getIterator() {
        return getFieldChanges().iterator();
    }

    /** @return the number of fields changed */
    public int size() {
        return _changes.size();
    }

    @Override
    public String toString() {
        return _changes.values().toString();
    }
}
