package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;

/** Stand-in for the host platform's value of one field with its prior value: only what this module calls. */
public class FieldValue implements Serializable {
    private final MetafieldId _fieldId;
    private final Object _value;
    private final Object _priorValue;

    /** Creates the value of a field. */
    public FieldValue(final MetafieldId inFieldId, final Object inValue, final Object inPriorValue) {
        _fieldId = inFieldId;
        _value = inValue;
        _priorValue = inPriorValue;
    }

    /** @return the field */
    public MetafieldId getFieldId() {
        return _fieldId;
    }

    /** @return the value */
    public Object getValue() {
        return _value;
    }

    @Override
    public String toString() {
        return _fieldId + "=" + _value + " (was " + _priorValue + ')';
    }
}
