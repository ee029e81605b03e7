package com.talbero.control.portal.solver.events;

/**
 * TODO
 */
public class DefaultAgvSolveCompletionEvent implements IAgvSchedulerSolveCompletionEvent {
}
