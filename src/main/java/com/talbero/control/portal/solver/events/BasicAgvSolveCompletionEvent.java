/*
 * Holds a solve result's control actions; getControlActions returns the package-visible list field
 * itself, which starts empty.
 */
package com.talbero.control.portal.solver.events;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;

import java.util.ArrayList;
import java.util.Collection;

public class BasicAgvSolveCompletionEvent implements IAgvSchedulerSolveCompletionEvent {
	@Override
	public Collection<IAhtControlAction> getControlActions() {
		return _solution;
	}

	Collection<IAhtControlAction> _solution = new ArrayList<IAhtControlAction>();
}
