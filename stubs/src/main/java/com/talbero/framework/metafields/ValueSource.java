package com.talbero.framework.metafields;

/** Stand-in for the host platform's field-value source: only what this module calls. */
public interface ValueSource {

    /** @return the value of the given field */
    Object getFieldValue(MetafieldId inMetafieldId);
}
