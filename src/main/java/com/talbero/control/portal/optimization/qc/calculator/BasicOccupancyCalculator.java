package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

/**
 * An occupancy calculator with fixed maximum occupancies per move state and adjusted
 * contributions for tandem moves
 *
 */
public class BasicOccupancyCalculator	extends AbstractQcCalculator
									implements IOccupancyCalculator {

	// ///////////
	// BEHAVIOR
	// ///////////

	@Override
	public int getMoveOccupancyContribution(QcMoveState inState, IQcMove inMove) {

		int isDischarge = inMove.isDischarge() ? -1 : 1; // a discharge contributes negatively in TZ

		if (inMove.isTandem()) {
			switch (inState) {
			case TZ:
				return 1 * isDischarge;
			case MAIN:
				return 1;
			case PLATFORM:
				// Only the tandem main trolley move counts double on the platform, which fills the
				// platform maximum of 2 by itself.
				return inMove.isTandemMainTrolleyMove() ? 2 : 1;
			case PORTAL:
				return 1;
			default:
				// Any state added to QcMoveState must be handled here and in getMaxOccupancy, or
				// this throws.
				throw new IllegalStateException("unrecognized state: " + inState);
			}
		} else { // same as above but no tandem adjustments
			switch (inState) {
			case TZ:
				return 1 * isDischarge;
			case MAIN:
				return 1;
			case PLATFORM:
				return 1;
			case PORTAL:
				return 1;
			default:
				throw new IllegalStateException("unrecognized state: " + inState);
			}
		}
	}

	@Override
	public int getTransportOccupancyContribution(ITransportArrival inArrival) {

		// count the arrival's moves passing through TZ, excluding load moves that already have a move state

		int result = 0;
		boolean hasDesignatredMoves = false; // if true, then there are moves with a TZ move state

		// Scans every move in the model on each call, matching moves to the arrival by equals.
		for(IQcMove move : _model.getMoves()){
			if(inArrival.equals(move.getTransportArrival())){
				if(move.getMoveFlow().contains(QcMoveState.TZ)){
					hasDesignatredMoves = true;
					if(move.getCurrentMoveState() == null || !move.isLoad()){ // not started yet or is discharge
						result++;
					}
				}
			}
		}

		// Example: three TZ moves where two are started loads gives 1, and all TZ loads started
		// gives 0. An arrival with no TZ moves gives 1.
		return hasDesignatredMoves ? result : 1; // a transport without designated moves counts as one
	}

	@Override
	public int getMinOccupancy(QcMoveState inState) {
		return 0; // no negative occupancy allowed
	}

	@Override
	public int getMaxOccupancy(QcMoveState inState) {

		// these should never be less than the associated occupancy contribution above

		switch (inState) {
		// TZ allows six units. Discharges subtract there, so TZ occupancy can fall as well as
		// rise.
		case TZ:
			return 6;
		case MAIN:
			return 1;
		case PLATFORM:
			return 2;
		case PORTAL:
			return 1;
		default:
			throw new IllegalStateException("unrecognized state: " + inState);
		}
	}
}
