package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;

/** Stand-in for the host platform's field values of one entity: only what this module calls. */
public interface ValueHolder extends ValueMap {
    /** @return the primary key of the entity, or null */
    Serializable getEntityPrimaryKey();

    /** @return whether the field has been set (possibly to null) */
    boolean isFieldPresent(MetafieldId inField);
}
