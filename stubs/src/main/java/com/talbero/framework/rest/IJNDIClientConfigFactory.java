package com.talbero.framework.rest;

import java.util.Map;

/** Stand-in for the host platform's factory of REST client settings: only what this module calls. */
public interface IJNDIClientConfigFactory {

    /** @return the REST client's settings */
    Map<String, Object> valueOf();
}
