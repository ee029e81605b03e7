package com.talbero.external.framework;

import java.util.Map;

/** Stand-in for the host platform's base of general code extensions: only what this module overrides. */
public abstract class AbstractGeneralN4CodeExtension extends AbstractExtensionCallback {

    /** Does the extension's work with the given parameters and returns its result. */
    public abstract Object executeInternal(Map<String, Object> inParams);
}
