package com.talbero.optimization.business.schedule;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

/** Stand-in for the optimisation library's completion event of a scheduled solve (one with no content): only what this module uses. */
public class ScheduledSolveCompletionEvent implements ISolveCompletionEvent {
}
