package com.talbero.control.business.ash.reader;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Excludes the moves that are not ready.
 */
public interface IMoveReadinessComponent {
    /** Excludes the moves if not ready. */
    void excludeMovesIfNotReady(@NotNull AhtProblemSnapshot inSnapshot);
}
