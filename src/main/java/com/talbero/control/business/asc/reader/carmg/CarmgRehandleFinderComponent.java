/*
 * Decides whether a rehandle is already scheduled ahead of an existing move. Outbound moves with a
 * transport sequence are judged by the sequence order of the moves below them, and all other moves
 * by whether a move below them has an earlier EMT.
 */
package com.talbero.control.business.asc.reader.carmg;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;

import java.util.Collection;

import org.apache.log4j.Logger;

public class CarmgRehandleFinderComponent extends AscRehandleFinderComponent {
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected boolean isRehandleScheduledBeforeMove(ICandidateMove inExistingMove, Collection<ICandidateMove> inMovesBelow) {
		if (isOutboundMoveWithTransportSequence(inExistingMove)) {
			return isMoveBelowSequencedBefore(inExistingMove, inMovesBelow);
		} else {
			return isMoveBelowWithEarlierEmt(inExistingMove, inMovesBelow);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(CarmgRehandleFinderComponent.class);
}
