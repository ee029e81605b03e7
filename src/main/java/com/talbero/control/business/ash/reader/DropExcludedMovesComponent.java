/*
 * Removes from the snapshot every move whose isIncluded is false, then logs the remaining moves at
 * debug level. The gkeys of excluded moves are collected in a first pass and removed in a second,
 * so the move set is not changed while it is being iterated. An empty snapshot leaves nothing to
 * remove.
 */
package com.talbero.control.business.ash.reader;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component removes all moves from the snapshot that are not included
 *
 *
 */
public class DropExcludedMovesComponent implements IDropExcludedMovesComponent {

	@Override
	public void dropExcludedMoves(@NotNull final AhtProblemSnapshot inSnapshot) {
		// Holds the move gkeys to drop; removal waits until the loop over the set has finished.
		List<Serializable> excludedMoves = new ArrayList<>();
		for (final IAhtMove move : inSnapshot.getMoves()) {
			if (!move.isIncluded()) {
				excludedMoves.add(move.getMoveGkey());
			}
		}

		for (final Serializable moveNotReady : excludedMoves) {
			// Each excluded move is removed by the same gkey collected from getMoveGkey.
			inSnapshot.getMoves().removeByGkey(moveNotReady);
		}

		logAllIncludedMoves(inSnapshot);
	}

	protected void logAllIncludedMoves(@NotNull AhtProblemSnapshot inSnapshot) {
		// Returns early so the set is not walked when debug logging is off.
		if(!LOGGER.isDebugEnabled()) {
			return;
		}
		LOGGER.debug("List of moves considered for scheduling...");
		for(IAhtMove move : inSnapshot.getMoves()) {
			// Each move is logged as an object, rendered through its string form.
			LOGGER.debug(move);
		}
	}

	protected static final Logger LOGGER = Logger.getLogger(DropExcludedMovesComponent.class);
}
