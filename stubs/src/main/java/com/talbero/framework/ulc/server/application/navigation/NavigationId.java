package com.talbero.framework.ulc.server.application.navigation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's navigation node id: only what this module calls. One instance per id. */
public final class NavigationId {

    private static final Map<String, NavigationId> INSTANCES = new ConcurrentHashMap<>();

    private final String _id;

    private NavigationId(final String inId) {
        _id = inId;
    }

    /** @return the navigation id of the given name (the same instance for the same name) */
    public static NavigationId getInstance(final String inId) {
        return INSTANCES.computeIfAbsent(inId, NavigationId::new);
    }

    @Override
    public String toString() {
        return _id;
    }
}
