/*
 * Blocks each included gate move whose truck transaction has no position on the truck. When a move
 * is blocked this way, each of its carry partners is blocked too. doRun sends every filtered move
 * to blockForMissingPosSlot, and only a true result sends its partners to blockPartnerMove. A
 * partner gets its own missing-position reason when it also lacks a position, and the partner
 * reason otherwise.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.road.business.model.TruckTransaction;

import java.util.function.Predicate;

import org.apache.log4j.Level;

public class RtgPositionOnRoadTruckComponent extends AbstractRtgDataProviderComponent {
	@Override
	protected void doRun() {
		for (IRtgCandidateMove move : getCandidateMoves(filter())) {
			if (blockForMissingPosSlot(move)) {
				for (final IRtgCandidateMove partner : move.getCarryPartners()) {
					blockPartnerMove(partner);
				}
			}
		}
	}

	/**
	 * Returns true only when this call did the blocking. A move that was already blocked returns
	 * false, so doRun does not walk its partners a second time.
	 */
	protected boolean blockForMissingPosSlot(final IRtgCandidateMove inMove) {
		if (inMove.getState() == IRtgCandidateMove.State.BLOCKED) {
			return false;
		}

		TruckTransaction transaction = (TruckTransaction) inMove.findResource(IRtgCandidateMove.TRUCK_TRANSACTION);
		Integer posSlotOnCarriage = transaction.getPositionOnTruck();

		if (posSlotOnCarriage == null) {
			inMove.setStateBlocked(
					Level.ERROR,
					createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE)
			);
			return true;
		}

		return false;
	}

	protected void blockPartnerMove(final IRtgCandidateMove inMove) {
		if (inMove.getState() == IRtgCandidateMove.State.BLOCKED) {
			return;
		}
		// The partner's own position is checked first, so a partner that also lacks one gets the
		// plain missing-position key, not the partner key.
		if (!blockForMissingPosSlot(inMove)) {
			inMove.setStateBlocked(Level.ERROR, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE_FOR_PARTNER_MOVE));
		}
	}

	protected Predicate<IRtgCandidateMove> filter() {
		return IRtgCandidateMove.State.INCLUDED.and(IRtgMoveCommon::isGateMove);
	}
}
