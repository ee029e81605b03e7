package com.talbero.control.portal.optimization.qc.calculator;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

/**
 * Basic inertia penalty calculator, enabling configuration of early and late penalty.
 */
public class BasicInertiaPenaltyCalculator extends AbstractQcCalculator implements IInertiaPenaltyCalculator {

	// /////////////
	// FIELDS
	// /////////////

	// Note these functions do not have a domain, the parameter is simply passed in, value is penalty

	Function<Number, Number> _earlyPenalty = Functions.compose(Functions.<Number> constant(1d), Functions.<Number> identity());

	/**
	 * Starts as the same constant-1 function object as the early penalty. Each setter replaces
	 * only its own field, so changing one side leaves the other at the old function.
	 */
	Function<Number, Number> _latePenalty = _earlyPenalty; // symmetric by default

	/**
	 * Required parameterless constructor
	 */
	public BasicInertiaPenaltyCalculator() {
	}

	// /////////////////////
	// GETTERS AND SETTERS
	// /////////////////////

	// a function that returns a constant 1 by default - config file may change this

	/**
	 * Sets the early penalty function
	 * @param inEarlyPenalty function mapping the relative emt to penalty, must be non null
	 */
	public void setEarlyPenalty(Function<Number, Number> inEarlyPenalty) {
		// Null is rejected here with NullPointerException, so apply is never called on a null
		// function.
		_earlyPenalty = Preconditions.checkNotNull(inEarlyPenalty);
	}

	/**
	 * Sets the late penalty function
	 * @param inLatePenalty function mapping the relative emt to penalty, must be non null
	 */
	public void setLatePenalty(Function<Number, Number> inLatePenalty) {
		_latePenalty = Preconditions.checkNotNull(inLatePenalty);
	}

	protected boolean hasEmt(IQcMove inMove) {
		return inMove.getEmt() != null;
	}

	/**
	 * Gets the emt as a time relative to the model
	 * @param inMove to get emt for
	 * @return emt for move must be non null
	 */
	protected int getEmt(IQcMove inMove){
		// Requires a non-null emt and a model set by init. Callers check hasEmt first.
		return _model.toRelativeTime(inMove.getEmt());
	}

	@Override
	public Number getEarlyInertiaPenalty(QcMoveState inTrolley, IQcMove inMove) {
		// A move without an emt always gets the neutral penalty 1. Otherwise the function result
		// is returned unchanged, so it may be below 1 or negative.
		return hasEmt(inMove) ? _earlyPenalty.apply(getEmt(inMove)): 1;
	}

	@Override
	public Number getLateInertiaPenalty(QcMoveState inTrolley, IQcMove inMove) {
		return hasEmt(inMove) ? _latePenalty.apply(getEmt(inMove)): 1;
	}

}
