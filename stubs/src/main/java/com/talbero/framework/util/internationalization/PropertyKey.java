package com.talbero.framework.util.internationalization;

/** Stand-in for the host platform's message property key: only what this module calls. */
public interface PropertyKey {
    /** @return the key of the message in the resource bundles */
    String getKey();

    /** @return the text used when no translation is found */
    String getDefaultFormat();
}
