package com.talbero.control.portal.solver.events;

/**
 * TODO
 */
public class DefaultAscSolveCompletionEvent {
}
