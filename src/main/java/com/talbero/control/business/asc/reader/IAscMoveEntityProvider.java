package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Provides the ASC move entities that the model reader components read.
 */
public interface IAscMoveEntityProvider {
	/** Finds by gkey. */
	AscMove findByGkey(Serializable inGkey);

	/** Cleans the duplicate and expired moves. */
	void cleanDuplicateAndExpiredMoves();

	/** Filters the moves for component. */
	Set<AscMove> filterMovesForComponent(String inComponentId, Collection<Serializable> inDoNotInclude);

	/** Filters the moves for purpose. */
	Set<AscMove> filterMovesForPurpose(WaMovePurposeEnum inPurpose, Collection<Serializable> inDoNotInclude);

	/** Finds the visible moves. */
	Set<AscMove> findVisibleMoves();

	/** Marks a move as deleted, with the reason. */
	void markDeleted(Long inMoveGkey, String inReason);

	/** @return the gkeys for deletion */
	Set<Long> getGkeysForDeletion();
}
