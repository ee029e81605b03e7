package com.talbero.optimization.portal;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the optimisation library's base solve context (properties kept in a map): only what this module calls. */
public class BaseSolveContext implements ISolveContext {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> _properties = new HashMap<>();

    /** Creates an empty context. */
    public BaseSolveContext() {
    }

    @Override
    public Object getProperty(final String inName) {
        return _properties.get(inName);
    }

    @Override
    public void setProperty(final String inName, final Object inValue) {
        _properties.put(inName, inValue);
    }
}
