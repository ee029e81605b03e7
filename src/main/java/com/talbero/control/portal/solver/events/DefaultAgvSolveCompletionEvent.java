/*
 * Holds the control actions an AGV solve hands back, in a list that lives as long as the event.
 */
package com.talbero.control.portal.solver.events;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default completion event of the AGV scheduler. Subclasses add what their solves report beside
 * the control actions.
 */
public class DefaultAgvSolveCompletionEvent implements IAgvSchedulerSolveCompletionEvent {

	/**
	 * Final and created with the event, so getControlActions never returns null, always returns
	 * this same list, and keeps the order actions were added.
	 */
	private final Collection<IAhtControlAction> _controlActions = new ArrayList<IAhtControlAction>();

	/**
	 * Returns the held collection itself, so control actions added to it stay in the event.
	 */
	@Override
	public Collection<IAhtControlAction> getControlActions() {
		return _controlActions;
	}
}
