package com.talbero.control.business.rail;

import com.talbero.optimization.portal.ISolveContext;

/**
 * Solve context of the rail move predispatcher.
 */
public interface IRailMovePredispatcherSolveContext extends ISolveContext {
	/** @return the track plan gkey */
	Long getTrackPlanGkey();
}
