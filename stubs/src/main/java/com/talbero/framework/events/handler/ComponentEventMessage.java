package com.talbero.framework.events.handler;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host platform's cluster-wide component event: only what this module calls. */
public class ComponentEventMessage implements Serializable {

    private Map<String, Serializable> _params;

    /** @return the event's parameters */
    public Map<String, Serializable> getParams() {
        return _params;
    }
}
