package com.talbero.framework.metafields;

/** Stand-in for the host platform's validation entry of a field: only what this module calls. */
public class ValidationEntry {

    private final Object _minValue;
    private final Object _maxValue;

    /** Creates an entry with the given bounds. */
    public ValidationEntry(final Object inMinValue, final Object inMaxValue) {
        _minValue = inMinValue;
        _maxValue = inMaxValue;
    }

    /** @return the lowest allowed value */
    public Object getMinValue() {
        return _minValue;
    }

    /** @return the highest allowed value */
    public Object getMaxValue() {
        return _maxValue;
    }
}
