package com.talbero.control.business.agv;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the twin moves of a problem snapshot against the twin weight limits of a CHE kind.
 */
public interface IAhtTwinMoveWeightLimitHandler {
    /** Checks the twin moves of the snapshot against the weight limits of the CHE kind and removes those that fail. */
    void validate(@NotNull AhtProblemSnapshot inSnapshot, @NotNull CheKindEnum inCheKind);
}
