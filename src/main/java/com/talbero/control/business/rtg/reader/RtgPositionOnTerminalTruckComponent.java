/*
 * Blocks inbound, non-gate moves on a dispatched multi-carry truck when the unit's last known
 * position has no slot on the carriage. Each move blocked this way also has its carry partners
 * blocked. The control flow matches the road-truck component: doRun filters,
 * blockForMissingPosSlot blocks and reports true, and blockPartnerMove gives each partner either
 * its own missing-slot reason or the partner reason.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.framework.util.Predicates;

import java.util.function.Predicate;

import org.apache.log4j.Level;

public class RtgPositionOnTerminalTruckComponent extends AbstractRtgDataProviderComponent {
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
	 * Returns true only when this call blocked the move. Already blocked moves return false, so
	 * their partners are not revisited.
	 */
	protected boolean blockForMissingPosSlot(final IRtgCandidateMove inMove) {
		if (inMove.getState() == IRtgCandidateMove.State.BLOCKED) {
			return false;
		}

		// The slot is read as a string from the unit facility visit's last known position, not
		// from a truck transaction; only a null value counts as missing here.
		String posSlotOnCarriage = inMove.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage();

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
		if (!blockForMissingPosSlot(inMove)) {
			inMove.setStateBlocked(Level.ERROR, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE_FOR_PARTNER_MOVE));
		}
	}

	/**
	 * A move must meet all five conditions: included, on a multi-carry truck, inbound, not a gate
	 * move, and on a dispatched truck.
	 */
	protected Predicate<IRtgCandidateMove> filter() {
		return IRtgCandidateMove.State.INCLUDED
				.and(ITruckProperties::isTruckMultiCarry)
				.and(IRtgMoveCommon::isInbound)
				.and(Predicates.not(IRtgMoveCommon::isGateMove))
				.and(ITruckProperties::isTruckDispatched);
	}
}
