package com.talbero.optimization.portal.solver.events;

/** Stand-in for the optimisation library's default solve completion event: a completion event with no content. */
public class DefaultSolveCompletionEvent implements ISolveCompletionEvent {
}
