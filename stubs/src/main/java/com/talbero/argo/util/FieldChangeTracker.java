package com.talbero.argo.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.FieldChanges;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's field change tracker: notes an entity's field values, then reports those that changed. */
public class FieldChangeTracker {
    private final Map<MetafieldId, Object> _priorValues = new LinkedHashMap<>();

    /** Notes the entity's current values of the fields. */
    public FieldChangeTracker(@NotNull final HibernatingEntity inEntity, @NotNull final MetafieldId... inFields) {
        for (final MetafieldId field : inFields) {
            _priorValues.put(field, inEntity.getFieldValue(field));
        }
    }

    /** The tracked fields whose values in the entity differ from the noted ones, with prior and new value. */
    @NotNull
    public FieldChanges getChanges(@NotNull final HibernatingEntity inEntity) {
        final FieldChanges changes = new FieldChanges();
        for (final Map.Entry<MetafieldId, Object> entry : _priorValues.entrySet()) {
            final Object newValue = inEntity.getFieldValue(entry.getKey());
            if (!Objects.equals(entry.getValue(), newValue)) {
                changes.setFieldChange(entry.getKey(), entry.getValue(), newValue);
            }
        }
        return changes;
    }
}
