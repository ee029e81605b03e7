package com.talbero.framework.metafields.entity;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's entity-id factory: only what this module calls. */
public class EntityIdFactory {

    private EntityIdFactory() {
    }

    /** @return the id of the named entity */
    @NotNull
    public static EntityId valueOf(@NotNull final String inEntityName) {
        return new EntityId(inEntityName);
    }
}
