package com.talbero.control.portal.solver.events;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.Collection;

/**
 * Completion event of the AGV scheduler: carries the control actions of the solution.
 */
public interface IAgvSchedulerSolveCompletionEvent extends ISolveCompletionEvent {

	/**
	 * @return the control actions of the solution
	 */
	Collection<IAhtControlAction> getControlActions();
}
