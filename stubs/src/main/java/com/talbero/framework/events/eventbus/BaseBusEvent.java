/*
 * Holds an event's type, entity name, primary-key field and a copy of the given field values, with
 * a random UUID as its id; the primary key is read from the fields under the key field, and prior
 * values come from a ValueHolder stored under DB_ENTITY_PRIOR_VAO.
 */
package com.talbero.framework.events.eventbus;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the host platform's event-bus event: keeps what it is built with and returns it. */
public class BaseBusEvent extends AbstractBusEvent implements Serializable {

    private final UserContext _userContext;
    private final String _eventType;
    private final String _primaryEntityName;
    private final MetafieldId _primaryKeyField;
    private final Map<MetafieldId, Serializable> _fields = new LinkedHashMap<>();
    private final String _eventId = UUID.randomUUID().toString();

    /**
     * Builds an event.
     * @param inUserContext the user context
     * @param inEventType the event type key
     * @param inPrimaryEntityName the entity name
     * @param inPrimaryKeyField the entity's primary-key field
     * @param inFields the field values
     */
    public BaseBusEvent(@Nullable final UserContext inUserContext, @NotNull final String inEventType, @Nullable final String inPrimaryEntityName,
                        @Nullable final MetafieldId inPrimaryKeyField, @Nullable final Map<MetafieldId, Serializable> inFields) {
        _userContext = inUserContext;
        _eventType = inEventType;
        _primaryEntityName = inPrimaryEntityName;
        _primaryKeyField = inPrimaryKeyField;
        if (inFields != null) {
            _fields.putAll(inFields);
        }
    }

    @Override
    public UserContext getUserContext() {
        return _userContext;
    }

    @Override
    public String getEventType() {
        return _eventType;
    }

    @Override
    public String getPrimaryEntityName() {
        return _primaryEntityName;
    }

    @Override
    public String getEventId() {
        return _eventId;
    }

    @Override
    public MetafieldIdList getFields() {
        return new MetafieldIdList(_fields.keySet());
    }

    @Override
    public Object getFieldPriorValue(final MetafieldId inMetafieldId) {
        final Object prior = _fields.get(DB_ENTITY_PRIOR_VAO);
        return prior instanceof ValueHolder ? ((ValueHolder) prior).getFieldValue(inMetafieldId) : null;
    }

    @Override
    public boolean isFieldPresent(@NotNull final MetafieldId inMetafieldId) {
        return _fields.containsKey(inMetafieldId);
    }

    @Override
    public Serializable getEntityPrimaryKey() {
        return _primaryKeyField == null ? null : _fields.get(_primaryKeyField);
    }

    @Override
    public MetafieldId getPrimaryKeyField() {
        return _primaryKeyField;
    }

    @Override
    public Object getFieldValue(@NotNull final MetafieldId inMetafieldId) {
        return _fields.get(inMetafieldId);
    }

    @Override
    public String toCompactString() {
        return _eventType + "[" + _primaryEntityName + ":" + getEntityPrimaryKey() + "]";
    }

    @Override
    public String toString() {
        return toCompactString() + _fields;
    }
}
