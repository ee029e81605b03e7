package com.talbero.control.portal.optimization.qc.calculator;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.HashMap;
import java.util.Map;

/**
 * Base occupancy penalty calculator, provides simple occupancy penalty configuration
 *
 */
public class BasicOccupancyPenaltyCalculator	extends AbstractQcCalculator
												implements IOccupancyPenaltyCalculator{

	// /////////////
	// FIELDS
	// /////////////

	protected final Map<QcMoveState, Number> _occupancyPenalties = new HashMap<QcMoveState, Number>();
	/**
	 * States missing from these maps fall back to defaults in the getters: penalty 1 and grace
	 * interval 0.
	 */
	protected final Map<QcMoveState, Integer> _occupancyGraceInterval = new HashMap<QcMoveState, Integer>();
	protected double _admissionDelayPenalty = 1d;
	protected int _admissionDelayGraceInterval = 0;

	// /////////////////////
	// GETTERS AND SETTERS
	// /////////////////////

	/**
	 * Sets the <em>occupancy penalty</em> for any over occupancy for state
	 * @param inState to configure
	 * @param inValue to set, must not be negative
	 */
	public void setOccupancyPenalty(QcMoveState inState, double inValue) {
		// Negative values and NaN fail this check with IllegalArgumentException.
		Preconditions.checkArgument(inValue >= 0d);
		// Setting the same state again replaces its earlier value.
		_occupancyPenalties.put(inState, inValue);
	}

	/**
	 * Sets the grace interval for the move state
	 * @param inState to configure
	 * @param inValue to set, must not be negative
	 */
	public void setOccupancyGraceInterval(QcMoveState inState, int inValue) {
		Preconditions.checkArgument(inValue >= 0);
		_occupancyGraceInterval.put(inState, inValue);
	}

	/**
	 * Sets the admission delay grace interval
	 * @param inValue to set, must not be negative
	 */
	public void setAdmissionDelayGraceInterval(int inValue) {
		Preconditions.checkArgument(inValue >= 0);
		_admissionDelayGraceInterval = inValue;
	}

	/**
	 * Sets the admission delay penalty
	 * @param inValue to set, must not be negative
	 */
	public void setAdmissionDelayPenalty(double inValue) {
		// Same rule as the occupancy penalty, so NaN is rejected too.
		Preconditions.checkArgument(inValue >= 0);
		_admissionDelayPenalty = inValue;
	}

	// ///////////
	// BEHAVIOR
	// ///////////

	@Override
	public Number getOccupancyPenalty(QcMoveState inState, IQcMove inMove) {
		Number value = _occupancyPenalties.get(inState);
		// The default is an Integer 1, not a Double. Callers comparing values should use
		// doubleValue.
		return value == null ? 1 : value;
	}

	@Override
	public int getOccupancyGraceInterval(QcMoveState inState, IQcMove inMove) {
		Integer value = _occupancyGraceInterval.get(inState);
		// An unconfigured state has no grace interval.
		return value == null ? 0 : value;
	}

	@Override
	public Number getTransportAdmissionDelayPenalty(ITransportArrival inArrival) {
		// The arrival is ignored, so one value applies to every arrival and null is accepted.
		return _admissionDelayPenalty;
	}

	@Override
	public int getTransportAdmissionGraceInterval(ITransportArrival inArrival) {
		return _admissionDelayGraceInterval;
	}


}
