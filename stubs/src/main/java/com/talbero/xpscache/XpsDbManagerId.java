package com.talbero.xpscache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's registry of entity classes by equipment-cache table id: only what this module calls. */
public final class XpsDbManagerId {

    private static final Map<Class<?>, Integer> ENTITY_IDS = new ConcurrentHashMap<>();

    private XpsDbManagerId() {
    }

    /**
     * Registers an entity class under a table id.
     *
     * @param inEntityClass the entity class
     * @param inDbManagerId the table id
     */
    public static void registerEntity(final Class<?> inEntityClass, final int inDbManagerId) {
        ENTITY_IDS.put(inEntityClass, inDbManagerId);
    }
}
