package com.talbero.control.business.ash.reader;

import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Excludes the load moves that are out of sequence.
 */
public interface ILoadMoveStrictSequenceComponent {
	/** Excludes the out of sequence moves. */
	void excludeOutOfSequenceMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Multimap<Long, IAhtMove> inPowToMovesMap);
}
