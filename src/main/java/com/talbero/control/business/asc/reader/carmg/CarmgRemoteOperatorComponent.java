/*
 * Decides which candidate moves need a remote operator at lift and at set time. Gate moves and
 * moves tied to a UTR work instruction need a remote lift only when inbound and a remote set only
 * when outbound. Every other move needs neither. The lift and set extensions are the defaults for
 * every move.
 */
package com.talbero.control.business.asc.reader.carmg;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscRemoteOperatorComponent;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Determines whether candidate moves require remote lift and remote set interventions.
 */
public class CarmgRemoteOperatorComponent extends AscRemoteOperatorComponent {

	@Override
	protected boolean doesMoveRequireRemoteOperatorLift(@NotNull ICandidateMove inCandidateMove) {
		WorkInstruction wi = inCandidateMove.getWorkInstruction();
		// The gate check comes first, so a gate move is decided by its move purpose whether or not
		// it also has a related UTR work instruction.
		if (wi != null && wi.isGateMove()) {
			return AscMove.isInbound(inCandidateMove.getMovePurpose());
		}
		WorkInstruction utrWi = inCandidateMove.getRelatedUtrWi();
		if (utrWi != null) {
			return AscMove.isInbound(inCandidateMove.getMovePurpose());
		}
		// Moves with no work instruction and no related UTR work instruction never need a remote
		// lift.
		return false;
	}

	@Override
	protected boolean doesMoveRequireRemoteOperatorSet(@NotNull ICandidateMove inCandidateMove) {
		WorkInstruction wi = inCandidateMove.getWorkInstruction();
		if (wi != null && wi.isGateMove()) {
			return AscMove.isOutbound(inCandidateMove.getMovePurpose());
		}
		WorkInstruction utrWi = inCandidateMove.getRelatedUtrWi();
		if (utrWi != null) {
			return AscMove.isOutbound(inCandidateMove.getMovePurpose());
		}
		return false;
	}

	/**
	 * The extension does not depend on the move, so every move gets the same default value.
	 */
	@Override
	protected double getRemoteLiftExtensionForMove(ICandidateMove inMove) {
		return getDefaultRemoteLiftExtension();
	}

	@Override
	protected double getRemoteSetExtensionForMove(ICandidateMove inMove) {
		return getDefaultRemoteSetExtension();
	}

	private static final Logger LOGGER = Logger.getLogger(CarmgRemoteOperatorComponent.class);
}
