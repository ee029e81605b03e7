package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's value object: the field values of one entity, kept in memory. */
public class ValueObject implements ValueHolder, Serializable {
    private final String _entityClassName;
    private final Map<MetafieldId, Object> _fields = new LinkedHashMap<>();
    private Serializable _entityPrimaryKey;
    private MetafieldId _primaryKeyField;

    /** Creates an empty value object for the named entity. */
    public ValueObject(final String inEntityClassName) {
        _entityClassName = inEntityClassName;
    }

    /** Creates a value object for the named entity holding the given holder's values and key. */
    public ValueObject(final String inEntityClassName, final ValueHolder inValues) {
        this(inEntityClassName);
        if (inValues != null) {
            for (MetafieldId field : inValues.getFields()) {
                _fields.put(field, inValues.getFieldValue(field));
            }
            _entityPrimaryKey = inValues.getEntityPrimaryKey();
        }
    }

    /** @return the name of the entity */
    public String getEntityClassName() {
        return _entityClassName;
    }

    /** Sets the value of the field. */
    public void setFieldValue(final MetafieldId inField, final Object inValue) {
        _fields.put(inField, inValue);
    }

    /** Sets the field if it has not been set. */
    public void setFieldIfNotPresent(final MetafieldId inField, final Object inValue) {
        if (!_fields.containsKey(inField)) {
            _fields.put(inField, inValue);
        }
    }

    /** Sets the field if it has not been set or is null. */
    public void setFieldIfNotPresentOrNull(final MetafieldId inField, final Object inValue) {
        if (_fields.get(inField) == null) {
            _fields.put(inField, inValue);
        }
    }

    /** Copies all fields of the other value object into this one. */
    public void appendValueObject(final ValueObject inOther) {
        if (inOther != null) {
            _fields.putAll(inOther._fields);
        }
    }

    @Override
    public Object getFieldValue(final MetafieldId inField) {
        return _fields.get(inField);
    }

    @Override
    public boolean isFieldPresent(final MetafieldId inField) {
        return _fields.containsKey(inField);
    }

    @Override
    public MetafieldIdList getFields() {
        return new MetafieldIdList(_fields.keySet());
    }

    /** @return the value of the field with the given (qualified) id, or null */
    public Object getFieldValue(final String inQualifiedId) {
        for (Map.Entry<MetafieldId, Object> entry : _fields.entrySet()) {
            if (entry.getKey().getQualifiedId().equals(inQualifiedId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** @return the value of the field at the given index, in the order the fields were set */
    public Object getFieldValue(final int inIndex) {
        return _fields.get(getFields().get(inIndex));
    }

    /** @return the number of fields set */
    public int getFieldCount() {
        return _fields.size();
    }

    /** @return the field's value as a Long */
    public Long getFieldLong(final MetafieldId inField) {
        Object value = _fields.get(inField);
        return value instanceof Number && !(value instanceof Long) ? Long.valueOf(((Number) value).longValue()) : (Long) value;
    }

    /** @return the field's value as a Double */
    public Double getFieldDouble(final MetafieldId inField) {
        Object value = _fields.get(inField);
        return value instanceof Number && !(value instanceof Double) ? Double.valueOf(((Number) value).doubleValue()) : (Double) value;
    }

    /** @return the field's value, which must be a String */
    public String getFieldString(final MetafieldId inField) {
        return (String) _fields.get(inField);
    }

    /** @return the field's value as text, or null */
    public String getFieldAsString(final MetafieldId inField) {
        Object value = _fields.get(inField);
        return value == null ? null : value.toString();
    }

    @Override
    public Serializable getEntityPrimaryKey() {
        return _entityPrimaryKey;
    }

    /** Sets the primary key of the entity. */
    public void setEntityPrimaryKey(final Serializable inEntityPrimaryKey) {
        _entityPrimaryKey = inEntityPrimaryKey;
    }

    /** @return the field that holds the primary key */
    public MetafieldId getPrimaryKeyField() {
        return _primaryKeyField;
    }

    /** Sets the field that holds the primary key. */
    public void setPrimaryKeyField(final MetafieldId inPrimaryKeyField) {
        _primaryKeyField = inPrimaryKeyField;
    }

    @Override
    public String toString() {
        return "ValueObject[" + _entityClassName + ", pk=" + _entityPrimaryKey + ", " + _fields + ']';
    }
}
