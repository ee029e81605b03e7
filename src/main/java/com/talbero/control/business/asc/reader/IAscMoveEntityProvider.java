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
	/** Find by gkey. */
	AscMove findByGkey(Serializable inGkey);

	/** Clean duplicate and expired moves. */
	void cleanDuplicateAndExpiredMoves();

	/** Filter moves for component. */
	Set<AscMove> filterMovesForComponent(String inComponentId, Collection<Serializable> inDoNotInclude);

	/** Filter moves for purpose. */
	Set<AscMove> filterMovesForPurpose(WaMovePurposeEnum inPurpose, Collection<Serializable> inDoNotInclude);

	/** Find visible moves. */
	Set<AscMove> findVisibleMoves();

	/** Mark deleted. */
	void markDeleted(Long inMoveGkey, String inReason);

	/** @return the gkeys for deletion */
	Set<Long> getGkeysForDeletion();
}
