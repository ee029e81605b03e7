package com.talbero.road.portal.configuration;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's cached gate stage: only what this module calls. */
public class CachedGateStage {

    private final String _id;

    /** Creates the cached stage with the given id. */
    public CachedGateStage(@NotNull final String inId) {
        _id = inId;
    }

    /** @return the stage id */
    @NotNull
    public String getId() {
        return _id;
    }

    @Override
    public String toString() {
        return _id;
    }
}
