package com.talbero.framework.metafields.entity;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Set;

/** Stand-in for the host platform's dictionary entry of an entity: only what this module calls. */
public interface EntityEntry {

    /** @return all fields of the entity */
    Set<MetafieldId> getAllEntityFields();
}
