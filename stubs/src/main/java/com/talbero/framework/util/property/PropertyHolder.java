package com.talbero.framework.util.property;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's in-memory holder of named properties. */
public class PropertyHolder implements IPropertyHolder {
    private final Map<String, Object> _properties = new HashMap<>();

    /** Creates an empty holder. */
    public PropertyHolder() {
    }

    @Override
    public void setProperty(final String inKey, final Object inValue) {
        _properties.put(inKey, inValue);
    }

    @Override
    public Object getProperty(final String inKey) {
        return _properties.get(inKey);
    }
}
