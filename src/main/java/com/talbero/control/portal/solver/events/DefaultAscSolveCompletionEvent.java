package com.talbero.control.portal.solver.events;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

/**
 * Default completion event of the ASC scheduler, the solution class of its problem types. It
 * carries nothing beyond its type.
 */
public class DefaultAscSolveCompletionEvent implements ISolveCompletionEvent {
}
