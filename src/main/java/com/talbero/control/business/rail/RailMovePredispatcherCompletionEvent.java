/*
 * Carries no data: its type alone marks a finished rail move predispatcher solve.
 */
package com.talbero.control.business.rail;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

/**
 * Completion event of the rail move predispatcher; a successful solve hands it back.
 */
public class RailMovePredispatcherCompletionEvent implements ISolveCompletionEvent {
	public RailMovePredispatcherCompletionEvent() {
	}
}
