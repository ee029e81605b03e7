package com.talbero.framework.metafields.entity;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's entity id: only what this module calls. */
public class EntityId {

    private final String _entityName;

    /** Creates the id of the named entity. */
    public EntityId(@NotNull final String inEntityName) {
        _entityName = inEntityName;
    }

    /** @return the entity name */
    public String getEntityName() {
        return _entityName;
    }

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof EntityId && _entityName.equals(((EntityId) inOther)._entityName);
    }

    @Override
    public int hashCode() {
        return _entityName.hashCode();
    }

    @Override
    public String toString() {
        return _entityName;
    }
}
