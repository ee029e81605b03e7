package com.talbero.framework.util.scope;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;

/** Stand-in for the host platform's entity that is kept at a scope level: what this module implements. */
public interface IFlexibleScope {
    /** @return the scope level of the entity */
    int getScopeLevel();

    /** @return the key of the scope the entity belongs to */
    Serializable getScopeKey();

    /** @return the field that holds the scope key */
    MetafieldId getScopeKeyFieldId();

    /** @return the field that holds the scope level */
    MetafieldId getScopeLevelFieldId();
}
