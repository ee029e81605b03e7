package com.talbero.control.business.rtg.reader;

import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;

/**
 * Marks included RTG moves as ready-to-execute. A move is considered RTE if it's an intrastack reshuffle or if the
 * truck is in position and ready for the transfer.
 */
public class RtgReadyToExecuteComponent extends AbstractRtgDataProviderComponent {
	@Override
	protected void doRun() {
		// Both passes only ever set the flag to true, so their order does not change the outcome.
		// A move meeting both rules is just marked twice.
		markIntrastackMoves();
		markTruckReadyMoves();
	}

	protected void markIntrastackMoves() {
		// Only INCLUDED moves are looked at, so excluded moves keep whatever flag they already
		// had.
		for (IRtgCandidateMove m : getCandidateMoves(IRtgCandidateMove.State.INCLUDED)) {
			if (m.isIntrastack()) {
				m.setReadyToExecute(true);
			}
		}
	}

	protected void markTruckReadyMoves() {
		for (IRtgCandidateMove m : getCandidateMoves(IRtgCandidateMove.State.INCLUDED)) {
			if (m.isTruckReadyForTransfer()) {
				m.setReadyToExecute(true);
			}
		}
	}
}
