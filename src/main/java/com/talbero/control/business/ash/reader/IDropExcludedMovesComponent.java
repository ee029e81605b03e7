package com.talbero.control.business.ash.reader;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Drops the excluded moves of a snapshot.
 */
public interface IDropExcludedMovesComponent {
	/** Drops the excluded moves. */
	void dropExcludedMoves(@NotNull AhtProblemSnapshot inSnapshot);
}
