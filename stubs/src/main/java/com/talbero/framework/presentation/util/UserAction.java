package com.talbero.framework.presentation.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's user action: only what this module calls. One instance per id. */
public final class UserAction {

    private static final Map<String, UserAction> INSTANCES = new ConcurrentHashMap<>();

    private final String _id;

    private UserAction(final String inId) {
        _id = inId;
    }

    /** @return the user action of the given id (the same instance for the same id), or null for a null id */
    public static UserAction valueOf(final String inId) {
        return inId == null ? null : INSTANCES.computeIfAbsent(inId, UserAction::new);
    }

    @Override
    public String toString() {
        return _id;
    }
}
