package com.talbero.argo.business.api;

import com.talbero.framework.portal.query.Junction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's rail manager: only what this module calls. */
public class ArgoRailManager {
    /** The query junction that selects the units on board the train visit; needs the host's query model, which this stand-in does not have. */
    @NotNull
    public Junction getUnitsOnBoardTvQueryJunction(@NotNull final Serializable inTrainVisitGkey) {
        throw new UnsupportedOperationException("the host's rail query model is not available in this stand-in");
    }
}
